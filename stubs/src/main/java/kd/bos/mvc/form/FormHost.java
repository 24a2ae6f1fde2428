// Stand-in for the host platform: the form host: opens forms from their metadata and delivers what a user does.
package kd.bos.mvc.form;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.CoreShowFormHelper;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Search;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.portal.PortalMainFormServiceHelper;

public class FormHost {
    private static final Map<String, IFormView> PAGES = new LinkedHashMap<>();
    private static int pageSeq;
    private static FormView desktop;

    /** Something other than a plugin that handles a child's close (an F7 filling its field). */
    public interface CloseHandler {
        void closed(ClosedCallBackEvent e);
    }

    // ---------------------------------------------------------------- opening

    /** Opens a form: plugins, preOpenForm, view, model, page cache and the opening events. */
    public static IFormView open(FormShowParameter parameter) {
        IFormView open = getView(parameter.getPageId());
        if (open != null) {
            open.activate();
            return open;
        }
        if (parameter.getPageId() == null) {
            parameter.setPageId(newPageId());
        }
        if (parameter.getParentPageId() == null) {
            parameter.setParentPageId(desktop().getPageId());
        }
        if (parameter.getClass() == FormShowParameter.class) {
            String kind = FormMeta.get(parameter.getFormId()).getKind();
            if ("bill".equals(kind)) {
                parameter = parameter.copyTo(new BillShowParameter());
            } else if ("base".equals(kind)) {
                parameter = parameter.copyTo(new BaseShowParameter());
            }
        }
        FormView view = null;
        List<AbstractFormPlugin> plugins = null;
        for (int round = 0; round < 3; round++) {
            String formId = parameter.getFormId();
            Object config = parameter.getFormConfig();
            view = createView(parameter);
            plugins = view.createPlugins();
            PreOpenFormEventArgs pre = new PreOpenFormEventArgs(parameter);
            for (AbstractFormPlugin p : plugins) {
                p.preOpenForm(pre);
            }
            if (eq(formId, parameter.getFormId()) && config == parameter.getFormConfig()) {
                break;
            }
        }
        view.open(plugins);
        return view;
    }

    /** Opens a form shown by a view when the host knows it (it has metadata); else only the showing is kept. */
    static IFormView openChild(FormShowParameter parameter) {
        if (!canOpen(parameter)) {
            return null;
        }
        return open(parameter);
    }

    protected static boolean canOpen(FormShowParameter p) {
        if (FormMeta.exists(p.getFormId())) {
            return true;
        }
        return p instanceof ListShowParameter && FormMeta.exists(((ListShowParameter) p).getBillFormId());
    }

    /** The view class for the form: list views for lists, bill views for bills and base data, else a form view. */
    protected static FormView createView(FormShowParameter p) {
        FormMeta meta = FormMeta.get(p.getFormId());
        String kind = meta.exists() ? meta.getKind() : (p instanceof ListShowParameter ? "list" : "form");
        FormView view;
        if ("list".equals(kind) || "treelist".equals(kind)) {
            view = (FormView) newInstance("treelist".equals(kind) ? "kd.bos.mvc.list.TreeListView" : "kd.bos.mvc.list.ListView");
        } else if ("bill".equals(kind) || "base".equals(kind)) {
            view = new BillView();
        } else {
            view = new FormView();
        }
        view.init(p, meta);
        return view;
    }

