// Stand-in for the host platform: ConfirmCallBackListener.
package kd.bos.form;

public interface ConfirmCallBackListener {
}
