// Stand-in for the host platform: the platform's runtime exception; its message is formatted from the error code.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    public KDException(ErrorCode errorCode, Object... args) {
        super(format(errorCode, args));
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
    }

    private static String format(ErrorCode code, Object... args) {
        String pattern = code == null ? null : code.getMessage();
        if (pattern == null) {
            return args == null || args.length == 0 ? null : String.valueOf(args[0]);
        }
        return args == null || args.length == 0 ? pattern : String.format(pattern, args);
    }
}
