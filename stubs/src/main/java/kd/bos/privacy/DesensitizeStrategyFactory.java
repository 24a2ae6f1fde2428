// Stand-in for the host platform: DesensitizeStrategyFactory.
package kd.bos.privacy;

public class DesensitizeStrategyFactory {
}
