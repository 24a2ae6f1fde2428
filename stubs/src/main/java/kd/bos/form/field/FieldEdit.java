// Stand-in for the host platform: FieldEdit.
package kd.bos.form.field;

public class FieldEdit {
}
