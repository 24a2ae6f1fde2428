// Stand-in for the host platform: BillList.
package kd.bos.list;

public class BillList {
}
