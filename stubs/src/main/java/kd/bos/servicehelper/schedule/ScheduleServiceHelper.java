// Stand-in for the host platform: ScheduleServiceHelper.
package kd.bos.servicehelper.schedule;

public class ScheduleServiceHelper {
}
