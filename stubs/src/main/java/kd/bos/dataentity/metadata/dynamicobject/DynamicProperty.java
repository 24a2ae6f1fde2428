// Stand-in for the host platform: DynamicProperty.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicProperty {
}
