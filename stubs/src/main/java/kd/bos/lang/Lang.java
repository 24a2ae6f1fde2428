// Stand-in for the host platform: the languages and the current one (system property privacy.lang, default zh_CN).
package kd.bos.lang;

public enum Lang {
    zh_CN, en_US, zh_TW;

    public static Lang get() {
        String lang = System.getProperty("privacy.lang");
        if (lang != null) {
            for (Lang l : values()) {
                if (l.name().equalsIgnoreCase(lang.trim())) {
                    return l;
                }
            }
        }
        return zh_CN;
    }
}
