/*
 * Lists the fields of one entity that can still be picked for a privacy blacklist and returns the
 * rows the user selects to the opening form. After new data is created, renderFieldData fills the
 * entry grid, leaving out filtered field types and fields already chosen. It then caches the full
 * row set in the page cache under "entryData". The search handler rebuilds the grid from that
 * cached copy, so a filter never loses rows. Clicking a row echoes the selected field names into
 * the F7 selected list, and "btnok" sends the selected rows back and closes the form.
 */
package kd.bos.privacy.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.list.F7SelectedList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;

public class PrivacyBlackListFieldSelectorPlugin extends AbstractListPlugin implements ClickListener,
        RowClickEventListener, SearchEnterListener {

    private static final String ENTRY_ENTITY = "entryentity";
    private static final String FIELD_NAME = "field_name";
    private static final String FIELD_IDEN = "field_iden";
    private static final String FIELD_TYPE = "field_type";
    private static final String ENTITY_NAME = "entity_name";
    private static final String SEARCH_AP = "searchap";
    private static final String BOS_FORMMETA = "bos_formmeta";

    /**
     * Custom parameter keys set by the opener: the target entity number, and a JSON array of the
     * field keys that are already selected.
     */
    private static final String KEY_SELECTED_FIELDS = "selectedFields";
    private static final String KEY_ENTITY_NUMBER = "entityNumber";

    @Override
    public void registerListener(EventObject e) {

        // Only the grid is null-checked. The search control and the "btnok" button are assumed to
        // exist on the form.
        AbstractGrid grid = this.getView().getControl(ENTRY_ENTITY);
        if (null != grid) {
            grid.addRowClickListener(this);
        }
        Search search = this.getView().getControl(SEARCH_AP);
        search.addEnterListener(this);
        addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        this.renderFieldData();
    }

    /**
     * 渲染字段数据
     */
    private void renderFieldData() {

        String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam(KEY_ENTITY_NUMBER);
        // The opener must pass selectedFields, because the filtering loop below calls contains on
        // it without a null check.
        Set<String> selectedFields = SerializationUtils.fromJsonString(
                (String) this.getView().getFormShowParameter().getCustomParam(KEY_SELECTED_FIELDS),
                Set.class);
        // With a blank entity number the grid stays empty and "entryData" is never cached, so a
        // later search returns at its empty-data check.
        if (StringUtils.isBlank(entityNumber)) {
            return;
        }

        Set<String> enableFields = new HashSet<>(10);
        // 表单ID与基础数据实体ID不一致时不处理
        String fid = MetadataDao.getIdByNumber(entityNumber, MetaCategory.Form);
        QFilter[] filters = {new QFilter("number", "=", entityNumber)};
        DynamicObject object = QueryServiceHelper.queryOne(BOS_FORMMETA, "basedatafield", filters);
        String fentityId = object.getString("basedatafield");
        if(!fid.equals(fentityId)){
            return;
        }

        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(fid, MetaCategory.Entity);
        List<EntityItem<?>> items = entityMetadata.getItems();
        // 收集未被过滤且未被选中的字段
        for (EntityItem<?> item : items) {
            if (item instanceof Field) {
                if (!PrivacyLabelFieldUtils.isFilterFieldType(item)) {
                    if(!selectedFields.contains(item.getKey())){
                        enableFields.add(item.getKey());
                    }
                }
            }
        }

        //没有需要处理的字段
        if(enableFields.size() == 0){
            return;
        }

        // Display names and field types come from the cached runtime type, and only properties
        // whose name is in enableFields become rows.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        Map<String, IDataEntityProperty> fields = entityType.getAllFields();
        if (fields.size() < 1) {
            return;
        }
        String entityName = entityType.getName();
        IDataModel model = this.getModel();
        // The row count is fixed up front at enableFields.size(). The index then fills those rows
        // in the iteration order of getAllFields, not in the order of the metadata items.
        model.batchCreateNewEntryRow(ENTRY_ENTITY, enableFields.size());
        int index = 0;
        for (Map.Entry<String, IDataEntityProperty> fieldEntry : fields.entrySet()) {
            IDataEntityProperty property = fieldEntry.getValue();
            String fieldIden = property.getName();
            if (! enableFields.contains(fieldIden)) {
                continue;
            }
            LocaleString fieldName = property.getDisplayName();

            String fieldType = PrivacyPluginUtil.getFieldType(property);
            model.setValue(FIELD_NAME, fieldName, index);
            model.setValue(FIELD_IDEN, fieldIden, index);
            model.setValue(FIELD_TYPE, fieldType, index);
            model.setValue(ENTITY_NAME, entityName, index);
            index++;
        }
        // The serialized rows are what search reads back as a list of maps keyed by field_name,
        // field_iden, field_type and entity_name.
        this.getView().getPageCache()
                .put("entryData", SerializationUtils.toJsonString(getModel().getEntryEntity(ENTRY_ENTITY)));
    }

    public void entryRowClick(RowClickEvent evt) {

        AbstractGrid grid = this.getView().getControl(ENTRY_ENTITY);
        // Selected row indices refer to the grid as currently shown, which may be a filtered
        // subset after a search.
        int[] selRows = grid.getEntryState().getSelectedRows();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        List<ValueTextItem> valueTextItems = new ArrayList<>(selRows.length);
        for (int selRow : selRows) {
            DynamicObject row = entryEntity.get(selRow);
            // String.format turns a null name into the text "null". The same text serves as both
            // value and display text of each item.
            String text = String.format("%s", row.getString(FIELD_NAME));
            valueTextItems.add(new ValueTextItem(text, text));
        }
        F7SelectedList f7SelectedList = this.getControl("f7selectedlistap");
        f7SelectedList.addItems(valueTextItems);
    }

    @Override
    public void click(EventObject evt) {

        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // The key match ignores case, and clicks on any other control are ignored.
        if ("btnok".equalsIgnoreCase(key)) {
            this.returnData();
        }
    }

    /**
     * 返回选择的字段
     */
    private void returnData() {

        AbstractGrid grid = this.getView().getControl(ENTRY_ENTITY);
        int[] selRows = grid.getEntryState().getSelectedRows();
        // A null or empty selection shows an error and leaves the form open.
        if (selRows == null || selRows.length < 1) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择字段!", "PrivacyBlackListFieldSelectorPlugin_0", "bos-privacy-plugin"));
            return;
        }

        DynamicObjectCollection selectData = new DynamicObjectCollection();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        for (int selRow : selRows) {
            // The returned collection holds the grid's own row objects, not copies built from the
            // cache.
            selectData.add(entryEntity.get(selRow));
        }
        this.getView().returnDataToParent(selectData);
        this.getView().close();
    }

    public void search(SearchEnterEvent evt) {
        Search search = (Search) evt.getSource();
        String searchText = evt.getText();
        // The event's source must be the "searchap" control. Searches from any other search box
        // are ignored.
        if (!StringUtils.equals(SEARCH_AP, search.getKey())) {
            return;
        }

        String pageData = this.getView().getPageCache().get("entryData");
        List<Map<String, Object>> data = SerializationUtils.fromJsonString(pageData,List.class);
        if (CollectionUtils.isEmpty(data)) {
            return;
        }

        List<Map<String, Object>> newData = new ArrayList<>(data.size());
        // Blank text restores every cached row. Otherwise a row is kept if any of the event's
        // field names has a value containing the text, which is case-sensitive. For example, "ph"
        // keeps a row whose field_name is "phone".
        if (StringUtils.isBlank(searchText)) {
            newData = data;
        } else {
            List<String> fieldNames = evt.getFieldNames();
            for (Map<String, Object> row : data) {
                for (String fieldName : fieldNames) {
                    // A missing key becomes "", which never matches because the text is not blank
                    // on this branch.
                    String field = row.getOrDefault(fieldName,"").toString();
                    if (field.contains(searchText)) {
                        newData.add(row);
                        break;
                    }
                }
            }
        }

        // The entry rows are cleared and rewritten while the model is in init mode. updateView
        // then pushes the rebuilt grid to the client. If nothing matches, the grid is left empty.
        this.getModel().beginInit();
        this.getModel().deleteEntryData(ENTRY_ENTITY);
        if (!CollectionUtils.isEmpty(newData)) {
            this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, newData.size());
            for (int i = 0; i < newData.size(); i++) {
                Map<String, Object> row = newData.get(i);
                this.getModel().setValue(FIELD_IDEN, row.get(FIELD_IDEN), i);
                this.getModel().setValue(FIELD_NAME, row.get(FIELD_NAME), i);
                this.getModel().setValue(FIELD_TYPE, row.get(FIELD_TYPE), i);
                this.getModel().setValue(ENTITY_NAME, row.get(ENTITY_NAME), i);
            }
        }
        this.getModel().endInit();
        this.getView().updateView(ENTRY_ENTITY);
    }
}
