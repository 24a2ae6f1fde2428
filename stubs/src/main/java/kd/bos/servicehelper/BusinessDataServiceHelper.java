// Stand-in for the host platform: BusinessDataServiceHelper.
package kd.bos.servicehelper;

public class BusinessDataServiceHelper {
}
