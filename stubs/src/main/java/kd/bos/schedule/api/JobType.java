// Stand-in for the host platform: JobType.
package kd.bos.schedule.api;

public enum JobType {
    BIZ
}
