// Stand-in for the host platform: organization field (design time).
package kd.bos.metadata.entity.businessfield;

public class OrgField extends BasedataField {
}
