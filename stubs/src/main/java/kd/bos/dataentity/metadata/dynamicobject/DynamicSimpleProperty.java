// Stand-in for the host platform: DynamicSimpleProperty.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicSimpleProperty {
}
