// Stand-in for the host platform: application info read from the bos_devportal_bizapp table.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class AppMetadataCache {
    private static final String APP_ENTITY = "bos_devportal_bizapp";

    public static AppInfo getAppInfo(String appId) {
        return find("id", appId);
    }

    public static AppInfo getAppInfoByNumber(String appNumber) {
        return find("number", appNumber);
    }

    private static AppInfo find(String key, String value) {
        if (value == null) {
            return null;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(APP_ENTITY);
        String sql = "select " + column(type, "name") + "," + column(type, "bizcloud") + " from " + type.getAlias()
                + " where " + column(type, key) + " = ?";
        return DB.query(DBRoute.meta, sql, new Object[] {value},
                rs -> rs.next() ? new AppInfo(new LocaleString(rs.getString(1)), rs.getString(2)) : null);
    }

    private static String column(MainEntityType type, String key) {
        return type.getProperty(key).getAlias();
    }
}
