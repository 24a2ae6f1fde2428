// Stand-in for the host platform: decimal field property.
package kd.bos.entity.property;

import java.math.BigDecimal;

public class DecimalProp extends FieldProp {
    @Override
    public Class<?> getPropertyType() {
        return BigDecimal.class;
    }
}
