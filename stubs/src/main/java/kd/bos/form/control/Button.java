// Stand-in for the host platform: Button.
package kd.bos.form.control;

public class Button {
}
