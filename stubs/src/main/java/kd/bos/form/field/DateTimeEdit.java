// Stand-in for the host platform: DateTimeEdit.
package kd.bos.form.field;

public class DateTimeEdit {
}
