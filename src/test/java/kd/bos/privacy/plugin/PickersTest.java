/*
 * Drives the tree field pickers, the by-data field list, the blacklist field selector and the data
 * label form against the entity tst_pick_customer of app tstpickapp, plus tst_pick_memo of a
 * second app. appAndStrategy runs once for the class: it registers the cloud and both apps in
 * metadata and adds a blacklist for the customer entity. Each test then opens a picker through
 * FormHost, filters, searches and pages it with ListHost, and reads back the return data and
 * notifications. Label, template and scheme rows are inserted by each test under fresh ids.
 */
package kd.bos.privacy.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.list.F7SelectedList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListHost;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Field pickers and data labels on the business entity tst_pick_customer of app tstpickapp. */
class PickersTest {
    /**
     * The app's id, number and tree node key are all this one string.
     */
    private static final String APP = "tstpickapp";
    private static final String CLOUD = "tstpickcloud";
    private static final String ENTITY = "tst_pick_customer";
    /** An entity of a second app whose field memo has no column. */
    private static final String APP2 = "tstpickapp2";
    private static final String MEMO = "tst_pick_memo";
    /**
     * Blacklist, scheme and template tables are on this route, while app and cloud rows go to the
     * meta route.
     */
    private static final DBRoute SYS = DBRoute.of("sys");

    @BeforeAll
    static void appAndStrategy() {
        // MERGE by fid lets the setup run again against the same database without duplicate keys.
        DB.execute(DBRoute.meta, "MERGE INTO t_meta_bizcloud (fid,fnumber,fname) KEY(fid) VALUES(?,?,?)", new Object[]{CLOUD, CLOUD, "拣选云"});
        // Both apps share the cloud and the db route tstroute, which the pickers later return as
        // approute.
        DB.execute(DBRoute.meta, "MERGE INTO t_meta_bizapp (fid,fnumber,fname,ftype,fbizcloudid,fdbroute) KEY(fid) VALUES(?,?,?,?,?,?)",
                new Object[]{APP, APP, "拣选应用", "0", CLOUD, "tstroute"});
        DB.execute(DBRoute.meta, "MERGE INTO t_meta_bizapp (fid,fnumber,fname,ftype,fbizcloudid,fdbroute) KEY(fid) VALUES(?,?,?,?,?,?)",
                new Object[]{APP2, APP2, "备注应用", "0", CLOUD, "tstroute"});
        // contact may be neither masked nor encrypted; a single ",nodes," keeps name
        long id = DB.genLongId("t_privacy_blackfield");
        // Barred fields are stored per entity: a header row keyed by entity number, plus info rows
        // that pair a field ident with a comma-wrapped strategy list.
        DB.execute(SYS, "insert into t_privacy_blackfield (fid,fentity_id) values(?,?)", new Object[]{id, ENTITY});
        String info = "insert into t_privacy_blackfieldinfo (fentryid,fid,ffield_iden,ffield_strategy) values(?,?,?,?)";
        DB.execute(SYS, info, new Object[]{DB.genLongId("t_privacy_blackfieldinfo"), id, "contact", ",noenc,nodes,"});
        DB.execute(SYS, info, new Object[]{DB.genLongId("t_privacy_blackfieldinfo"), id, "name", ",nodes,"});
    }

    private static FormView open(FormShowParameter p) {
        return (FormView) FormHost.open(p);
    }

    private static FormView treeList(String billFormId) {
        // Opens the tree list picker for a field-select form as a multi-select lookup, which is
        // how the label form shows it.
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(billFormId);
        p.setFormId("privacy_treelistf7");
        p.setLookUp(true);
        p.setMultiSelect(true);
        return open(p);
    }

    private static ITreeModel tree(IFormView view) {
        return ((TreeListView) view).getTreeModel();
    }

    private static List<Map<String, List<Object>>> filter(String field, String value) {
        // Builds the fast filter payload: one map whose FieldName and Value lists each hold a
        // single entry.
        Map<String, List<Object>> f = new HashMap<>();
        f.put("FieldName", Collections.<Object>singletonList(field));
        f.put("Value", Collections.<Object>singletonList(value));
        return Collections.singletonList(f);
    }

    private static List<String> pks(IFormView view) {
        List<String> result = new ArrayList<>();
        for (DynamicObject row : ((ListView) view).getPageData()) {
            // Page keys are the entity number and field ident joined by $, for example
            // tst_pick_customer$phone.
            result.add(String.valueOf(row.getPkValue()));
        }
        return result;
    }

