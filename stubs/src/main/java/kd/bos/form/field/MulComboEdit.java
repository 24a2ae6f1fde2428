// Stand-in for the host platform: MulComboEdit.
package kd.bos.form.field;

public class MulComboEdit {
}
