// Stand-in for the host platform: an operation of a form view.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class FormOperate extends AbstractOperate {
    public FormOperate(String operateKey, String operateType, OperateOption option) {
        super(operateKey, operateType, option);
    }
}
