// Stand-in for the host platform: PortalMainFormServiceHelper.
package kd.bos.servicehelper.portal;

public class PortalMainFormServiceHelper {
}
