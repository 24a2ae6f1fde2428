// Stand-in for the host platform: an operation of a form view.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public class FormOperate extends AbstractOperate {
    public FormOperate(IFormView view, String operateKey, String operateType, String entityId, OperateOption option) {
        super(view, operateKey, operateType, entityId, option);
    }
}