    private static String lastNote(IFormView view) {
        List<FormView.Notification> n = ((FormView) view).getNotifications();
        // Returns the latest notification as text, such as "error: …", or null when there is none.
        return n.isEmpty() ? null : n.get(n.size() - 1).toString();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> returnedRow(IFormView view, int i) {
        // A closed list picker's return data is a list of maps, one for each chosen row.
        return ((List<Map<String, Object>>) ((FormView) view).getReturnData()).get(i);
    }

    @Test
    void labelFieldSelectorTreeFieldsFilterSearchAndReturn() {
        FormView view = treeList("privacy_label_fieldselect");
        TreeNode root = tree(view).getRoot();
        TreeNode app = root.getTreeNode(APP);
        // An app node hangs under its cloud and loads its forms only when refreshed, so until then
        // it has no children.
        assertEquals(CLOUD, app.getParentid());
        assertTrue(app.getChildren().isEmpty());
        List<TreeNode> forms = ListHost.refreshTreeNode(view, APP);
        assertEquals("拣选客户", forms.get(0).getText());
        assertEquals(ENTITY, forms.get(0).getId());

        ListHost.clickTreeNode(view, APP, ENTITY);
        // boolean vip is an unsupported type, contact is barred by its strategy
        assertEquals(Arrays.asList(ENTITY + "$name", ENTITY + "$phone", ENTITY + "$salesman"), sorted(pks(view)));
        // Starting at row 2 with page size 1 shows the third of three rows, which the page reports
        // as Rows 3-3 of 3.
        ListHost.fetchPage(view, 2, 1);
        assertEquals(1, pks(view).size());
        assertTrue(view.print().contains("Rows 3-3 of 3"));
        // Confirming with nothing selected keeps the picker open and shows an error.
        FormHost.click(view, "btnok");
        assertEquals("error: 请选择字段!", lastNote(view));
        assertFalse(view.isClosed());

        // The fast filter on ffield_name matches the column fphone, so only phone remains.
        ListHost.fastFilterSearch(view, filter("ffield_name", "phone"));
        assertEquals(Collections.singletonList(ENTITY + "$phone"), pks(view));
        ListHost.search(view, "searchap", "无此表单");
        assertEquals("tip: 已完成搜索，没有找到搜索项。", lastNote(view));

        ListHost.selectRows(view, ENTITY + "$phone");
        FormHost.click(view, "btnok");
        assertTrue(view.isClosed());
        // The returned row carries the app's route, the entity's table and the column, the cloud
        // name, and a display name of the form description(entity name).
        Map<String, Object> row = returnedRow(view, 0);
        assertEquals("tstroute", row.get("approute"));
        assertEquals("t_tst_pick_customer", row.get("ftable_name"));
        assertEquals("fphone", row.get("ffield_name"));
        assertEquals("拣选云", String.valueOf(row.get("fcloud_name")));
        assertEquals("手机号(拣选客户)", row.get("name"));

        // a search finds a form whose app was never expanded, loads it and shows its fields
        FormView other = treeList("privacy_label_fieldselect");
        ListHost.search(other, "searchap", "拣选客");
        assertEquals(ENTITY, tree(other).getCurrentNodeId());
        // The search also selects the entity node, so its three fields are listed without a prior
        // expand.
        assertEquals(3, pks(other).size());
    }

    private static List<String> sorted(List<String> list) {
        // Sorts in place and returns the same list, so the expected orders do not depend on page
        // order.
        Collections.sort(list);
        return list;
    }

    @Test
    void groupbyFieldSelectorTreeFromSchemeRecords() {
        long id = DB.genLongId("t_privacy_scheme_desen");
        // A scheme desensitization row whose names are left blank is enough to put its entity, app
        // and cloud into the group-by tree.
        DB.execute(SYS, "insert into t_privacy_scheme_desen (fentryid,fid,fseq,fdense_field_ident,fdense_entity_number,fdense_app_number,"
                + "fdense_cloud_number) values(?,?,?,?,?,?,?)", new Object[]{id, id, 1, "phone", ENTITY, APP, CLOUD});
        FormView view = treeList("add_groupby_field");
        TreeNode entity = tree(view).getRoot().getTreeNode(ENTITY);
        // blank names come from the entity, app and cloud metadata
        assertEquals("拣选客户", entity.getText());
        assertEquals("拣选应用", tree(view).getRoot().getTreeNode(APP).getText());

        ListHost.search(view, "searchap", "拣选客");
        assertEquals(Collections.singletonList(ENTITY + "$salesman"), pks(view));
        ListHost.fastFilterSearch(view, filter("fdense_field_ident", "nomatch"));
        assertTrue(pks(view).isEmpty());
        ListHost.search(view, "searchap", "无此实体");
        assertEquals("tip: 已完成搜索，没有找到搜索项。", lastNote(view));

        // The partial ident sales matches salesman, which is then chosen and returned.
        ListHost.fastFilterSearch(view, filter("fdense_field_ident", "sales"));
        ListHost.selectRows(view, ENTITY + "$salesman");
        FormHost.click(view, "btnok");
        Map<String, Object> row = returnedRow(view, 0);
        assertEquals("1111", row.get("fdense_field_type"));
        assertEquals("业务员", String.valueOf(row.get("fdense_field_desc")));
        // The display name here is built from the field ident, salesman, rather than from its
        // description.
        assertEquals("salesman(拣选客户)", row.get("name"));
    }

    private static FormView entityFieldList(String appId) {
        // Passes the custom param list shaped as PrivacyCloudSelectPlugin builds it: one map per
        // app, holding only its id.
        FormShowParameter p = new FormShowParameter();
        p.setFormId("privacy_label_entityfield");
        Map<String, Object> app = new HashMap<>();
        app.put("id", appId);
        p.setCustomParam("list", Collections.singletonList(app));
        return open(p);
    }

    @Test
    void entityFieldListSearchesChosenAppsAndReturnsRows() {
        FormView view = entityFieldList(APP);
        // With no filter, the list starts empty and shows a tip that the default query returns
        // nothing.
        assertTrue(pks(view).isEmpty());
        assertTrue(lastNote(view).startsWith("tip: 默认查询数据为空"));

        ListHost.fastFilterSearch(view, filter("ftable_name", "nomatch"));
        assertTrue(pks(view).isEmpty());
        // The substring f matches the columns of all three fields.
        ListHost.fastFilterSearch(view, filter("ffield_name", "f"));
        assertEquals(Arrays.asList(ENTITY + "$name", ENTITY + "$phone", ENTITY + "$salesman"), sorted(pks(view)));
        // one row a page: each page lists its own row of the three
        List<String> paged = new ArrayList<>();
        for (int start = 0; start < 3; start++) {
            ListHost.fetchPage(view, start, 1);
            paged.addAll(pks(view));
        }
        assertEquals(Arrays.asList(ENTITY + "$name", ENTITY + "$phone", ENTITY + "$salesman"), sorted(paged));
        assertTrue(view.print().contains("Rows 3-3 of 3"));
        // Confirming with no row chosen shows an error, and this list's message ends in a full
        // stop, unlike the tree picker's.
        FormHost.click(view, "btnok");
        assertEquals("error: 请选择字段。", lastNote(view));

        ListHost.fastFilterSearch(view, filter("ffield_name", "fphone"));
        // Clicking a row selects it, and the selected row is named description(entity name).
        ListHost.clickRow(view, 0);
        assertEquals("手机号(拣选客户)", ((ListView) view).getSelectedRows().get(0).getName());
        FormHost.click(view, "btnok");
        assertTrue(view.isClosed());
        assertEquals("tstroute", returnedRow(view, 0).get("approute"));
        assertEquals(CLOUD, returnedRow(view, 0).get("fcloud_number"));
    }

    @Test
    void fieldSearchesPassOverAFieldWithoutColumn() {
        // memo has no column, so its field name is empty; remark is still found
        FormView view = entityFieldList(APP2);
        ListHost.fastFilterSearch(view, filter("ffield_name", "remark"));
        assertEquals(Collections.singletonList(MEMO + "$remark"), pks(view));
        // The tree picker lists the same entity's fields without failing on memo.
        FormView picker = treeList("privacy_label_fieldselect");
        ListHost.refreshTreeNode(picker, APP2);
        ListHost.clickTreeNode(picker, APP2, MEMO);
        ListHost.fastFilterSearch(picker, filter("ffield_name", "remark"));
        assertEquals(Collections.singletonList(MEMO + "$remark"), pks(picker));
    }

    @Test
    void blackListSelectorListsFreeFieldsSearchesAndReturns() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("privacy_blacklist_fieldselect");
        p.setCustomParam("entityNumber", ENTITY);
        // selectedFields is a JSON array of the idents already chosen; name is among them, so it
        // is not offered again.
        p.setCustomParam("selectedFields", "[\"name\"]");
        FormView view = open(p);
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        List<String> idents = new ArrayList<>();
        for (DynamicObject row : rows) {
            idents.add(row.getString("field_iden"));
        }
        assertEquals(Arrays.asList("contact", "phone", "salesman"), sorted(idents));
        FormHost.click(view, "btnok");
        assertEquals("error: 请选择字段!", lastNote(view));

        FormHost.search(view, "searchap", "nomatch");
        assertEquals(0, view.getModel().getEntryEntity("entryentity").size());
        // An empty search brings back all three rows, and 手机 matches phone by its description.
        FormHost.search(view, "searchap", "");
        assertEquals(3, view.getModel().getEntryEntity("entryentity").size());
        FormHost.search(view, "searchap", "手机");
        assertEquals(1, view.getModel().getEntryEntity("entryentity").size());

        FormHost.selectRows(view, "entryentity", 0);
        // Selecting the row and then clicking it adds it to the selected list, shown by its
        // description.
        FormHost.entryRowClick(view, "entryentity", 0, null);
        F7SelectedList chosen = view.getControl("f7selectedlistap");
        assertEquals("手机号", chosen.getItems().get(0).getText());
        FormHost.click(view, "btnok");
        assertTrue(view.isClosed());
        // The return data is an entry collection of the chosen rows, each carrying field_iden and
        // entity_name.
        DynamicObject back = ((DynamicObjectCollection) view.getReturnData()).get(0);
        assertEquals("phone", back.getString("field_iden"));
        assertEquals(ENTITY, back.getString("entity_name"));
    }

