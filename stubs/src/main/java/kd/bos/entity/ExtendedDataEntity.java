// Stand-in for the host platform: ExtendedDataEntity.
package kd.bos.entity;

public class ExtendedDataEntity {
}
