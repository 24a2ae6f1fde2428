// Stand-in for the host platform: a property that can be checked for a required value.
package kd.bos.entity.validate;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public interface IValidatorHanlder {
    default DynamicProperty getCompareProp() {
        return (DynamicProperty) this;
    }

    default ValueComparator getValueComparator() {
        return new ValueComparator();
    }
}
