// Stand-in for the host platform: BasedataEdit.
package kd.bos.form.field;

public class BasedataEdit {
}
