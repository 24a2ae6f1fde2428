// Stand-in for the host platform: integer field property.
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {
    @Override
    public Class<?> getPropertyType() {
        return Integer.class;
    }
}
