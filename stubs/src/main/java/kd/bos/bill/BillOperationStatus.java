// Stand-in for the host platform: BillOperationStatus.
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW
}
