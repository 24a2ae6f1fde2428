// Stand-in for the host platform: long integer field property.
package kd.bos.entity.property;

public class LongProp extends FieldProp {
    @Override
    public Class<?> getPropertyType() {
        return Long.class;
    }
}
