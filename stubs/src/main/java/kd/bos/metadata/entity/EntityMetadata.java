// Stand-in for the host platform: EntityMetadata.
package kd.bos.metadata.entity;

public class EntityMetadata {
}
