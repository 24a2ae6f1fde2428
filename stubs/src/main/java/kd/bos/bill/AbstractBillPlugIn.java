// Stand-in for the host platform: AbstractBillPlugIn.
package kd.bos.bill;

public class AbstractBillPlugIn {
}
