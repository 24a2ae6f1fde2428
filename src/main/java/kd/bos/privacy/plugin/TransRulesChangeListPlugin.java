/*
 * Keeps the "global" transfer data in step with the rule list: clicking import data triggers a
 * rebuild, and so does every successful delete.
 */
package kd.bos.privacy.plugin;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.coross.CosmicCorossTransferHelper;

public class TransRulesChangeListPlugin extends AbstractListPlugin {

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        // Runs in itemClick, so the rebuild happens alongside the import rather than cancelling
        // it.
        if ("bar_importdata".equals(key)) {
            //数据重建
            CosmicCorossTransferHelper.rebuild("global");
        }
    }

    /**
     * A failed delete or any other operation does not trigger a rebuild.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        //删除操作,成功后重建
        if (eventArgs.getOperateKey().equals("delete") && eventArgs.getOperationResult()
            .isSuccess()) {
            //数据重建
            CosmicCorossTransferHelper.rebuild("global");
        }
    }

}
