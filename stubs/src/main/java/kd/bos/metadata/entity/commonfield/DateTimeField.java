// Stand-in for the host platform: DateTimeField.
package kd.bos.metadata.entity.commonfield;

public class DateTimeField {
}
