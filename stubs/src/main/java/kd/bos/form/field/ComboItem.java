// Stand-in for the host platform: one option of a combo field.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {
    private LocaleString caption;
    private String value;
    private boolean itemVisible = true;

    public ComboItem() {
    }

    public ComboItem(LocaleString caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    public void setCaption(LocaleString caption) { this.caption = caption; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
    public void setItemVisible(boolean itemVisible) { this.itemVisible = itemVisible; }

    @Override
    public String toString() { return value + "=" + caption + (itemVisible ? "" : "(hidden)"); }
}
