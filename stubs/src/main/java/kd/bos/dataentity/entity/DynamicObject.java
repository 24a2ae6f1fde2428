// Stand-in for the host platform: DynamicObject.
package kd.bos.dataentity.entity;

public class DynamicObject {
}
