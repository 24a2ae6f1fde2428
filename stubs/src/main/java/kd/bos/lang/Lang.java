// Stand-in for the host platform: Lang.
package kd.bos.lang;

public enum Lang {
    zh_CN, en_US, zh_TW
}
