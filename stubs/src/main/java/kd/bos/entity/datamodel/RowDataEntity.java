// Stand-in for the host platform: RowDataEntity.
package kd.bos.entity.datamodel;

public class RowDataEntity {
}