    static Object newInstance(String className) {
        try {
            return Class.forName(className).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }

    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    // ---------------------------------------------------------------- pages

    static synchronized String newPageId() {
        return "page" + (++pageSeq);
    }

    static synchronized void register(IFormView view) {
        PAGES.put(view.getPageId(), view);
    }

    static synchronized void unregister(IFormView view) {
        PAGES.remove(view.getPageId());
    }

    /** The open view of a page id, or null. */
    public static synchronized IFormView getView(String pageId) {
        return pageId == null ? null : PAGES.get(pageId);
    }

    /** The host's main window (the old portal page): every view's main view, parent of forms opened without one. */
    public static synchronized FormView desktop() {
        if (desktop == null) {
            FormShowParameter p = new FormShowParameter();
            p.setFormId(PortalMainFormServiceHelper.getOldPortalForm());
            p.setPageId("desktop");
            desktop = new FormView();
            desktop.init(p, FormMeta.get(null));
            register(desktop);
        }
        return desktop;
    }

    // ---------------------------------------------------------------- what a user does

    /** The user enters a value (header field, or entry field of the current row). */
    public static void setValue(IFormView view, String key, Object value) {
        view.getModel().setValue(key, value);
    }

    /** The user enters a value into an entry row. */
    public static void setValue(IFormView view, String key, Object value, int row) {
        view.getModel().setValue(key, value, row);
    }

    public static void click(IFormView view, String controlKey) {
        ((FormView) view).click(controlKey);
    }

    public static void itemClick(IFormView view, String itemKey) {
        ((FormView) view).itemClick(itemKey, null);
    }

    public static OperationResult invokeOperation(IFormView view, String operateKey) {
        return view.invokeOperation(operateKey);
    }

    public static OperationResult invokeOperation(IFormView view, String operateKey, OperateOption option) {
        return view.invokeOperation(operateKey, option);
    }

    /** The user answers the open confirm with that callback id. */
    public static void confirm(IFormView view, String callBackId, MessageBoxResult result) {
        ((FormView) view).confirm(callBackId, result);
    }

    /** A child form returns data and closes: the parent's plugin gets closedCallBack. */
    public static void returnDataAndClose(IFormView child, Object data) {
        child.returnDataToParent(data);
        child.close();
    }

    public static void close(IFormView view) {
        view.close();
    }

    /** The user selects rows of an entry grid. */
    public static void selectRows(IFormView view, String gridKey, int... rows) {
        AbstractGrid grid = view.getControl(gridKey);
        grid.selectRows(rows);
        if (rows.length > 0 && view.getModel() != null) {
            view.getModel().setEntryCurrentRowIndex(gridKey, rows[0]);
        }
    }

    /** The user clicks a row (cell fieldKey, may be null) of an entry grid. */
    public static void entryRowClick(IFormView view, String gridKey, int row, String fieldKey) {
        AbstractGrid grid = view.getControl(gridKey);
        if (view.getModel() != null) {
            view.getModel().setEntryCurrentRowIndex(gridKey, row);
        }
        grid.entryRowClick(row, fieldKey);
    }

    /** The user searches in a search box. */
    public static void search(IFormView view, String searchKey, String text) {
        Search search = view.getControl(searchKey);
        search.search(text);
    }

    /**
     * The user opens the F7 list of a base data field: beforeF7Select to its listeners, then the list is shown;
     * the rows it returns fill the field.
     */
    public static IFormView f7(final IFormView view, final String fieldKey, final int row) {
        BasedataEdit edit = view.getControl(fieldKey);
        IDataEntityProperty prop = edit.getProperty();
        final boolean multi = prop instanceof MulBasedataProp;
        String ref = multi ? ((MulBasedataProp) prop).getBaseEntityId() : ((BasedataProp) prop).getBaseEntityId();
        ListShowParameter p = CoreShowFormHelper.createShowListForm(ref, multi);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, prop, row, p);
        edit.fireBeforeF7Select(e);
        p.setCloseCallBack(new CloseCallBack(new CloseHandler() {
            @Override
            public void closed(ClosedCallBackEvent ce) {
                if (!(ce.getReturnData() instanceof ListSelectedRowCollection)) {
                    return;
                }
                ListSelectedRowCollection rows = (ListSelectedRowCollection) ce.getReturnData();
                Object value = multi ? rows.getPrimaryKeyValues() : (rows.isEmpty() ? null : rows.get(0).getPrimaryKeyValue());
                view.getModel().setValue(fieldKey, value, row);
            }
        }, "f7_" + fieldKey));
        view.showForm(p);
        return ((FormView) view).getShownView(p.getFormId());
    }

    static void closedCallBack(FormView child, CloseCallBack cb, Object returnData) {
        ClosedCallBackEvent e = new ClosedCallBackEvent(child, cb.getActionId(), returnData);
        Object target = cb.getPlugin();
        if (target instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) target).closedCallBack(e);
        } else if (target instanceof CloseHandler) {
            ((CloseHandler) target).closed(e);
        } else {
            IFormView parent = child.getParentView();
            if (parent instanceof FormView) {
                for (AbstractFormPlugin p : ((FormView) parent).getPlugins()) {
                    if (target == null || p.getClass().getName().equals(target)) {
                        p.closedCallBack(e);
                    }
                }
            }
        }
    }

    /** What the view shows, as text. */
    public static String print(IFormView view) {
        return ((FormView) view).print();
    }
}
