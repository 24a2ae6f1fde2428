// Stand-in for the host platform: KDException.
package kd.bos.exception;

public class KDException {
}
