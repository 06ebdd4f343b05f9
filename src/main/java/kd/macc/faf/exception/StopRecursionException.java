/*
 * Unchecked, so it can unwind any depth of recursion without throws clauses on the recursive
 * methods.
 */
package kd.macc.faf.exception;

/**
 * 停止递归：在递归查找中找到目标时抛出，由发起递归处捕获
 */
public class StopRecursionException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public StopRecursionException(String message) {
        super(message);
    }
}
