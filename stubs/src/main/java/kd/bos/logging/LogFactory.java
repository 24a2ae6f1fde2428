// Stand-in for the host platform: LogFactory.
package kd.bos.logging;

public class LogFactory {
}
