// Stand-in for the host platform: KDDateUtils.
package kd.bos.service;

public class KDDateUtils {
}
