// Stand-in for the host platform: ObjectUtils.
package kd.bos.dataentity.utils;

public class ObjectUtils {
}
