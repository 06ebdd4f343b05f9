/*
 * Plain mutable holder for an import outcome. The counts start at 0, the message at null and the
 * interrupt flag at false, and nothing here keeps the counts consistent with the message.
 */
package kd.macc.faf.dto;

/**
 * 引入结果：成功数、失败数、失败原因，以及是否因异常中断
 */
public class ResultDTO {
    private int success;
    private int failure;
    private String message;
    private boolean exceptionInterrupt;

    public int getSuccess() {
        return success;
    }

    public void setSuccess(int success) {
        this.success = success;
    }

    public int getFailure() {
        return failure;
    }

    public void setFailure(int failure) {
        this.failure = failure;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isExceptionInterrupt() {
        return exceptionInterrupt;
    }

    public void setExceptionInterrupt(boolean exceptionInterrupt) {
        this.exceptionInterrupt = exceptionInterrupt;
    }
}
