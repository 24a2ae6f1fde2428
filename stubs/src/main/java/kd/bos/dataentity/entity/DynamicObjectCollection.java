// Stand-in for the host platform: DynamicObjectCollection.
package kd.bos.dataentity.entity;

public class DynamicObjectCollection {
}
