// Stand-in for the host platform: UserField.
package kd.bos.metadata.entity.businessfield;

public class UserField {
}
