// Stand-in for the host platform: boolean (check box) field property.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
    @Override
    public Class<?> getPropertyType() {
        return Boolean.class;
    }
}
