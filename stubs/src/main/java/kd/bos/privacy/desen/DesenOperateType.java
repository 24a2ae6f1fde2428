// Stand-in for the host platform: the operation a field is desensitized for.
package kd.bos.privacy.desen;

public enum DesenOperateType {
    FORM, LIST, PRINT, EXPORT
}
