// Stand-in for the Kingdee Cosmic platform: the base of the platform's runtime exceptions.
package kd.bos.exception;

public class KDException extends RuntimeException {
    public KDException(String message) {
        super(message);
    }

    /** The message is the error code's, formatted with the arguments; a Throwable among them is the cause. */
    public KDException(ErrorCode errorCode, Object... args) {
        super(String.format(String.valueOf(errorCode.getMessage()), args));
        for (Object arg : args) {
            if (arg instanceof Throwable) {
                initCause((Throwable) arg);
            }
        }
    }
}
