// Stand-in for the host platform: how a schedule plan repeats.
package kd.bos.schedule.api;

public enum RepeatModeEnum {
    NONE
}
