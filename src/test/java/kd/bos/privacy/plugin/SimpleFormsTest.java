/*
 * Drives the simple privacy forms through FormHost against a live database and checks what their
 * plugins do on load, on clicks and on save. Each test first writes the rows it needs with plain
 * SQL on one route, using ids from one sequence so reruns never collide, then opens the form by id
 * and optional pk. Dialogs are followed through the parent view's shown forms and views, and
 * results are read back from the model, the notifications, the operation log, the database or the
 * cache counters. Nested classes group the tests of one form, and the top-level tests cover the
 * global control page and the group-by field picker.
 */
package kd.bos.privacy.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.privacy.PrivacyDataCenterManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListHost;
import kd.bos.privacy.DesensitizeStrategyFactory;
import kd.bos.privacy.service.PrivacyEncryptService;

/** The simple privacy forms run through the form host. */
class SimpleFormsTest {
    /**
     * Every direct insert, update and query here uses the basedata route, so the forms under test
     * only see these rows if they read that same route.
     */
    private static final DBRoute R = DBRoute.basedata;

    /**
     * The pk may be null, as many tests pass it when they want no particular saved record; the
     * cast holds only while FormHost.open returns its FormView implementation for these forms.
     */
    static FormView open(String formId, Object pk) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setPkId(pk);
        return (FormView) FormHost.open(p);
    }

    /**
     * Each call draws a new long from the "simpleforms" sequence, so row ids, entity numbers and
     * rule numbers built from it stay unique across tests and reruns.
     */
    static long id() {
        return DB.genLongId("simpleforms");
    }

    /**
     * Joins all notifications into one string, so a test can search it with contains and print it
     * as the failure message.
     */
    static String tips(FormView v) {
        return v.getNotifications().toString();
    }

    @Nested
    class TaskProcess {
        /**
         * Status '3' and type '1' are fixed; only the entity number varies, and the returned id is
         * the pk used to open the task form.
         */
        long task(String entityNumber) {
            long id = id();
            DB.execute(R, "insert into t_privacy_task(fid,fentity_number,ftask_type,ftask_status) values(?,?,'1','3')", new Object[]{id, entityNumber});
            return id;
        }

        @Test
        void detailShowsEntityNameAndStaysUnchanged() {
            String number = "ent" + id();
            // Maps the unique entity number to a display name, which the task form is expected to
            // copy into its entityname field on load.
            DB.execute(R, "insert into t_meta_entityinfo(fid,fnumber,fname) values(?,?,?)", new Object[]{number, number, "客户"});
            FormView v = open("t_privacy_task", task(number));
            assertEquals("客户", v.getModel().getValue("entityname"));
            // Filling entityname on load must not leave the model marked as changed.
            assertFalse(v.getModel().isDataChanged());
        }

        @Test
        void unknownEntityLeavesNameEmpty() {
            // No t_meta_entityinfo row exists for this number, so the lookup finds nothing and the
            // field stays null rather than an empty string.
            FormView v = open("t_privacy_task", task("missing" + id()));
            assertNull(v.getModel().getValue("entityname"));
        }
    }

    @Nested
    class FileSecurityParam {
        /**
         * A tenant-scoped system property read by the page; tests set it only through openWith so
         * the cleanup below always covers it.
         */
        final String key = "tenant1_privacycenter.enable";

        /**
         * Without this, a value set by one test would still decide the checkbox and panel state in
         * the next one.
         */
        @AfterEach
        void clear() {
            System.clearProperty(key);
        }

        /**
         * A null value leaves the property unset, so the page has to fall back to the saved record
         * named by pk.
         */
        FormView openWith(String value, Object pk) {
            if (value != null) {
                System.setProperty(key, value);
            }
            return open("privacy_filesecurityparam", pk);
        }

        @Test
        void propertyDrivesCheckboxAndLocksPanel() {
            // "true" ticks the checkbox and disables the parameter panel.
            FormView on = openWith("true", null);
            assertEquals(Boolean.TRUE, on.getModel().getValue("openprivacycenter"));
            assertFalse(on.isEnable("privacysecparamflex"));
            // Any other present value, here "false" and "yes", unticks the checkbox but still
            // locks the panel, so the property being set at all is what locks it; the value is
            // passed as the assertion message to show which one failed.
            for (String other : new String[]{"false", "yes"}) {
                FormView v = openWith(other, null);
                assertEquals(Boolean.FALSE, v.getModel().getValue("openprivacycenter"), other);
                assertFalse(v.isEnable("privacysecparamflex"), other);
            }
        }

        @Test
        void withoutPropertyTheSavedCheckboxDecides() {
            // With no property and no saved record the panel stays editable.
            assertTrue(openWith(null, null).isEnable("privacysecparamflex"));
            long pk = id();
            // A saved record with fopenprivacycenter '1' locks the panel once it is opened by that
            // pk, even with no property set.
            DB.execute(R, "insert into t_privacy_filesecurityparam(fid,fopenprivacycenter) values(?,'1')", new Object[]{pk});
            assertFalse(openWith(null, pk).isEnable("privacysecparamflex"));
        }

        @Test
        void donothingClearsEncryptionKeyCache() {
            long scheme = id();
            DB.execute(R, "insert into t_perm_encryptionscheme(fid,fnumber,flength,fenable) values(?,?,128,'1')", new Object[]{scheme, "K1"});
            PrivacyEncryptService service = new PrivacyEncryptService();
            // Encrypts a sample phone number under the new scheme and keeps only the cipher text
            // for the later decrypts.
            String cipher = service.encryptData(scheme, "13800000000").getString("data");
            // Renaming the scheme after encrypting does not change the decrypt result, so the
            // service must be keeping the key it built for this scheme id.
            DB.execute(R, "update t_perm_encryptionscheme set fnumber='K2' where fid=?", new Object[]{scheme});
            assertEquals("13800000000", service.decryptData(scheme, cipher).getString("data"));
            FormView v = openWith(null, null);
            // The page's donothing operation clears that key cache, so the next decrypt rebuilds
            // the key from the renamed scheme and no longer gives back the plain text.
            FormHost.invokeOperation(v, "donothing");
            assertNotEquals("13800000000", service.decryptData(scheme, cipher).getString("data"));
        }
    }

    /**
     * Calls equals on a, so a must not be null; the message shows the value that should have
     * differed.
     */
    static void assertNotEquals(Object a, Object b) {
        assertFalse(a.equals(b), "unexpected " + b);
    }

    @Test
    void globalControlEditsTemplateAndSaveClearsPrivacyCache() {
        FormView v = open("privacy_global_control", null);
        // A pk of 0 means no global control record existed, so only then does the cleanup at the
        // end delete the row this test saves.
        boolean created = Long.valueOf(0).equals(v.getModel().getDataEntity().getPkValue());
        assertEquals("全局控制_编辑", v.getFormShowParameter().getCaption());
        Object before = v.getModel().getValue("template");
        // Clicking the template field opens privacy_decrypt_message and passes the owning entity
        // number and the current value as custom parameters.
        FormHost.click(v, "template");
        FormShowParameter shown = v.getShownForm("privacy_decrypt_message");
        assertEquals("privacy_global_control", shown.getCustomParam("entityNumber"));
        assertEquals(before, shown.getCustomParam("value"));
        IFormView message = v.getShownView("privacy_decrypt_message");
        assertEquals(before, message.getModel().getValue("template"));
        String text = "请联系管理员" + id();
        // Typing into the dialog and confirming with btnok writes the text back into the parent's
        // template field.
        FormHost.setValue(message, "template", text);
        FormHost.click(message, "btnok");
        assertEquals(text, v.getModel().getValue("template"));
        // Opening the dialog again and closing it without btnok must leave the value that was set
        // before.
        FormHost.click(v, "template");
        FormHost.close(v.getShownView("privacy_decrypt_message"));
        assertEquals(text, v.getModel().getValue("template"));

        // The counter is read just before save, so the check proves that one save clears the
        // privacy data cache exactly once.
        int clears = PrivacyDataCenterManager.getClearCount();
        assertTrue(FormHost.invokeOperation(v, "save").isSuccess());
        assertEquals(clears + 1, PrivacyDataCenterManager.getClearCount());
        // Reopening with no pk loads the same record, so the form keeps a single global control
        // row.
        FormView again = open("privacy_global_control", null);
        assertEquals(v.getModel().getDataEntity().getPkValue(), again.getModel().getDataEntity().getPkValue());
        assertEquals(text, again.getModel().getValue("template"));
        if (created) {
            DB.execute(R, "delete from t_privacy_global_control where fid=?", new Object[]{again.getModel().getDataEntity().getPkValue()});
        }
    }

    @Nested
    class DesenRules {
        /**
         * Builds an unsaved rule with a unique number R plus id; a null replacement is allowed
         * here so the validation path can be tested.
         */
        FormView newRule(String match, String replacement) {
            FormView v = open("privacy_desen_rules", null);
            FormHost.setValue(v, "number", "R" + id());
            FormHost.setValue(v, "name", "手机号规则");
            FormHost.setValue(v, "matchrules", match);
            FormHost.setValue(v, "replacement", replacement);
            return v;
        }

        @Test
        void saveStampsDeveloperAndReloadsStrategies() {
            // The pattern keeps the first three digits and masks the next four, so "13800000000"
            // would become "138****0000".
            FormView v = newRule("(\\d{3})\\d{4}", "$1****");
            int reloads = DesensitizeStrategyFactory.getReloadCount();
            // Saving from the toolbar must reload the desensitize strategies exactly once, as the
            // counter shows.
            FormHost.itemClick(v, "bar_save");
            assertEquals(reloads + 1, DesensitizeStrategyFactory.getReloadCount());
            Object pk = v.getModel().getDataEntity().getPkValue();
            // The saved row is stamped with "localdev" in fisv, the same developer value the
            // preset test below relies on.
            assertEquals("localdev", DB.query(R, "select fisv from t_privacy_desen_rules where fid=?", new Object[]{pk},
                    rs -> rs.next() ? rs.getString(1) : null));
            assertEquals("手机号规则", open("privacy_desen_rules", pk).getModel().getValue("name").toString());
        }

        @Test
        void simulatedOpensTestFormAndCancels() {
            FormView v = newRule("\\d", "*");
            // The simulate button opens priavcy_simulated_operate and passes the match rule, the
            // replacement and the rule's pk as "strategy".
            FormHost.itemClick(v, "bar_simulated");
            FormShowParameter shown = v.getShownForm("priavcy_simulated_operate");
            assertEquals("\\d", shown.getCustomParam("matchrules"));
            assertEquals("*", shown.getCustomParam("replacement"));
            assertEquals(v.getModel().getDataEntity().getPkValue(), shown.getCustomParam("strategy"));
            // The simulated operation ends up recorded as cancelled even though the test form is
            // shown.
            assertEquals(Collections.singletonList("simulated: cancelled"), v.getOperations());
        }

        @Test
        void simulatedWithEmptyRuleOnlyTips() {
            // A null replacement makes the button show only a tip: no form opens and the operation
            // is still logged as cancelled.
            FormView v = newRule("\\d", null);
            FormHost.itemClick(v, "bar_simulated");
            assertTrue(v.getShownForms().isEmpty());
            assertTrue(tips(v).contains("匹配规则与替换规则字段内容不能为空"), tips(v));
            assertEquals(Collections.singletonList("simulated: cancelled"), v.getOperations());
        }

        @Test
        void presetRuleOfOtherDeveloperOpensReadOnly() {
            // Pk 1 must be a preset rule of a developer other than localdev; it opens in view
            // status both as a bill and in its show parameters, with a notice.
            FormView preset = open("privacy_desen_rules", 1L);
            assertEquals("NO", preset.getModel().getValue("number"));
            assertEquals(BillOperationStatus.VIEW, ((IBillView) preset).getBillStatus());
            assertEquals(OperationStatus.VIEW, preset.getFormShowParameter().getStatus());
            assertTrue(tips(preset).contains("非当前开发商预置数据"), tips(preset));

            long own = id();
            // A preset rule stamped localdev opens in edit status with no notice, so only presets
            // of other developers are locked.
            DB.execute(R, "insert into t_privacy_desen_rules(fid,fnumber,fpreset,fisv) values(?,?,'1','localdev')", new Object[]{own, "P" + own});
            FormView mine = open("privacy_desen_rules", own);
            assertEquals(BillOperationStatus.EDIT, ((IBillView) mine).getBillStatus());
            assertTrue(mine.getNotifications().isEmpty());
        }

        @Test
        void quickConfigCopiesBackRules() {
            FormView v = newRule("a", "b");
            // Closing the quick-config dialog without btnok leaves the rule fields untouched.
            FormHost.click(v, "configuration");
            FormHost.close(v.getShownView("privacy_quick_config"));
            assertEquals("a", v.getModel().getValue("matchrules"));
            FormHost.click(v, "configuration");
            IFormView quick = v.getShownView("privacy_quick_config");
            // This rule keeps the first character and masks the rest, e.g. "abc" becomes "a**".
            FormHost.setValue(quick, "matchrules", "^(.).*$");
            FormHost.setValue(quick, "replacement", "$1**");
            FormHost.click(quick, "btnok");
            assertEquals("^(.).*$", v.getModel().getValue("matchrules"));
            assertEquals("$1**", v.getModel().getValue("replacement"));
        }
    }

    /**
     * Builds one row as the tree-list picker returns it; the group-by form dedups on entity and
     * ident, as the tip below shows with pairs like "[e1 f1]".
     */
    static Map<String, Object> field(String entity, String ident) {
        Map<String, Object> m = new HashMap<>();
        m.put("fdense_entity_number", entity);
        m.put("fdense_field_ident", ident);
        m.put("fdense_field_desc", ident + "名");
        m.put("fdense_cloud_name", "云");
        return m;
    }

    @Test
    void groupbyAddsPickedFieldsSkippingDuplicates() {
        FormView v = open("privacy_groupby", null);
        // The add button opens privacy_treelistf7 as a multi-select lookup of add_groupby_field.
        FormHost.itemClick(v, "btnaddfield");
        ListShowParameter shown = (ListShowParameter) v.getShownForm("privacy_treelistf7");
        assertEquals("add_groupby_field", shown.getBillFormId());
        assertTrue(shown.isMultiSelect() && shown.isLookUp());
        IFormView picker = v.getShownView("privacy_treelistf7");
        // Two picked rows become two entry rows in pick order, so index 1 holds the f2 row with
        // its description and cloud name.
        FormHost.returnDataAndClose(picker, new ArrayList<>(Arrays.asList(field("e1", "f1"), field("e2", "f2"))));
        assertEquals(2, v.getModel().getEntryRowCount("ffeildsentry"));
        assertEquals("f2名", v.getModel().getValue("ffield_desc", 1));
        assertEquals("云", v.getModel().getValue("fcloud_name", 1));

        FormHost.itemClick(v, "btnaddfield");
        // e1/f1 and e2/f2 already exist, so only e3/f3 is appended at index 2 and one tip lists
        // the skipped pairs joined by "/" in pick order.
        List<Map<String, Object>> again = Arrays.asList(field("e1", "f1"), field("e3", "f3"), field("e2", "f2"));
        FormHost.returnDataAndClose(v.getShownView("privacy_treelistf7"), again);
        assertEquals(3, v.getModel().getEntryRowCount("ffeildsentry"));
        assertEquals("e3", v.getModel().getValue("fentity_number", 2));
        assertEquals("tip: [e1 f1]/[e2 f2]已经被引用，已引用字段将不会被重复引用。", v.getNotifications().get(0).toString());

        FormHost.itemClick(v, "btnaddfield");
        // Closing the picker without returning data adds no rows.
        FormHost.close(v.getShownView("privacy_treelistf7"));
        assertEquals(3, v.getModel().getEntryRowCount("ffeildsentry"));
    }

    @Nested
    class SchemeGroup {
        /**
         * The combo value the tests pair with the bos_org list.
         */
        static final String ORG = "2153732416147460096";

        /**
         * Inserts a basedata row with number O plus id and the given name, and returns its id for
         * selection in the list.
         */
        long row(String table, String name) {
            long id = id();
            DB.execute(R, "insert into " + table + "(fid,fnumber,fname) values(?,?,?)", new Object[]{id, "O" + id, name});
            return id;
        }

        /**
         * Opens a new config, picks the combo value and clicks the text field; the list that opens
         * must be the entity tied to that combo. The ids are boxed into an Object array because
         * selectRows takes objects, then the selection is returned to the parent.
         */
        FormView pick(String combo, String entity, long... ids) {
            FormView v = open("privacy_schemegrpconf", null);
            FormHost.setValue(v, "number", "G" + id());
            FormHost.setValue(v, "combofield", combo);
            FormHost.click(v, "textfield");
            IFormView list = v.getShownView("bos_listf7");
            assertEquals(entity, ((ListShowParameter) list.getFormShowParameter()).getBillFormId());
            Object[] pks = new Object[ids.length];
            for (int i = 0; i < ids.length; i++) {
                pks[i] = ids[i];
            }
            ListHost.selectRows(list, pks);
            ListHost.returnSelectedRows(list);
            return v;
        }

        /**
         * Each row gives the combo value, the entity list it must open and the table its rows are
         * inserted into.
         */
        @ParameterizedTest
        @CsvSource({"2153732416147460096,bos_org,t_org_org", "2153731985300164608,bd_country,t_bd_country",
                "2153732623027310592,bos_adminorg,t_org_adminorg"})
        void saveWritesChoiceAndReopenRestoresIt(String combo, String entity, String table) {
            long a = row(table, "总部"), b = row(table, "分部");
            FormView v = pick(combo, entity, a, b);
            // Each chosen name is followed by a full-width semicolon, so "总部" and "分部" give
            // "总部；分部；".
            assertEquals("总部；分部；", v.getModel().getValue("textfield"));
            int clears = PrivacyDataCenterManager.getClearCount();
            assertTrue(FormHost.invokeOperation(v, "save").isSuccess());
            assertEquals(clears + 1, PrivacyDataCenterManager.getClearCount());
            // The data field holds JSON with the combo value as fieldname and the chosen ids in
            // selection order as basedataids.
            JSONObject data = JSONObject.parseObject((String) v.getModel().getValue("data"));
            assertEquals(combo, data.getString("fieldname"));
            assertEquals(Arrays.asList(a, b), data.getJSONArray("basedataids").toJavaList(Long.class));

            // Reopening restores the combo and text from the saved data without marking the model
            // changed, and clicking the text field preselects the stored ids in order.
            FormView again = open("privacy_schemegrpconf", v.getModel().getDataEntity().getPkValue());
            assertEquals(combo, again.getModel().getValue("combofield"));
            assertEquals("总部；分部；", again.getModel().getValue("textfield"));
            assertFalse(again.getModel().isDataChanged());
            FormHost.click(again, "textfield");
            assertEquals(Arrays.asList(a, b), Arrays.asList(
                    ((ListShowParameter) again.getShownForm("bos_listf7")).getSelectedRows()));
        }

        @Test
        void changingFieldClearsChoiceAndEmptyChoiceCancelsSave() {
            FormView v = pick(ORG, "bos_org", row("t_org_org", "华东"));
            // Switching the combo value clears the earlier choice from textfield.
            FormHost.setValue(v, "combofield", "2153731985300164608");
            assertNull(v.getModel().getValue("textfield"));
            // With no choice the plugin cancels save, so invokeOperation returns null and the only
            // tip asks for the grouping basis.
            assertNull(FormHost.invokeOperation(v, "save"));
            assertEquals("[tip: 分组依据不能为空。]", tips(v));
            assertEquals(Collections.singletonList("save: cancelled"), v.getOperations());

            FormView empty = open("privacy_schemegrpconf", null);
            // With no combo value chosen, clicking the text field opens no list.
            FormHost.click(empty, "textfield");
            assertTrue(empty.getShownForms().isEmpty());
        }
    }
}
