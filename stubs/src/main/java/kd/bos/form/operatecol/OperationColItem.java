// Stand-in for the host platform: OperationColItem.
package kd.bos.form.operatecol;

public class OperationColItem {
}
