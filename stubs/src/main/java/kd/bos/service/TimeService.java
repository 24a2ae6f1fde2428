// Stand-in for the host platform: TimeService.
package kd.bos.service;

public class TimeService {
}
