// Stand-in for the host platform: focus and selection of an entry grid.
package kd.bos.form.control;

public class EntryState {
    private int focusRow = -1;
    private String focusField;
    private int[] selectedRows = new int[0];

    public int getFocusRow() { return focusRow; }
    public void setFocusRow(int focusRow) { this.focusRow = focusRow; }
    public String getFocusField() { return focusField; }
    public void setFocusField(String focusField) { this.focusField = focusField; }
    public int[] getSelectedRows() { return selectedRows; }
    public void setSelectedRows(int[] selectedRows) { this.selectedRows = selectedRows; }
}
