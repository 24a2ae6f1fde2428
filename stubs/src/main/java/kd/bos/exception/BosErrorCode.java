// Stand-in for the host platform: BosErrorCode.
package kd.bos.exception;

public class BosErrorCode {
}
