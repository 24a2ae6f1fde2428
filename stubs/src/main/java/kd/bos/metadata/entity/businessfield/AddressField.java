// Stand-in for the host platform: address field (design time).
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.TextField;

public class AddressField extends TextField {
}
