// Stand-in for the host platform: Control.
package kd.bos.form.control;

public class Control {
}
