// Stand-in for the host platform: OperationStatus.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
