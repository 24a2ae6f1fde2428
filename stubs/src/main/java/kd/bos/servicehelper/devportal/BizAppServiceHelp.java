// Stand-in for the host platform: BizAppServiceHelp.
package kd.bos.servicehelper.devportal;

public class BizAppServiceHelp {
}
