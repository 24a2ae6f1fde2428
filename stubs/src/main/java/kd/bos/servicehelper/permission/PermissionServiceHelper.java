// Stand-in for the host platform: PermissionServiceHelper, permissions read from the t_perm_userperm table.
package kd.bos.servicehelper.permission;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.privacy.service.PrivacyEncryptService;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {
    /** 1 when the user holds the permission item on the entity (in the org, or in any org when orgId is 0), else 0. */
    public static int checkPermission(long userId, long orgId, String appId, String entityNum, String permItemId) {
        String sql = "SELECT COUNT(*) FROM t_perm_userperm WHERE fuserid = ? AND fentitynum = ? AND fpermitemid = ?"
                + (orgId == 0L ? "" : " AND forgid = ?");
        Object[] params = orgId == 0L ? new Object[]{userId, entityNum, permItemId}
                : new Object[]{userId, entityNum, permItemId, orgId};
        long count = DB.query(DBRoute.basedata, sql, params, rs -> rs.next() ? rs.getLong(1) : 0L);
        return count > 0 ? 1 : 0;
    }

    /** Whether the encryption scheme exists and is enabled. */
    public static boolean checkSchemeEnable(Long schemeId) {
        DynamicObject scheme = QueryServiceHelper.queryOne("perm_encryptionscheme", "id,enable",
                new QFilter[]{new QFilter("id", "=", schemeId)});
        return scheme != null && scheme.getBoolean("enable");
    }

    public static JSONObject encryptData(Long schemeId, String data) {
        return new PrivacyEncryptService().encryptData(schemeId, data);
    }
}
