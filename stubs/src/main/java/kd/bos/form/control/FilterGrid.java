// Stand-in for the host platform: FilterGrid.
package kd.bos.form.control;

public class FilterGrid {
}
