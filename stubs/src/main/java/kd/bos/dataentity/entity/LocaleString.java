// Stand-in for the host platform: multilingual text (locale id -> text); reads give the current Lang's text.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.lang.Lang;

public class LocaleString extends HashMap<String, String> implements ILocaleString {
    private static final long serialVersionUID = 1L;

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public LocaleString(String localeId, String value) {
        setItem(localeId, value);
    }

    public static LocaleString fromMap(Map<String, String> map) {
        LocaleString ls = new LocaleString();
        if (map != null) {
            ls.putAll(map);
        }
        return ls;
    }

    @Override
    public String getLocaleValue() {
        String value = get(Lang.get().name());
        return value != null ? value : get(Lang.zh_CN.name());
    }

    @Override
    public void setLocaleValue(String value) {
        put(Lang.get().name(), value);
    }

    @Override
    public void setItem(String localeId, String value) {
        put(localeId, value);
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
