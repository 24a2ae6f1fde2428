// Stand-in for the host platform: the required-value check; compareValue is true for a missing value.
package kd.bos.entity.validate;

import java.util.Collection;

import kd.bos.dataentity.entity.ILocaleString;

public class ValueComparator {
    public boolean compareValue(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof ILocaleString) {
            value = value.toString();
        }
        if (value instanceof String) {
            return ((String) value).trim().isEmpty();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        return false;
    }
}
