// Stand-in for the host platform: user field (design time).
package kd.bos.metadata.entity.businessfield;

public class UserField extends BasedataField {
}
