// Stand-in for the host platform: EntityItem.
package kd.bos.metadata.entity;

public class EntityItem {
}
