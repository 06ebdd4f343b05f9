/*
 * Unchecked exception with only a message constructor, so throwing it needs no throws clause.
 */
package kd.macc.faf.exception;

/**
 * 业务提示异常：其信息以提示的方式展示给用户
 */
public class BizTipException extends RuntimeException {

    public BizTipException(String message) {
        super(message);
    }
}
