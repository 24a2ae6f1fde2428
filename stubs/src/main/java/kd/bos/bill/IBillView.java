// Stand-in for the host platform: IBillView.
package kd.bos.bill;

public interface IBillView {
}
