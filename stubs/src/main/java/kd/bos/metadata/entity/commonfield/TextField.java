// Stand-in for the host platform: TextField.
package kd.bos.metadata.entity.commonfield;

public class TextField {
}
