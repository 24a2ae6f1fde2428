// Stand-in for the host platform: the view of a list form: list control, columns, filters, pages, selection, bills opened from rows.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;
import kd.bos.list.IListView;
import kd.bos.list.ListCardView;
import kd.bos.list.ListGridView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormHost;
import kd.bos.mvc.form.FormMeta;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.OperationRunner;
import kd.bos.mvc.form.Printer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/** Columns: the list form's "columns", else the entity's "listColumns", else its header fields; "pageSize" default 20. */
public class ListView extends FormView implements IListView {
    protected String billFormId;
    protected FormMeta entityMeta;
    protected final List<AbstractColumnDesc> columns = new ArrayList<>();
    protected ListDataProvider provider;
    protected final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    protected Object focusRowPkId;
    protected int pageStart;
    protected int pageSize = 20;
    protected int maxCount;
    protected DynamicObjectCollection pageData = new DynamicObjectCollection();
    protected final List<Map<String, Object>> pageCells = new ArrayList<>();
    protected final List<QFilter> fastFilters = new ArrayList<>();

    @Override
    public void init(FormShowParameter parameter, FormMeta formMeta) {
        super.init(parameter, formMeta);
        String bill = parameter instanceof ListShowParameter ? ((ListShowParameter) parameter).getBillFormId() : null;
        billFormId = bill != null ? bill : formMeta.getEntity();
        entityMeta = FormMeta.get(billFormId);
        Integer size = formMeta.getDefinition().getInteger("pageSize");
        if (size != null) {
            pageSize = size;
        }
        if (parameter instanceof ListShowParameter && ((ListShowParameter) parameter).getSelectedRows() != null) {
            for (Object pk : ((ListShowParameter) parameter).getSelectedRows()) {
                selectedRows.add(toSelectedRow(pk));
            }
        }
        initColumns();
    }

    /** The list form's plugins followed by the listed entity's list plugins (or those of the form config). */
    @Override
    protected List<String> getPluginClassNames() {
        FormConfig config = showParameter.getFormConfig();
        if (config != null) {
            return config.getPlugins();
        }
        List<String> names = new ArrayList<>(meta.getPlugins());
        if (!Objects.equals(billFormId, meta.getNumber())) {
            for (String name : entityMeta.toListFormConfig().getPlugins()) {
                if (!names.contains(name)) {
                    names.add(name);
                }
            }
        }
        return names;
    }

    protected void initColumns() {
        JSONArray defs = meta.getDefinition().getJSONArray("columns");
        if (defs == null) {
            defs = entityMeta.getDefinition().getJSONArray("listColumns");
        }
        if (defs == null) {
            for (JSONObject f : entityMeta.getFields(null)) {
                String t = f.getString("type");
                String key = f.getString("key");
                if (f.getString("column") == null && !"mulbasedata".equals(t)) {
                    continue;
                }
                if ("basedata".equals(t) && FormMeta.get(f.getString("ref")).getField("name") != null) {
                    columns.add(new AbstractColumnDesc(key, key + ".name"));
                } else if (!"mulbasedata".equals(t)) {
                    columns.add(new AbstractColumnDesc(key, key));
                }
            }
            return;
        }
        for (int i = 0; i < defs.size(); i++) {
            JSONObject def = defs.getJSONObject(i);
            String key = def.getString("key");
            if ("operation".equals(def.getString("type"))) {
                ListOperationColumnDesc col = new ListOperationColumnDesc(key);
                JSONArray items = def.getJSONArray("items");
                for (int j = 0; items != null && j < items.size(); j++) {
                    JSONObject item = items.getJSONObject(j);
                    col.getOperationColItems().add(new OperationColItem(item.getString("key"), item.getString("name")));
                }
                columns.add(col);
            } else {
                columns.add(new AbstractColumnDesc(key, def.containsKey("field") ? def.getString("field") : key));
            }
        }
    }

