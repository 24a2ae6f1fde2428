// Stand-in for the host platform: ComboProp.
package kd.bos.entity.property;

public class ComboProp {
}
