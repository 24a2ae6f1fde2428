// Stand-in for the host platform: SecurityTypeEnum.
package kd.bos.utils;

public enum SecurityTypeEnum {
    OVERPERMISSION
}
