// Stand-in for the host platform: CloseCallBack.
package kd.bos.form;

public class CloseCallBack {
}
