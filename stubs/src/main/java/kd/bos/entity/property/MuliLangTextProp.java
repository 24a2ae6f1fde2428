// Stand-in for the host platform: multilingual text field property.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.ILocaleString;

public class MuliLangTextProp extends FieldProp {
    @Override
    public Class<?> getPropertyType() {
        return ILocaleString.class;
    }
}
