// Stand-in for the host platform: JobInfo.
package kd.bos.schedule.api;

public class JobInfo {
}
