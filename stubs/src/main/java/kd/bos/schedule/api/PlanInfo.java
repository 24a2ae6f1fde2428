// Stand-in for the host platform: PlanInfo.
package kd.bos.schedule.api;

public class PlanInfo {
}
