// Stand-in for the host platform: large text field (design time).
package kd.bos.metadata.entity.commonfield;

public class LargeTextField extends TextField {
}
