// Stand-in for the host platform: the edit control of a field.
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    protected IDataEntityProperty property;
    protected boolean mustInput;

    public IDataEntityProperty getProperty() { return property; }
    public void setProperty(IDataEntityProperty property) { this.property = property; }

    public String getDisplayName() {
        if (property == null || property.getDisplayName() == null) {
            return key;
        }
        return property.getDisplayName().toString();
    }

    public boolean isMustInput() { return mustInput; }
    public void setMustInput(boolean mustInput) { this.mustInput = mustInput; }

    /** Shows or hides the field (rowKey null: the whole field or column). */
    public void setVisible(String rowKey, boolean visible) {
        if (view != null) {
            view.setVisible(visible, key);
        }
    }
}
