// Stand-in for the host platform: BillShowParameter.
package kd.bos.bill;

public class BillShowParameter {
}
