// Stand-in for the host platform: the data model of a list form; the listed entity's "entry" is the current page.
package kd.bos.mvc.list;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.mvc.form.FormDataModel;

public class ListModel extends FormDataModel {
    private final ListView view;

    public ListModel(ListView view, MainEntityType type, Map<String, Object> defaults) {
        super(type, defaults);
        this.view = view;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        if (entryKey != null && entryKey.equalsIgnoreCase(view.getBillFormId())) {
            return view.getPageData();
        }
        return super.getEntryEntity(entryKey);
    }
}
