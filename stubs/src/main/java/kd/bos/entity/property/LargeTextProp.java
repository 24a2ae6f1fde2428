// Stand-in for the host platform: LargeTextProp.
package kd.bos.entity.property;

public class LargeTextProp {
}
