// Stand-in for the host platform: RefEntityType.
package kd.bos.entity;

public class RefEntityType {
}
