// Stand-in for the host platform: DesenOperateType.
package kd.bos.privacy.desen;

public enum DesenOperateType {
    FORM, LIST, PRINT, EXPORT
}
