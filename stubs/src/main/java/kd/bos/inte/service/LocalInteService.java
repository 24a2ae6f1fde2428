// Stand-in for the host platform: enabled languages read from the table of inte_enabledlang.
package kd.bos.inte.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;

public class LocalInteService implements IInteService {
    @Override
    public List<EnabledLang> getMultiLangEnabledLang() {
        String sql = "SELECT fnumber, fname, fisdefault FROM t_inte_enabledlang WHERE fenable = '1' ORDER BY fseq, fnumber";
        return DB.query(DBRoute.of("sys"), sql, rs -> {
            List<EnabledLang> langs = new ArrayList<>();
            while (rs.next()) {
                langs.add(new EnabledLang(rs.getString("fnumber"), rs.getString("fname"), "1".equals(rs.getString("fisdefault"))));
            }
            return langs;
        });
    }
}