    @Test
    void dataLabelAddsFieldsByPickerAndByDataSkippingDuplicates() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("privacy_data_tags");
        FormView label = open(p);
        FormHost.setValue(label, "fnumber", "L" + DB.genLongId("privacy_data_tags"));
        // btnaddfield opens the tree picker, and its return adds one field row carrying the app
        // route and field type 12.
        FormHost.itemClick(label, "btnaddfield");
        IFormView picker = label.getShownView("privacy_treelistf7");
        ListHost.refreshTreeNode(picker, APP);
        ListHost.clickTreeNode(picker, APP, ENTITY);
        ListHost.selectRows(picker, ENTITY + "$phone");
        FormHost.click(picker, "btnok");
        DynamicObjectCollection rows = label.getModel().getEntryEntity("ffeildsentry");
        assertEquals(1, rows.size());
        assertEquals("tstroute", rows.get(0).getString("approute"));
        assertEquals("12", rows.get(0).getString("ffield_type"));

        FormHost.itemClick(label, "btnaddfieldbydata");
        FormView cloud = (FormView) label.getShownView("privacy_cloud_select");
        // The by-data path opens the app choice form first, and it rejects an empty selection.
        FormHost.click(cloud, "btnok");
        assertEquals("error: 请选择应用。", lastNote(cloud));
        FormHost.selectRows(cloud, "entryentity", appRow(cloud));
        FormHost.click(cloud, "btnok");
        assertTrue(cloud.isClosed());
        IFormView fields = label.getShownView("privacy_label_entityfield");
        // The field list receives the chosen app as its list custom param, which prints as
        // [{id=tstpickapp}].
        assertEquals("[{id=" + APP + "}]", String.valueOf((Object) fields.getFormShowParameter().getCustomParam("list")));

