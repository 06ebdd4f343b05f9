/*
 * Result of a table task, coded "1" for success and "2" for failure. No lookup by code exists
 * here.
 */
package kd.macc.faf.enums;

/**
 * 数据表任务（建表、重构元数据、删表）的执行结果
 */
public enum FAFSyncLogStatusEnum {
    /**
     * 成功
     */
    SUCCESS("1"),
    /**
     * 失败
     */
    FAILURE("2");

    private final String code;

    FAFSyncLogStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
