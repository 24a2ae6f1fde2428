// Stand-in for the host platform: the view of an open form: plugins, model, controls and what the user sees.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.BeforeBatchFillEntryArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.bill.OperationStatus;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Stands in for an open form's view. init binds the show parameter and metadata, createPlugins
 * instantiates the plugin classes, and open then sets each plugin's view, builds a data model when
 * the metadata has fields, registers the view and fires registerListener, initialize, the load or
 * create events and the binding events in that order. Clicks, item clicks and confirm answers
 * reach listeners and operations, and invokeOperation fires beforeDoOperation and afterDoOperation
 * around executeOperation. What the platform would show to the user is instead recorded in lists
 * and maps, which print renders as text.
 */
public class FormView implements IFormView, FormDataModel.Listener {
    protected FormShowParameter showParameter;
    protected FormMeta meta;
    protected String pageId;
    protected IDataModel model;
    protected final PageCache pageCache = new PageCache();
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    protected final Map<String, Control> controls = new LinkedHashMap<>();

    protected final List<FormShowParameter> shownForms = new ArrayList<>();
    protected final List<IFormView> shownViews = new ArrayList<>();
    protected final List<Notification> notifications = new ArrayList<>();
    protected final List<String> messages = new ArrayList<>();
    protected final List<Confirm> confirms = new ArrayList<>();
    protected final Map<String, Boolean> visible = new LinkedHashMap<>();
    protected final Map<String, Boolean> enabled = new LinkedHashMap<>();
    protected final List<String> updated = new ArrayList<>();
    protected final List<String> operations = new ArrayList<>();
    protected Object returnData;
    protected boolean returnDataSet;
    protected boolean closed;
    protected boolean activated;

    public static class Notification {
        public final String kind;
        public final String message;

        public Notification(String kind, String message) {
            this.kind = kind;
            this.message = message;
        }

        @Override
        public String toString() { return kind + ": " + message; }
    }

    public static class Confirm {
        public final String message;
        public final MessageBoxOptions options;
        public final ConfirmCallBackListener listener;
        public MessageBoxResult answer;

        public Confirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
            this.message = message;
            this.options = options;
            this.listener = listener;
        }

        public String getCallBackId() { return listener == null ? null : listener.getCallBackId(); }

