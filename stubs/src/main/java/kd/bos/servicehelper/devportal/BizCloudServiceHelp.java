// Stand-in for the host platform: BizCloudServiceHelp.
package kd.bos.servicehelper.devportal;

public class BizCloudServiceHelp {
}