        // back to the app choice and on again
        FormHost.click(fields, "btreturn");
        // btreturn opens a new app choice form rather than reviving the closed one.
        FormView again = (FormView) label.getShownView("privacy_cloud_select");
        assertTrue(again != cloud && !again.isClosed());
        FormHost.selectRows(again, "entryentity", appRow(again));
        FormHost.click(again, "btnok");
        fields = label.getShownView("privacy_label_entityfield");
        ListHost.fastFilterSearch(fields, filter("ffield_name", "f"));
        // phone is already on the label, so only name is added, and a tip names the field that was
        // skipped.
        ListHost.selectRows(fields, ENTITY + "$phone", ENTITY + "$name");
        FormHost.click(fields, "btnok");
        assertEquals("tip: [phone 手机号]已经被引用，已引用字段将不会被重复引用。", lastNote(label));
        assertEquals(2, rows.size());
        assertEquals("name", rows.get(1).getString("ffield_ident"));
        assertTrue(FormHost.invokeOperation(label, "save").isSuccess());
    }

    private static int appRow(FormView cloud) {
        // Returns the test app's row index among all listed apps, or -1; the form lists every
        // business app, so the index is not fixed.
        DynamicObjectCollection apps = cloud.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < apps.size(); i++) {
            if (APP.equals(apps.get(i).getString("appid"))) {
                return i;
            }
        }
        return -1;
    }

    @Test
    void dataLabelNamesAfterBindAndSaveAndDeleteEntryGuards() {
        long tpl = DB.genLongId("t_privacy_data_tags_temp");
        // A template tag that holds contact; a label bound to it through templateid treats contact
        // as a preset field.
        DB.execute(SYS, "insert into t_privacy_data_tags_temp (fid,fnumber,fname) values(?,?,?)", new Object[]{tpl, "T" + tpl, "模板"});
        DB.execute(SYS, "insert into t_privacy_data_field_temp (fentryid,fid,fseq,ffield_ident,fentity_number,fapp_number) values(?,?,?,?,?,?)",
                new Object[]{DB.genLongId("t_privacy_data_field_temp"), tpl, 1, "contact", ENTITY, APP});
        FormShowParameter p = new FormShowParameter();
        p.setFormId("privacy_data_tags");
        FormView label = open(p);
        FormHost.setValue(label, "fnumber", "L" + tpl);
        FormHost.setValue(label, "templateid", tpl);
        for (String field : new String[]{"salesman", "contact"}) {
            int row = label.getModel().createNewEntryRow("ffeildsentry");
            label.getModel().setValue("ffield_ident", field, row);
            label.getModel().setValue("ffield_desc", field + "名", row);
            label.getModel().setValue("fentity_number", ENTITY, row);
            label.getModel().setValue("fapp_number", APP, row);
            label.getModel().setValue("fcloud_number", CLOUD, row);
        }
        assertTrue(FormHost.invokeOperation(label, "save").isSuccess());
        Object labelId = label.getModel().getDataEntity().getPkValue();

        p = new FormShowParameter();
        p.setFormId("privacy_data_tags");
        p.setPkId(labelId);
        label = open(p);
        DynamicObject first = label.getModel().getEntryEntity("ffeildsentry").get(0);
        // On reopening, the app, cloud and entity names are resolved from metadata, and loading
        // them does not mark the model as changed.
        assertEquals("拣选应用|拣选云|拣选客户", first.getString("fapp_name") + "|" + first.getString("fcloud_name") + "|" + first.getString("fentity_name"));
        assertFalse(((kd.bos.mvc.form.FormDataModel) label.getModel()).isDataChanged());

        // a scheme encrypts the salesman row
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("t_privacy_scheme_config");
        scheme.set("fdatalabelid_id", labelId);
        DynamicObject encrypt = scheme.getDynamicObjectCollection("t_privacy_scheme_encrypt").addNew();
        // The scheme row points at the label field row's id, which locks that row against
        // deletion.
        encrypt.set("encryptlabelid", first.getPkValue());
        encrypt.set("fencrypt_algorithm", "AES");
        SaveServiceHelper.save(new DynamicObject[]{scheme});
        FormHost.selectRows(label, "ffeildsentry", 0);
        FormHost.itemClick(label, "deleteentry");
        assertEquals("error: 字段已经在隐私方案启用脱敏或者加密，不允许删除。", lastNote(label));
        // Row 1 is contact, which the bound template holds, so it cannot be deleted either, and
        // both rows remain.
        FormHost.selectRows(label, "ffeildsentry", 1);
        FormHost.itemClick(label, "deleteentry");
        assertEquals("error: 字段【contact名】为模板预置字段，不可删除。", lastNote(label));
        assertEquals(2, label.getModel().getEntryEntity("ffeildsentry").size());

        // another label may not hold salesman again
        p = new FormShowParameter();
        p.setFormId("privacy_data_tags");
        FormView other = open(p);
        FormHost.setValue(other, "fnumber", "M" + tpl);
        int row = other.getModel().createNewEntryRow("ffeildsentry");
        other.getModel().setValue("ffield_ident", "salesman", row);
        other.getModel().setValue("fentity_number", ENTITY, row);
        FormHost.invokeOperation(other, "save");
        // The save fails with an error naming the label that already holds the field, and no label
        // numbered M… is stored.
        assertEquals("error: [salesman 业务员]已经被标签L" + tpl + "引用，不能重复引用，请删除重复引用字段。", lastNote(other));
        assertFalse(QueryServiceHelper.exists("privacy_data_tags", new QFilter[]{new QFilter("fnumber", "=", "M" + tpl)}));
    }
}
