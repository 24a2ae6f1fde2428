// Stand-in for the host platform: OrgField.
package kd.bos.metadata.entity.businessfield;

public class OrgField {
}
