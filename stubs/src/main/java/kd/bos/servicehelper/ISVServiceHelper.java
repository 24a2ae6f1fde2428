// Stand-in for the host platform: ISVServiceHelper, the current developer (ISV) read from the t_bas_isv table.
package kd.bos.servicehelper;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class ISVServiceHelper {
    /** The developer of this environment: the t_bas_isv row marked fcurrent = '1' (null when there is none). */
    public static ISVInfo getISVInfo() {
        return DB.query(DBRoute.basedata, "SELECT fid FROM t_bas_isv WHERE fcurrent = '1' ORDER BY fid", null,
                rs -> rs.next() ? new ISVInfo(rs.getString(1)) : null);
    }

    /** Whether the current developer is the platform's own (its t_bas_isv row has fplatform = '1'). */
    public static boolean isKingdeeISV() {
        return DB.query(DBRoute.basedata, "SELECT fid FROM t_bas_isv WHERE fcurrent = '1' AND fplatform = '1'", null, rs -> rs.next());
    }

    public static class ISVInfo {
        private final String id;

        public ISVInfo(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
