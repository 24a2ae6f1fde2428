// Stand-in for the host platform: the view of a bill or base data form, with its bill status.
package kd.bos.mvc.form;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;

public class BillView extends FormView implements IBillView {
    protected BillOperationStatus billStatus;

    @Override
    public BillOperationStatus getBillStatus() {
        if (billStatus == null) {
            return BillOperationStatus.valueOf(showParameter.getStatus().name());
        }
        return billStatus;
    }

    @Override
    public void setBillStatus(BillOperationStatus status) { this.billStatus = status; }

    @Override
    protected String statusText() {
        return "bill status " + getBillStatus();
    }
}
