// Stand-in for the host platform: DesenContextArgs.
package kd.bos.privacy.desen;

public class DesenContextArgs {
}
