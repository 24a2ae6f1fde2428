// Stand-in for the host platform: the view of a bill, with its status.
package kd.bos.bill;

import kd.bos.form.IFormView;

public interface IBillView extends IFormView {
    BillOperationStatus getBillStatus();
    void setBillStatus(BillOperationStatus status);
}
