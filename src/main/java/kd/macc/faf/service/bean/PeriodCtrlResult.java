/*
 * Immutable result of a period control check: a pass flag and, when the check fails, a message
 * naming the closed organizations and periods.
 */
package kd.macc.faf.service.bean;

/**
 * 期间控制校验的结果
 */
public class PeriodCtrlResult {
    private final boolean success;
    private final String message;

    public PeriodCtrlResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    /**
     * 组织的期间是否都已打开
     */
    public boolean isSuccess() {
        return success;
    }

    /**
     * 未通过时为已关闭的组织、期间
     */
    public String getMessage() {
        return message;
    }
}
