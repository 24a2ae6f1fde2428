// Stand-in for the host platform: person name field (design time).
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.TextField;

public class NameField extends TextField {
}
