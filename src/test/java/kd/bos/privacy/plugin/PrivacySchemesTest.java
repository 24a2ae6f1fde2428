package kd.bos.privacy.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListHost;

class PrivacySchemesTest {
    private static final DBRoute R = DBRoute.of("sys");

    private static long id() {
        return DB.genLongId("t_test_schemes");
    }

    private static void sql(String sql, Object... params) {
        DB.execute(R, sql, params);
    }

    private static long count(String sql, Object... params) {
        return DB.query(R, sql, params, rs -> rs.next() ? rs.getLong(1) : 0L);
    }

    /** A label whose fields are {ident, type, physical field, table, entity}. */
    static long label(String[]... fields) {
        long id = id();
        sql("insert into t_privacy_data_tags(fid,fnumber,fname) values(?,?,?)", id, "L" + id, "标签" + id);
        int seq = 0;
        for (String[] f : fields) {
            sql("insert into t_privacy_data_field(fentryid,fid,fseq,ffield_ident,ffield_desc,ffield_type,ffield_name,ftable_name,"
                    + "fentity_number,fentity_name,fapp_number,fapp_name,fcloud_number,fcloud_name,fapproute) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                    id(), id, ++seq, f[0], f[0] + "名", f[1], f[2], f[3], f[4], f[4] + "名", "app", "应用", "cloud", "云", "sys");
        }
        return id;
    }

    /** A label over a text field and a multilingual field of bos_user, stored in a table of its own. */
    static long userLabel() {
        String table = "t_sch_" + id();
        return label(new String[]{"number", "12", "fnumber", table, "bos_user"}, new String[]{"name", "1112", "fname", table, "bos_user"});
    }

    static FormView open(Object pk) {
        FormShowParameter p = new FormShowParameter();
        if (pk != null) {
            p = new BillShowParameter();
            p.setPkId(pk);
        }
        p.setFormId("t_privacy_scheme_config");
        return (FormView) FormHost.open(p);
    }

    /** A new scheme on the label, not yet saved. */
    static FormView scheme(long label) {
        FormView v = open(null);
        FormHost.setValue(v, "fdatalabelid", label);
        FormHost.setValue(v, "fscheme_code", "S" + label);
        FormHost.setValue(v, "fscheme_name", "方案" + label);
        return v;
    }

    static Object save(FormView v) {
        FormHost.invokeOperation(v, "savesplittask");
        return v.getModel().getDataEntity().getPkValue();
    }

    static String last(FormView v) {
        List<FormView.Notification> n = v.getNotifications();
        return n.isEmpty() ? null : n.get(n.size() - 1).toString();
    }

    static DynamicObjectCollection rows(FormView v, String entry) {
        return v.getModel().getEntryEntity(entry);
    }

    @Test
    void s1LabelFillsRowsSaveAndReload() {
        long label = userLabel();
        FormView v = scheme(label);
        assertEquals(2, rows(v, "t_privacy_scheme_encrypt").size());
        DynamicObject desen = rows(v, "t_privacy_scheme_desen").get(1);
        assertEquals("NO", desen.getString("fdesen_rule_basedata.number"));
        assertEquals("PLAINTEXT", desen.getString("desenstrategy"));
        Object pk = save(v);
        assertEquals("success: 保存成功。", last(v));
        assertEquals(1, count("select count(*) from t_privacy_scheme_config where fid=? and fgroupid=0", pk));
        // a field added to the label later joins the rows when the scheme is opened again
        sql("insert into t_privacy_data_field(fentryid,fid,fseq,ffield_ident,ffield_type,ffield_name,ftable_name,fentity_number) values(?,?,?,?,?,?,?,?)",
                id(), label, 3, "phone", "12", "fphone", "t_sch_x" + label, "bos_user");
        FormView again = open(pk);
        assertEquals(3, rows(again, "t_privacy_scheme_encrypt").size());
        assertEquals(3, rows(again, "t_privacy_scheme_desen").size());
        assertEquals("1", again.getModel().getValue("fscheme_status"));
    }

    /** Field strategies are read per entity: a label over two entities gets each entity's own. */
    @Test
    void s1FieldStrategiesPerEntity() {
        String orgId = kd.bos.metadata.dao.MetadataDao.getIdByNumber("bos_org", kd.bos.metadata.dao.MetaCategory.Entity);
        if (orgId == null) {
            orgId = "sch" + id();
            sql("insert into t_meta_entitydesign(fid,fnumber) values(?,?)", orgId, "bos_org");
        }
        long black = id();
        sql("insert into t_privacy_blackfield(fid,fentity_id) values(?,?)", black, orgId);
        sql("insert into t_privacy_blackfieldinfo(fentryid,fid,ffield_iden,ffield_strategy) values(?,?,?,?)", id(), black, "name", ",noenc,");
        String table = "t_sch_" + id();
        FormView v = scheme(label(new String[]{"number", "12", "fnumber", table, "bos_user"},
                new String[]{"name", "1112", "fname", table + "o", "bos_org"}));
        assertEquals(1, rows(v, "t_privacy_scheme_encrypt").size());
        assertEquals(2, rows(v, "t_privacy_scheme_desen").size());
    }
}
