// Stand-in for the host platform: text field property.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    @Override
    public Class<?> getPropertyType() {
        return String.class;
    }
}
