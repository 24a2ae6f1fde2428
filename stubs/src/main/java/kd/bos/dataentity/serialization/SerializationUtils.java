// Stand-in for the host platform: SerializationUtils.
package kd.bos.dataentity.serialization;

public class SerializationUtils {
}
