// Stand-in for the host platform: MetadataDao.
package kd.bos.metadata.dao;

public class MetadataDao {
}
