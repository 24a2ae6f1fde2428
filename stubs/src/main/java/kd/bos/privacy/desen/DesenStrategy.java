// Stand-in for the host platform: DesenStrategy.
package kd.bos.privacy.desen;

public class DesenStrategy {
}
