// Stand-in for the host platform: kinds of security audit records.
package kd.bos.utils;

public enum SecurityTypeEnum {
    OVERPERMISSION
}
