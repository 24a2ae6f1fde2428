// Stand-in for the host platform: ComboEdit.
package kd.bos.form.field;

public class ComboEdit {
}
