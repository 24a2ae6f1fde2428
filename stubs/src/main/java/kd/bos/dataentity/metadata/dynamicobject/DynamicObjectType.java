// Stand-in for the host platform: DynamicObjectType.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicObjectType {
}
