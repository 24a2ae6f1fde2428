// Stand-in for the host platform: CollectionUtils.
package kd.bos.orm.util;

public class CollectionUtils {
}
