// Stand-in for the host platform: builds the show parameter of a lookup list of an entity.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class CoreShowFormHelper {
    public static ListShowParameter createShowListForm(String entityNumber, boolean multiSelect) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(entityNumber);
        parameter.setFormId("bos_listf7");
        parameter.setMultiSelect(multiSelect);
        parameter.setLookUp(true);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }
}
