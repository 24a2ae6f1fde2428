// Stand-in for the host platform: TimeField.
package kd.bos.metadata.entity.commonfield;

public class TimeField {
}
