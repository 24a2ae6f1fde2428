// Stand-in for the host platform: a multilingual text, a map of locale id -> text.
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {
    String getLocaleValue();

    void setLocaleValue(String value);

    void setItem(String localeId, String value);
}