    /** "id" and the fields the columns show. */
    protected String getSelectFields() {
        List<String> fields = new ArrayList<>();
        if (!entityMeta.exists() || EntityMetadataCache.getDataEntityType(billFormId).getPrimaryKey() != null) {
            fields.add("id");
        }
        for (AbstractColumnDesc col : columns) {
            String f = col.getFieldKey();
            if (f != null && !(col instanceof ListOperationColumnDesc) && !fields.contains(f) && isEntityField(f)) {
                fields.add(f);
            }
        }
        return String.join(",", fields);
    }

    private boolean isEntityField(String field) {
        if (!entityMeta.exists()) {
            return false;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(billFormId);
        int dot = field.indexOf('.');
        IDataEntityProperty p = type.findProperty(dot > 0 ? field.substring(0, dot) : field);
        // a field without a column is filled by the plugins, never queried
        return p != null && !(p instanceof DynamicSimpleProperty && p.getAlias() == null);
    }

    @Override
    public String getEntityId() {
        return billFormId;
    }

    @Override
    public String getBillFormId() {
        return billFormId;
    }

    /** The list model: the form's own fields, else a new data entity of the listed entity. */
    @Override
    protected void createModel() {
        super.createModel();
        if (model == null && entityMeta.exists() && entityMeta.hasFields()) {
            ListModel m = new ListModel(this, EntityMetadataCache.getDataEntityType(billFormId), entityMeta.getDefaults());
            m.setListener(this);
            model = m;
        }
    }

    @Override
    protected void bindControls() {
        super.bindControls();
        getBillList().bindData();
    }

    protected void fireList(Consumer<AbstractListPlugin> event) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        }
    }

    // ---------------------------------------------------------------- controls

    public BillList getBillList() {
        for (JSONObject def : meta.getControls()) {
            if ("billlist".equalsIgnoreCase(def.getString("type"))) {
                return getControl(def.getString("key"));
            }
        }
        return getControl("billlistap");
    }

    @Override
    protected Control createControl(String key) {
        Control c = super.createControl(key);
        if (c == null || c.getClass() == Control.class) {
            Control known = newControl(key);
            if (known.getClass() != Control.class) {
                c = known;
            } else if (c == null && ("btnok".equalsIgnoreCase(key) || "btncancel".equalsIgnoreCase(key))) {
                c = new Button();
            }
        }
        JSONObject def = meta.getControl(key);
        if (c instanceof BillList && def != null) {
            ((BillList) c).setEntryEntity(def.getString("entryEntity"));
        }
        if (c instanceof ListCardView && def != null) {
            ((ListCardView) c).setClientMeta(JSON.parseObject(def.toJSONString()));
        }
        return c;
    }

    @Override
    protected Control newControl(String type) {
        String t = type == null ? "" : type.toLowerCase();
        switch (t) {
            case "billlist":
            case "billlistap":
                return new BillList();
            case "listgridview":
            case "gridview":
                return new ListGridView();
            case "listcardview":
            case "cardview":
                return new ListCardView();
            case "f7selectedlist":
            case "f7selectedlistap":
                return new F7SelectedList();
            default:
                return super.newControl(type);
        }
    }

    /** The list's plugins hear every toolbar item of the list, besides the toolbars' own listeners. */
    @Override
    protected List<ItemClickListener> getItemClickListeners(String itemKey) {
        List<ItemClickListener> result = super.getItemClickListeners(itemKey);
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin && !result.contains(p)) {
                result.add(p);
            }
        }
        return result;
    }

    // ---------------------------------------------------------------- data

    protected ListDataProvider getProvider() {
        if (provider == null) {
            final BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(getBillList());
            fireList(p -> p.beforeCreateListDataProvider(args));
            provider = args.getListDataProvider() != null ? args.getListDataProvider() : new ListDataProvider();
        }
        return provider;
    }

    /** Reloads the current page: setFilter, the provider's getData, beforePackageData and packageData. */
    @Override
    public void refresh() {
        ListDataProvider p = getProvider();
        List<QFilter> filters = new ArrayList<>();
        String orderBy = null;
        if (showParameter instanceof ListShowParameter) {
            filters.addAll(((ListShowParameter) showParameter).getListFilterParameter().getQFilters());
            orderBy = ((ListShowParameter) showParameter).getListFilterParameter().getOrderBy();
        }
        final SetFilterEvent e = new SetFilterEvent(getBillList());
        fireList(pl -> pl.setFilter(e));
        filters.addAll(e.getCustomQFilters());
        filters.addAll(fastFilters);
        p.setEntityId(billFormId);
        p.setSelectFields(getSelectFields());
        p.setQFilters(filters);
        p.setOrderByExpr(e.getOrderBy() != null ? e.getOrderBy() : orderBy);
        DynamicObjectCollection rows = p.getData(pageStart, pageSize);
        pageData = rows == null ? new DynamicObjectCollection() : rows;
        maxCount = Math.max(p.getMaxCount(), pageStart + pageData.size());
        packageData();
    }

    protected void packageData() {
        pageCells.clear();
        Object source = getBillList();
        final BeforePackageDataEvent before = new BeforePackageDataEvent(source, pageData);
        fireList(p -> p.beforePackageData(before));
        for (int i = 0; i < pageData.size(); i++) {
            DynamicObject row = pageData.get(i);
            Map<String, Object> cells = new LinkedHashMap<>();
            for (AbstractColumnDesc col : columns) {
                Object value = col instanceof ListOperationColumnDesc ? ((ListOperationColumnDesc) col).createRowItems()
                        : cellValue(row, col.getFieldKey());
                final PackageDataEvent e = new PackageDataEvent(col, col.getKey(), row, value);
                fireList(p -> p.packageData(e));
                cells.put(col.getKey(), e.getFormatValue());
            }
            pageCells.add(cells);
        }
    }

    private static Object cellValue(DynamicObject row, String field) {
        if (field == null || row.getDynamicObjectType() == null || row.getDynamicObjectType().getProperty(field) == null) {
            return null;
        }
        return row.get(field);
    }

    /** Loads rows start .. start+limit-1 and returns them. */
    public DynamicObjectCollection fetchPage(int start, int limit) {
        pageStart = start;
        pageSize = limit;
        refresh();
        return pageData;
    }

    public DynamicObjectCollection getPageData() {
        return pageData;
    }

    /** Formatted cells of the current page by column key, as packageData left them. */
    public List<Map<String, Object>> getPageCells() {
        return pageCells;
    }

    // ---------------------------------------------------------------- selection

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** The user ticks the rows with these primary keys (the first becomes the focus row). */
    public void selectRows(Object... pks) {
        selectedRows.clear();
        for (Object pk : pks) {
            selectedRows.add(toSelectedRow(pk));
        }
        focusRowPkId = selectedRows.isEmpty() ? null : selectedRows.get(0).getPrimaryKeyValue();
    }

    /** The user ticks rows of the current page by index. */
    public void selectRowIndexes(int... rows) {
        Object[] pks = new Object[rows.length];
        for (int i = 0; i < rows.length; i++) {
            pks[i] = pageData.get(rows[i]).getPkValue();
        }
        selectRows(pks);
    }

    protected ListSelectedRow toSelectedRow(Object pk) {
        for (int i = 0; i < pageData.size(); i++) {
            DynamicObject row = pageData.get(i);
            if (String.valueOf(row.getPkValue()).equals(String.valueOf(pk))) {
                return texts(new ListSelectedRow(row.getPkValue()), row);
            }
        }
        ListSelectedRow r = new ListSelectedRow(pk);
        List<String> fields = new ArrayList<>();
        for (String f : new String[]{"number", "name", "billno"}) {
            if (entityMeta.getField(f) != null) {
                fields.add(f);
            }
        }
        if (pk != null && !fields.isEmpty() && entityMeta.getTable() != null) {
            DynamicObject row = QueryServiceHelper.queryOne(billFormId, String.join(",", fields),
                    new QFilter[]{new QFilter("id", "=", pk)});
            if (row != null) {
                texts(r, row);
            }
        }
        return r;
    }

    /** The row's number, name and bill number on the selected row. */
    private static ListSelectedRow texts(ListSelectedRow r, DynamicObject row) {
        r.setNumber(text(row, "number"));
        r.setName(text(row, "name"));
        r.setBillNo(text(row, "billno"));
        return r;
    }

    private static String text(DynamicObject row, String key) {
        Object v = cellValue(row, key);
        return v == null ? null : v.toString();
    }

    /** A click on a row of the current page: it becomes the focus and only selected row; listRowClick. */
    public void clickRow(int row) {
        ListRowClickEvent e = rowEvent(row);
        for (ListRowClickListener l : rowClickListeners()) {
            l.listRowClick(e);
        }
    }

    /** A double click: listRowDoubleClick; unless cancelled a lookup list returns the row, else its bill opens. */
    public void doubleClickRow(int row) {
        ListRowClickEvent e = rowEvent(row);
        for (ListRowClickListener l : rowClickListeners()) {
            l.listRowDoubleClick(e);
        }
        if (e.isCancel()) {
            return;
        }
        if (isLookUp()) {
            returnSelectedRows();
        } else {
            showBill(focusRowPkId, OperationStatus.EDIT);
        }
    }

    private ListRowClickEvent rowEvent(int row) {
        selectRowIndexes(row);
        return new ListRowClickEvent(getBillList(), selectedRows);
    }

    private List<ListRowClickListener> rowClickListeners() {
        List<ListRowClickListener> result = new ArrayList<>();
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof ListRowClickListener) {
                result.add((ListRowClickListener) p);
            }
        }
        for (ListRowClickListener l : getBillList().getListRowClickListeners()) {
            if (!result.contains(l)) {
                result.add(l);
            }
        }
        return result;
    }

    public boolean isLookUp() {
        return showParameter instanceof ListShowParameter && ((ListShowParameter) showParameter).isLookUp();
    }

    /** A lookup list returns its selected rows to the parent and closes. */
    public void returnSelectedRows() {
        returnDataToParent(new ListSelectedRowCollection(selectedRows));
        close();
    }

    /** OK of a lookup list returns the selection, unless a plugin handles the button. */
    @Override
    public void click(String key) {
        Control c = getControl(key);
        if (isLookUp() && "btnok".equalsIgnoreCase(key) && c != null && c.getClickListeners().isEmpty()) {
            returnSelectedRows();
            return;
        }
        super.click(key);
    }

    // ---------------------------------------------------------------- filter

    /** The user searches in the filter container: filterContainerSearchClick, then the list from its first page. */
    public void fastFilterSearch(List<Map<String, List<Object>>> values) {
        final FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(this, values);
        fireList(p -> p.filterContainerSearchClick(args));
        fastFilters.clear();
        for (Map<String, List<Object>> v : args.getFastFilterValues()) {
            List<Object> names = v.get("FieldName");
            List<Object> texts = v.get("Value");
            if (names == null || texts == null || names.isEmpty() || texts.isEmpty() || !allEntityFields(names)) {
                continue;
            }
            QFilter f = null;
            for (Object name : names) {
                for (Object text : texts) {
                    QFilter one = new QFilter(name.toString(), "like", "%" + text + "%");
                    f = f == null ? one : f.or(one);
                }
            }
            fastFilters.add(f);
        }
        afterFastFilter();
        pageStart = 0;
        refresh();
    }

    private boolean allEntityFields(List<Object> names) {
        for (Object n : names) {
            if (!isEntityField(n.toString())) {
                return false;
            }
        }
        return true;
    }

    protected void afterFastFilter() {
    }

    // ---------------------------------------------------------------- bills and operations

    /** Opens the bill of a row (or a new one): beforeShowBill, then the form. */
    public void showBill(Object pk, OperationStatus status) {
        BillShowParameter p = "base".equals(entityMeta.getKind()) ? new BaseShowParameter() : new BillShowParameter();
        p.setFormId(billFormId);
        p.setPkId(pk);
        p.setStatus(status);
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        p.setCloseCallBack(new CloseCallBack((FormHost.CloseHandler) ce -> {
            if (!isClosed()) {
                refresh();
            }
        }, "list_showbill"));
        final BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(getBillList(), p);
        fireList(pl -> pl.beforeShowBill(e));
        showForm(p);
    }

    @Override
    protected OperationResult executeOperation(FormOperate op, JSONObject def) {
        String type = op.getType();
        switch (type) {
            case "new":
            case "addnew":
                showBill(null, OperationStatus.ADDNEW);
                return new OperationResult();
            case "modify":
            case "edit":
            case "view":
                if (selectedRows.isEmpty() && focusRowPkId == null) {
                    return OperationRunner.fail(new OperationResult(), "请选择要执行的数据。");
                }
                showBill(focusRowPkId != null ? focusRowPkId : selectedRows.get(0).getPrimaryKeyValue(),
                        "view".equals(type) ? OperationStatus.VIEW : OperationStatus.EDIT);
                return new OperationResult();
            case "refresh":
                refresh();
                return new OperationResult();
            case "delete":
                if (selectedRows.isEmpty()) {
                    return OperationRunner.fail(new OperationResult(), "请选择要执行的数据。");
                }
                OperationResult result = super.executeOperation(op, def);
                if (result.isSuccess()) {
                    selectedRows.clear();
                    focusRowPkId = null;
                    refresh();
                }
                return result;
            default:
                return super.executeOperation(op, def);
        }
    }

    /** The list form's operation, else the listed entity's. */
    @Override
    protected JSONObject operationDef(String operateKey) {
        JSONObject def = super.operationDef(operateKey);
        return def != null ? def : entityMeta.getOperation(operateKey);
    }

    /** The data entities of a list operation: the selected rows, loaded. */
    @Override
    protected DynamicObject[] getOperationData(FormOperate op) {
        if (selectedRows.isEmpty() || entityMeta.getTable() == null) {
            return new DynamicObject[0];
        }
        List<Object> pks = new ArrayList<>();
        for (ListSelectedRow r : selectedRows) {
            if (!pks.contains(r.getPrimaryKeyValue())) {
                pks.add(r.getPrimaryKeyValue());
            }
        }
        return BusinessDataServiceHelper.load(pks.toArray(), EntityMetadataCache.getDataEntityType(billFormId));
    }

    // ---------------------------------------------------------------- print

    @Override
    protected String statusText() {
        return "list of " + billFormId;
    }

    @Override
    protected void printData(StringBuilder sb) {
        int end = pageStart + pageData.size();
        sb.append("Rows ").append(pageData.isEmpty() ? "none" : (pageStart + 1) + "-" + end).append(" of ").append(maxCount).append('\n');
        for (int i = 0; i < pageCells.size(); i++) {
            sb.append("  ").append(pageStart + i + 1).append(". #").append(pageData.get(i).getPkValue());
            for (Map.Entry<String, Object> cell : pageCells.get(i).entrySet()) {
                sb.append(" | ").append(cell.getKey()).append('=').append(Printer.value(cell.getValue()));
            }
            sb.append('\n');
        }
        if (!selectedRows.isEmpty()) {
            sb.append("Selected: ").append(selectedRows).append(focusRowPkId == null ? "" : ", focus #" + focusRowPkId).append('\n');
        }
    }

    @Override
    protected void printExtra(StringBuilder sb) {
        super.printExtra(sb);
        for (Control c : controls.values()) {
            if (c instanceof F7SelectedList && !((F7SelectedList) c).getItems().isEmpty()) {
                sb.append("Chosen ").append(c.getKey()).append(':');
                ((F7SelectedList) c).getItems().forEach(item -> sb.append(' ').append(item.getText()));
                sb.append('\n');
            }
        }
    }
}
