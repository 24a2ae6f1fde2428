// Stand-in for the host platform: Label.
package kd.bos.form.control;

public class Label {
}
