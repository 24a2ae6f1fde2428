// Stand-in for the host platform: the platform's runtime exception, carrying an error code and its formatted message.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final ErrorCode errorCode;

    public KDException(ErrorCode errorCode, Object... args) {
        super(format(errorCode, args));
        this.errorCode = errorCode;
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
        this.errorCode = errorCode;
    }

    private static String format(ErrorCode code, Object... args) {
        String pattern = code == null ? null : code.getMessage();
        if (pattern == null) {
            return args == null || args.length == 0 ? null : String.valueOf(args[0]);
        }
        return args == null || args.length == 0 ? pattern : String.format(pattern, args);
    }
}
