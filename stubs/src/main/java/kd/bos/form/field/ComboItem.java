// Stand-in for the host platform: ComboItem.
package kd.bos.form.field;

public class ComboItem {
}
