/*
 * After the form binds, replaces the entityname field with the name found in bos_entityinfo by
 * fentity_number, only when that name is non-blank. It then clears the changed flag, so this
 * display-only fill is not treated as an unsaved edit.
 */
package kd.bos.privacy.plugin;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 对任务详情的实体编码特殊处理
 */
public class PrivacyTaskProcessPlugin extends AbstractListPlugin {
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        final QueryConfigPrivacy entityConfig = new QueryConfigPrivacy("entityname", "fentity_number", "bos_entityinfo");
        final DynamicObject[] entityInfos = PrivacyPluginUtil.getPropertyNameByPropertyId(entityConfig, dataEntity);
        if (entityInfos != null && entityInfos.length > 0
                && StringUtils.isNotBlank(entityInfos[0].getString("name"))) {
            dataEntity.set("entityname", entityInfos[0].getString("name"));
        }
        this.getModel().setDataChanged(false);
    }
}
