// Stand-in for the host platform: BasedataField.
package kd.bos.metadata.entity.businessfield;

public class BasedataField {
}
