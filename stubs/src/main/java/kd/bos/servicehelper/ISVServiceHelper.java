// Stand-in for the host platform: ISVServiceHelper.
package kd.bos.servicehelper;

public interface ISVServiceHelper {
}