        @Override
        public String toString() {
            return (getCallBackId() == null ? "" : "[" + getCallBackId() + "] ") + message + " (" + options
                    + (answer == null ? "" : ", answered " + answer) + ")";
        }
    }

    // ---------------------------------------------------------------- opening

    /** Binds the view to what is opened (called by the host before the plugins are created). */
    public void init(FormShowParameter parameter, FormMeta formMeta) {
        this.showParameter = parameter;
        this.meta = formMeta;
        this.pageId = parameter.getPageId() != null ? parameter.getPageId() : FormHost.newPageId();
        parameter.setPageId(pageId);
    }

    /** Class names of the plugins: those of the show parameter's form config, else the metadata's. */
    protected List<String> getPluginClassNames() {
        FormConfig config = showParameter.getFormConfig();
        return config != null ? config.getPlugins() : meta.getPlugins();
    }

    public List<AbstractFormPlugin> createPlugins() {
        List<AbstractFormPlugin> list = new ArrayList<>();
        for (String name : getPluginClassNames()) {
            list.add((AbstractFormPlugin) FormHost.newInstance(name));
        }
        return list;
    }

    /** Runs the opening events in the platform's order. */
    public void open(List<AbstractFormPlugin> formPlugins) {
        plugins.addAll(formPlugins);
        for (AbstractFormPlugin p : plugins) {
            p.setView(this);
        }
        createModel();
        FormHost.register(this);
        final EventObject e = new EventObject(this);
        fire(p -> p.registerListener(e));
        fire(p -> p.initialize());
        loadOrCreateData();
        bindData();
    }

    protected void createModel() {
        if (meta.exists() && meta.hasFields()) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(meta.getNumber());
            FormDataModel m = new FormDataModel(type, meta.getDefaults());
            m.setListener(this);
            model = m;
        }
    }

    protected void loadOrCreateData() {
        if (!(model instanceof FormDataModel)) {
            return;
        }
        FormDataModel m = (FormDataModel) model;
        Object pk = showParameter.getPkId();
        if (pk != null && meta.getTable() != null) {
            m.load(pk);
            if (showParameter.getStatus() == OperationStatus.ADDNEW) {
                showParameter.setStatus(OperationStatus.EDIT);
            }
            final LoadDataEventArgs le = new LoadDataEventArgs(this);
            fire(p -> p.loadData(le));
            final EventObject e = new EventObject(this);
            fire(p -> p.afterLoadData(e));
        } else {
            final BizDataEventArgs be = new BizDataEventArgs(this);
            fire(p -> p.createNewData(be));
            if (be.getDataEntity() != null) {
                m.createNewData(be.getDataEntity());
            } else {
                m.createNewData();
            }
            final EventObject e = new EventObject(this);
            fire(p -> p.afterCreateNewData(e));
        }
    }

    /** beforeBindData, the controls' binding, afterBindData. */
    public void bindData() {
        final EventObject e = new EventObject(this);
        fire(p -> p.beforeBindData(e));
        bindControls();
        fire(p -> p.afterBindData(e));
    }

    protected void bindControls() {
        if (model == null) {
            return;
        }
        for (JSONObject entry : meta.getEntries()) {
            bindEntry(entry.getString("key"));
        }
    }

    protected void bindEntry(String entryKey) {
        Control c = getControl(entryKey);
        if (!(c instanceof EntryGrid)) {
            return;
        }
        EntryGrid grid = (EntryGrid) c;
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        List<RowDataEntity> list = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            list.add(new RowDataEntity(i, rows.get(i)));
        }
        grid.fireBindData(new EntryGridBindDataEvent(grid, list));
    }

    protected void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            event.accept(p);
        }
    }

    public List<AbstractFormPlugin> getPlugins() { return plugins; }

    @Override
    public void beforePropertyChanged(final PropertyChangedArgs e) {
        fire(p -> p.beforePropertyChanged(e));
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        fire(p -> p.propertyChanged(e));
    }

    // ---------------------------------------------------------------- IFormView basics

    @Override
    public String getPageId() { return pageId; }

    @Override
    public String getEntityId() { return meta.getEntity(); }

    @Override
    public IDataModel getModel() { return model; }

    @Override
    public FormShowParameter getFormShowParameter() { return showParameter; }

    @Override
    public IPageCache getPageCache() { return pageCache; }

    /**
     * Only IPageCache or a type this view itself implements is served; any other service type,
     * such as a client view proxy that the platform provides, gives null here.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> type) {
        if (type == IPageCache.class) {
            return (T) pageCache;
        }
        return type.isInstance(this) ? (T) this : null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        if (key == null) {
            return null;
        }
        String k = key.toLowerCase();
        Control c = controls.get(k);
        if (c == null) {
            c = createControl(key);
            if (c != null) {
                register(key, c);
                if (c instanceof EntryGrid) {
                    for (JSONObject f : meta.getFields(key)) {
                        Control col = getControl(f.getString("key"));
                        if (col != null) {
                            ((EntryGrid) c).getControls().add(col);
                        }
                    }
                }
            }
        }
        return (T) c;
    }

    /** A toolbar registered by key (created when the metadata does not list it). */
    public Control getOrCreateToolbar(String key) {
        Control c = getControl(key);
        if (c == null) {
            c = new Toolbar();
            register(key, c);
        }
        return c;
    }

    private void register(String key, Control c) {
        c.setKey(key);
        c.setView(this);
        controls.put(key.toLowerCase(), c);
    }

    /** The control of a key: from the metadata's controls, else an entry grid or a field edit. */
    protected Control createControl(String key) {
        JSONObject def = meta.getControl(key);
        JSONObject field = meta.getField(key);
        Control c = null;
        if (def != null) {
            c = newControl(def.getString("type"));
            if (c instanceof Search) {
                ((Search) c).getFieldNames().addAll(FormMeta.strings(def.getJSONArray("fields")));
            }
        } else if (model instanceof FormDataModel && ((FormDataModel) model).isEntry(key)) {
            c = new EntryGrid();
        } else if (field != null) {
            c = newControl(field.getString("type"));
            if (!(c instanceof FieldEdit)) {
                c = new FieldEdit();
            }
        }
        if (c instanceof FieldEdit && model != null && field != null) {
            ((FieldEdit) c).setProperty(model.getDataEntityType().findProperty(key));
        }
        return c;
    }

    protected Control newControl(String type) {
        String t = type == null ? "" : type.toLowerCase();
        switch (t) {
            case "button":
                return new Button();
            case "label":
                return new Label();
            case "toolbar":
                return new Toolbar();
            case "entrygrid":
                return new EntryGrid();
            case "grid":
                return new AbstractGrid();
            case "treeview":
                return new TreeView();
            case "search":
                return new Search();
            case "f7selectedlist":
                return new kd.bos.list.F7SelectedList();
            case "filtergrid":
                return new FilterGrid();
            case "combo":
                return new ComboEdit();
            case "mulcombo":
                return new MulComboEdit();
            case "date":
            case "datetime":
                return new DateTimeEdit();
            case "basedata":
            case "mulbasedata":
                return new BasedataEdit();
            case "text":
            case "multilang":
            case "largetext":
            case "integer":
            case "long":
            case "decimal":
            case "boolean":
            case "field":
                return new FieldEdit();
            default:
                return new Control();
        }
    }

    // ---------------------------------------------------------------- other views

    @Override
    public IFormView getParentView() { return FormHost.getView(showParameter.getParentPageId()); }

    @Override
    public IFormView getMainView() { return FormHost.desktop(); }

    @Override
    public IFormView getView(String id) { return FormHost.getView(id); }

    @Override
    public IFormView getViewNoPlugin(String id) { return FormHost.getView(id); }

    /**
     * Does nothing in this stub, whereas the platform sends the given view's pending actions to
     * the client.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    /**
     * Only sets a flag in this stub; no window is brought to the front.
     */
    @Override
    public void activate() { activated = true; }

    @Override
    public void showForm(FormShowParameter parameter) {
        if (parameter.getParentPageId() == null) {
            parameter.setParentPageId(pageId);
        }
        shownForms.add(parameter);
        IFormView child = FormHost.openChild(parameter);
        if (child != null) {
            shownViews.add(child);
        }
    }

    // ---------------------------------------------------------------- what the user sees

    @Override
    public void showMessage(String msg) { messages.add(msg); }

    /**
     * Notifications and messages are only recorded in lists here, whereas the platform shows them
     * to the user in the client.
     */
    @Override
    public void showTipNotification(String msg) { notifications.add(new Notification("tip", msg)); }

    @Override
    public void showSuccessNotification(String msg) { notifications.add(new Notification("success", msg)); }

    @Override
    public void showErrorNotification(String msg) { notifications.add(new Notification("error", msg)); }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options) { showConfirm(msg, options, ConfirmTypes.Default, null); }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(msg, options, ConfirmTypes.Default, listener);
    }

    /**
     * No dialog is shown in this stub and the confirm type is ignored; the confirm waits in the
     * list until a caller answers it through confirm.
     */
    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        confirms.add(new Confirm(msg, options, listener));
    }

    /**
     * Visibility is only recorded by key here; the platform changes the control in the client.
     */
    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String k : keys) {
            visible.put(k, value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String k : keys) {
            enabled.put(k, value);
        }
    }

    /**
     * Row-level enabling is recorded under the key "key#row", so isEnable(key) does not see it.
     */
    @Override
    public void setEnable(Boolean value, int row, String... keys) {
        for (String k : keys) {
            enabled.put(k + "#" + row, value);
        }
    }

    @Override
    public void updateView(String key) {
        updated.add(key);
        if (model instanceof FormDataModel && ((FormDataModel) model).isEntry(key)) {
            bindEntry(key);
        }
    }

    /**
     * Only recorded as "key#row"; unlike updateView(key), no entry is bound again here.
     */
    @Override
    public void updateView(String key, int row) { updated.add(key + "#" + row); }

    /**
     * Only stored here; the data reaches the parent's close callback when close runs.
     */
    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        returnDataSet = true;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        final BeforeClosedEvent e = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(e));
        closed = true;
        FormHost.unregister(this);
        if (showParameter.getCloseCallBack() != null) {
            FormHost.closedCallBack(this, showParameter.getCloseCallBack(), returnData);
        }
    }

    // ---------------------------------------------------------------- user actions

    /** A click on a control: beforeClick and click to its listeners. */
    public void click(String key) {
        Control c = getControl(key);
        if (c == null) {
            throw new IllegalArgumentException("no control " + key + " on " + showParameter.getFormId());
        }
        c.click();
    }

    /** A toolbar item click: beforeItemClick (cancel stops), itemClick, then the item's operation. */
    public void itemClick(String itemKey, String operationKey) {
        JSONObject def = meta.getControl(itemKey);
        String op = operationKey != null ? operationKey : (def == null ? null : def.getString("operation"));
        Object source = def != null && def.getString("parent") != null ? getControl(def.getString("parent")) : null;
        source = source == null ? this : source;
        List<ItemClickListener> listeners = getItemClickListeners(itemKey);
        BeforeItemClickEvent before = new BeforeItemClickEvent(source, itemKey);
        for (ItemClickListener l : listeners) {
            l.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        ItemClickEvent e = new ItemClickEvent(source, itemKey);
        for (ItemClickListener l : listeners) {
            l.itemClick(e);
        }
        if (op != null && !closed) {
            invokeOperation(op);
        }
    }

    /** Listeners of the item's toolbar (metadata "parent") or of the item itself, else of every toolbar. */
    protected List<ItemClickListener> getItemClickListeners(String itemKey) {
        Set<ItemClickListener> result = new LinkedHashSet<>();
        JSONObject def = meta.getControl(itemKey);
        String parent = def == null ? null : def.getString("parent");
        for (String k : new String[]{parent, itemKey}) {
            Control c = k == null ? null : controls.get(k.toLowerCase());
            if (c instanceof Toolbar) {
                result.addAll(((Toolbar) c).getItemClickListeners());
            }
        }
        if (result.isEmpty() && parent == null) {
            for (Control c : controls.values()) {
                if (c instanceof Toolbar) {
                    result.addAll(((Toolbar) c).getItemClickListeners());
                }
            }
        }
        return new ArrayList<>(result);
    }

    /** The answer to the last open confirm with that callback id. */
    public void confirm(String callBackId, MessageBoxResult result) {
        Confirm target = null;
        for (Confirm c : confirms) {
            if (c.answer == null && (callBackId == null ? c.getCallBackId() == null : callBackId.equals(c.getCallBackId()))) {
                target = c;
            }
        }
        if (target == null) {
            throw new IllegalArgumentException("no open confirm " + callBackId + " on " + showParameter.getFormId());
        }
        target.answer = result;
        Object to = target.listener == null ? null : target.listener.getPlugin();
        final MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, callBackId, result);
        if (to instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) to).confirmCallBack(e);
        } else if (to instanceof FormOperate) {
            if (result == MessageBoxResult.Yes) {
                FormOperate op = (FormOperate) to;
                OperateOption option = OperateOption.create();
                option.getVariables().putAll(op.getOption().getVariables());
                option.setVariableValue("sourceName", "MessageCallBackType");
                invokeOperation(op.getOperateKey(), option);
            }
        } else if (target.listener != null) {
            fire(p -> p.confirmCallBack(e));
        }
    }

    // ---------------------------------------------------------------- operations

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        JSONObject def = operationDef(operateKey);
        String type = def == null || def.getString("type") == null ? operateKey : def.getString("type");
        FormOperate op = new FormOperate(operateKey, type, option);
        final BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            operations.add(operateKey + ": cancelled");
            return null;
        }
        OperationResult result = executeOperation(op, def);
        operations.add(operateKey + ": " + (result.isSuccess() ? "success" : "failed"));
        final AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, operateKey, result);
        fire(p -> p.afterDoOperation(after));
        showOperationResult(op, result);
        return result;
    }

    /** The operation's definition in the form's metadata. */
    protected JSONObject operationDef(String operateKey) {
        return meta.getOperation(operateKey);
    }

    /** Runs the operation itself (operation plugins, save or delete, entry operations). */
    protected OperationResult executeOperation(FormOperate op, JSONObject def) {
        List<String> opPlugins = def == null ? new ArrayList<String>() : FormMeta.strings(def.getJSONArray("plugins"));
        String type = op.getType();
        String entry = def == null ? null : def.getString("entry");
        if (entry == null && !meta.getEntries().isEmpty()) {
            entry = meta.getEntries().get(0).getString("key");
            for (JSONObject e : meta.getEntries()) {
                Control c = controls.get(e.getString("key").toLowerCase());
                if (c instanceof AbstractGrid && ((AbstractGrid) c).getEntryState().getFocusRow() >= 0) {
                    entry = e.getString("key");
                    break;
                }
            }
        }
        switch (type) {
            case "save":
            case "submit":
                OperationResult saved = OperationRunner.run(op, opPlugins, getOperationData(op), getEntityId(), "save");
                if (saved.isSuccess() && model != null) {
                    model.setDataChanged(false);
                    showParameter.setPkId(model.getDataEntity().getPkValue());
                    if (showParameter.getStatus() == OperationStatus.ADDNEW) {
                        showParameter.setStatus(OperationStatus.EDIT);
                    }
                }
                return saved;
            case "delete":
                return OperationRunner.run(op, opPlugins, getOperationData(op), getEntityId(), "delete");
            case "close":
                close();
                return new OperationResult();
            case "newentry":
                model.createNewEntryRow(entry);
                return new OperationResult();
            case "deleteentry":
                AbstractGrid grid = getControl(entry);
                model.deleteEntryRows(entry, grid.getEntryState().getSelectedRows());
                grid.selectRows();
                return new OperationResult();
            case "batchfillentry":
                batchFill(entry);
                return new OperationResult();
            default:
                return OperationRunner.run(op, opPlugins, getOperationData(op), getEntityId(), null);
        }
    }

    /** The data entities an operation works on: the model's. */
    protected DynamicObject[] getOperationData(FormOperate op) {
        if (model == null || model.getDataEntity() == null) {
            return new DynamicObject[0];
        }
        return new DynamicObject[]{model.getDataEntity()};
    }

    /** Fills the focused cell's value into the rows below it that the plugins' predicate accepts. */
    protected void batchFill(String entry) {
        AbstractGrid grid = getControl(entry);
        int focusRow = grid.getEntryState().getFocusRow();
        String field = grid.getEntryState().getFocusField();
        if (focusRow < 0 || field == null) {
            return;
        }
        Object value = model.getValue(field, focusRow);
        IDataEntityProperty prop = model.getDataEntityType().findProperty(field);
        final BeforeBatchFillEntryArgs args = new BeforeBatchFillEntryArgs(grid);
        fire(p -> p.beforeBatchFillEntry(args));
        int count = model.getEntryRowCount(entry);
        for (int row = focusRow + 1; row < count; row++) {
            if (args.getPredicate().test(new BeforeBatchFillEntryArgs.RowItem(prop, row, value))) {
                model.setValue(field, value, row);
            }
        }
    }

    protected void showOperationResult(FormOperate op, OperationResult result) {
        if (!result.isShowMessage()) {
            return;
        }
        StringBuilder errors = new StringBuilder();
        for (OperateErrorInfo info : result.getAllErrorInfo()) {
            if (info.getMessage() != null) {
                errors.append(errors.length() == 0 ? "" : "\n").append(info.getMessage());
            }
        }
        if (!result.isSuccess()) {
            showErrorNotification(errors.toString());
        } else if (errors.length() > 0) {
            showMessage(errors.toString());
        } else if ("save".equals(op.getType())) {
            showSuccessNotification("保存成功。");
        } else if ("delete".equals(op.getType())) {
            showSuccessNotification("删除成功。");
        }
    }

    // ---------------------------------------------------------------- state for callers

    public List<FormShowParameter> getShownForms() { return shownForms; }
    public List<Notification> getNotifications() { return notifications; }
    public List<String> getMessages() { return messages; }
    public List<Confirm> getConfirms() { return confirms; }
    public List<String> getOperations() { return operations; }
    public Object getReturnData() { return returnData; }
    public boolean isClosed() { return closed; }
    public boolean isActivated() { return activated; }

    /** The last form shown with that form id, or null. */
    public FormShowParameter getShownForm(String formId) {
        for (int i = shownForms.size() - 1; i >= 0; i--) {
            if (formId.equals(shownForms.get(i).getFormId())) {
                return shownForms.get(i);
            }
        }
        return null;
    }

    /** The view opened for the last form shown with that form id, or null. */
    public IFormView getShownView(String formId) {
        for (int i = shownViews.size() - 1; i >= 0; i--) {
            if (formId.equals(shownViews.get(i).getFormShowParameter().getFormId())) {
                return shownViews.get(i);
            }
        }
        return null;
    }

    public boolean isVisible(String key) { return !Boolean.FALSE.equals(visible.get(key)); }
    public boolean isEnable(String key) { return !Boolean.FALSE.equals(enabled.get(key)); }

    // ---------------------------------------------------------------- print

    public String print() {
        StringBuilder sb = new StringBuilder();
        sb.append("== ").append(showParameter.getFormId());
        if (meta.getName() != null) {
            sb.append(" (").append(meta.getName()).append(")");
        }
        sb.append(" page ").append(pageId).append(", ").append(statusText()).append(closed ? ", closed" : "").append('\n');
        printData(sb);
        printExtra(sb);
        list(sb, "Shown forms", shownForms);
        list(sb, "Notifications", notifications);
        list(sb, "Messages", messages);
        list(sb, "Confirms", confirms);
        if (!visible.isEmpty()) {
            sb.append("Visible: ").append(visible).append('\n');
        }
        if (!enabled.isEmpty()) {
            sb.append("Enabled: ").append(enabled).append('\n');
        }
        if (!updated.isEmpty()) {
            sb.append("Updated: ").append(updated).append('\n');
        }
        list(sb, "Operations", operations);
        if (returnDataSet) {
            sb.append("Returned data: ").append(Printer.value(returnData)).append('\n');
        }
        return sb.toString();
    }

    protected String statusText() {
        return "status " + showParameter.getStatus();
    }

    protected void printData(StringBuilder sb) {
        if (model != null && model.getDataEntity() != null) {
            Printer.data(sb, model.getDataEntity(), "");
        }
    }

    protected void printExtra(StringBuilder sb) {
        for (Control c : controls.values()) {
            if (c instanceof TreeView && !((TreeView) c).getNodes().isEmpty()) {
                sb.append("Tree ").append(c.getKey()).append(": ").append(Printer.tree((TreeView) c)).append('\n');
            } else if (c instanceof EntryGrid && ((EntryGrid) c).getShownRows() != null
                    && !((EntryGrid) c).getDataBindListeners().isEmpty()) {
                sb.append("Grid ").append(c.getKey()).append(" showed rows ").append(((EntryGrid) c).getShownRows())
                        .append(" at its last binding\n");
            } else if (c instanceof ComboEdit && ((ComboEdit) c).getComboItems() != null) {
                sb.append("Combo ").append(c.getKey()).append(": ").append(((ComboEdit) c).getComboItems()).append('\n');
            }
        }
    }

    protected static void list(StringBuilder sb, String title, List<?> items) {
        if (items.isEmpty()) {
            return;
        }
        sb.append(title).append(":\n");
        for (Object o : items) {
            sb.append("  ").append(o).append('\n');
        }
    }

    @Override
    public String toString() { return "FormView(" + showParameter.getFormId() + ", " + pageId + ")"; }
}
