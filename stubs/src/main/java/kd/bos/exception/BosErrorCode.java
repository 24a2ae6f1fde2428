// Stand-in for the host platform: the platform's error codes that our code uses.
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode sQL = new ErrorCode("bos.sql", "%s");
    public static final ErrorCode bOS = new ErrorCode("bos.error", "%s");
}
