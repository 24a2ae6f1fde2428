// Stand-in for the host platform: RepeatModeEnum.
package kd.bos.schedule.api;

public enum RepeatModeEnum {
    NONE
}
