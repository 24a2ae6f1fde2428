// Stand-in for the host platform: the edit of a combo field; holds the options shown.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems;

    public void setComboItems(List<ComboItem> items) { this.comboItems = new ArrayList<>(items); }
    public List<ComboItem> getComboItems() { return comboItems; }
    public void selectedStore(ComboItem item) { }
}
