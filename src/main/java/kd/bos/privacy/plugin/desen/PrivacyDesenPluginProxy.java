/*
 * Resolves the masking strategy for a field. Every extension registered under
 * "BOS_PRIVACY_DESENPLUGIN" is asked, and the answer is the last non-default strategy they return.
 * Each plugin gets the call that matches the operation type: list, form, print or export.
 */
package kd.bos.privacy.plugin.desen;

import java.util.List;
import java.util.ListIterator;

import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.privacy.desen.DesenContextArgs;
import kd.bos.privacy.desen.DesenOperateType;
import kd.bos.privacy.desen.DesenStrategy;
import kd.bos.privacy.desen.IDesenPlugin;
import kd.bos.privacy.desen.IPrivacyDesenPluginProxy;

/**
 * @description: 插件脱敏标准实现类
 */
public class PrivacyDesenPluginProxy implements IPrivacyDesenPluginProxy {

    /**
     * Used only to record which entity, property and operation type were being resolved when a
     * plugin throws.
     */
    private static final Log logger = LogFactory.getLog(PrivacyDesenPluginProxy.class);

    @Override
    public DesenStrategy getDesenStrategy(DesenContextArgs args) {
        PluginProxy<IDesenPlugin> pluginProxy = PluginProxy
                .create(IDesenPlugin.class, "BOS_PRIVACY_DESENPLUGIN");
        // callReplace invokes every registered IDesenPlugin and collects one result per plugin
        // into a list.
        List<DesenStrategy> desenStrategies = pluginProxy.callReplace(plugin-> {
            try {
                if (args.getOperateType() == DesenOperateType.LIST) {
                    return plugin.getDesenStrategyByList(args);
                } else if (args.getOperateType() == DesenOperateType.FORM) {
                    return plugin.getDesenStrategyByForm(args);
                } else if (args.getOperateType() == DesenOperateType.PRINT) {
                    return plugin.getDesenStrategyByPrint(args);
                } else if (args.getOperateType() == DesenOperateType.EXPORT) {
                    return plugin.getDesenStrategyByExport(args);
                }
                // An operation type outside the four handled ones yields DEFAULT, which the
                // selection below skips.
                return DesenStrategy.DEFAULT;
            } catch (Exception e) {
                logger.error("args.getEntity : {},args.getProp:{},args.getOperateType:{}",
                        args.getEntity(), args.getProp(), args.getOperateType(), e);
                // The exception is rethrown after logging, so one failing plugin aborts the whole
                // lookup.
                throw e;
            }
        });
        // Stays null when no plugin is registered or every plugin returned DEFAULT; callers get
        // null, not DEFAULT.
        DesenStrategy desenStrategy = null;
        if (!desenStrategies.isEmpty()) {
            // Walks the list from the end, so a later entry takes precedence; for example [A, B]
            // yields B, and [A, DEFAULT] yields A.
            ListIterator<DesenStrategy> it = desenStrategies
                    .listIterator(desenStrategies.size());
            while (it.hasPrevious()) {
                DesenStrategy strategy = it.previous();
                if (DesenStrategy.DEFAULT == strategy) {
                    continue;
                }
                desenStrategy = strategy;
                break;
            }
        }
        return desenStrategy;
    }
}
