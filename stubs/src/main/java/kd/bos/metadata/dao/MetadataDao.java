// Stand-in for the host platform: metadata ids registered in t_meta_entitydesign (entities) and bos_formmeta (forms).
package kd.bos.metadata.dao;

import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.entity.EntityMetadata;

public class MetadataDao {
    public static String getIdByNumber(String number, MetaCategory category) {
        return lookup(category, true, number);
    }

    // The entity metadata of the given id, built from the definition of its number; null when the id is unknown.
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        String number = lookup(category, false, id);
        JSONObject definition = number == null ? null : EntityMetadataCache.getDefinition(number);
        return definition == null ? null : new EntityMetadata(definition);
    }

    private static String lookup(MetaCategory category, boolean byNumber, String value) {
        String table = "t_meta_entitydesign";
        String idColumn = "fid";
        String numberColumn = "fnumber";
        if (category == MetaCategory.Form) {
            MainEntityType formMeta = EntityMetadataCache.getDataEntityType("bos_formmeta");
            table = formMeta.getAlias();
            idColumn = formMeta.getPrimaryKey().getAlias();
            numberColumn = formMeta.getProperty("number").getAlias();
        }
        String sql = "select " + (byNumber ? idColumn : numberColumn) + " from " + table + " where "
                + (byNumber ? numberColumn : idColumn) + " = ?";
        return DB.query(DBRoute.meta, sql, new Object[] {value}, rs -> rs.next() ? rs.getString(1) : null);
    }
}
