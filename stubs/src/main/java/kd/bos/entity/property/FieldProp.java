// Stand-in for the host platform: base of the simple field properties; a field can be checked for a required value.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.validate.IValidatorHanlder;

public abstract class FieldProp extends DynamicSimpleProperty implements IValidatorHanlder {
}
