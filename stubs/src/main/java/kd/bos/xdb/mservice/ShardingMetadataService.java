// Stand-in for the host platform: XDB sharding metadata; the stand-in's one database has no sharded tables.
package kd.bos.xdb.mservice;

public class ShardingMetadataService {
    private static final ShardingMetadataService INSTANCE = new ShardingMetadataService();

    public static ShardingMetadataService getInstance() {
        return INSTANCE;
    }

    public void syncPrivacyXDBConfig(String tableName, String pyTableName) {
        // No table is sharded in the stand-in, so there is no sharding configuration to bring in line.
    }
}
