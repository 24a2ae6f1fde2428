// Stand-in for the host platform: AbstractGrid.
package kd.bos.form.control;

public class AbstractGrid {
}
