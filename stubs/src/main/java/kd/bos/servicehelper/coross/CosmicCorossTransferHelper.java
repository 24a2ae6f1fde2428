// Stand-in for the host platform: CosmicCorossTransferHelper, rebuild requests recorded in t_coross_rebuild.
package kd.bos.servicehelper.coross;

import java.sql.Timestamp;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class CosmicCorossTransferHelper {
    /** Records a rebuild of the given kind ("pipeline" or "global"). */
    public static void rebuild(String type) {
        DB.execute(DBRoute.basedata, "INSERT INTO t_coross_rebuild (fid, ftype, fcreatetime) VALUES (?, ?, ?)",
                new Object[]{DB.genLongId("t_coross_rebuild"), type, new Timestamp(System.currentTimeMillis())});
    }

    /** Our site location: flocation of the t_coross_location row (null when none is set). */
    public static String getSysLocation() {
        return DB.query(DBRoute.basedata, "SELECT flocation FROM t_coross_location ORDER BY fid", null,
                rs -> rs.next() ? rs.getString(1) : null);
    }
}
