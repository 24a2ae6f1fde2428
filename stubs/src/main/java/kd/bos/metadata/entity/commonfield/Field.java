// Stand-in for the host platform: Field.
package kd.bos.metadata.entity.commonfield;

public class Field {
}
