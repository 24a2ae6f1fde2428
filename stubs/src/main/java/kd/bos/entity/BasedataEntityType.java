// Stand-in for the host platform: the runtime type of a base data entity (metadata kind "base").
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
}
