// Stand-in for the Kingdee Cosmic platform: the base of the platform's runtime exceptions.
package kd.bos.exception;

public class KDException extends RuntimeException {
    public KDException(String message) {
        super(message);
    }
}
