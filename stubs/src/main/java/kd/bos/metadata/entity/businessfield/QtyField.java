// Stand-in for the host platform: QtyField.
package kd.bos.metadata.entity.businessfield;

public class QtyField {
}
