// Stand-in for the host platform: email field (design time).
package kd.bos.metadata.entity.commonfield;

public class EmailField extends TextField {
}
