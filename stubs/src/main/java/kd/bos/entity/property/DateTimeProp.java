// Stand-in for the host platform: date-time field property.
package kd.bos.entity.property;

import java.util.Date;

public class DateTimeProp extends FieldProp {
    @Override
    public Class<?> getPropertyType() {
        return Date.class;
    }
}
