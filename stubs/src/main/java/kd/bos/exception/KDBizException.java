// Stand-in for the host platform: a business-rule exception whose message is shown to the user.
package kd.bos.exception;

public class KDBizException extends KDException {
    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(BosErrorCode.bOS, message);
    }
}
