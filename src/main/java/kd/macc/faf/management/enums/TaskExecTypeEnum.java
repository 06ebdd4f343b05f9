/*
 * Lists how a task is executed, each with a string code; manual execution has code "1".
 */
package kd.macc.faf.management.enums;

/**
 * 任务执行方式
 */
public enum TaskExecTypeEnum {
    /**
     * 手工执行
     */
    MANUAL("1");

    private final String code;

    TaskExecTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
