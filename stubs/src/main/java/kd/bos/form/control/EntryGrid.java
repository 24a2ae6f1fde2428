// Stand-in for the host platform: EntryGrid.
package kd.bos.form.control;

public class EntryGrid {
}
