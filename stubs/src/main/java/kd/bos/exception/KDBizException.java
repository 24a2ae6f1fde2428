// Stand-in for the host platform: KDBizException.
package kd.bos.exception;

public class KDBizException {
}
