/*
 * Maps task execution statuses to their string codes and back again.
 */
package kd.macc.faf.management.enums;

/**
 * 任务的执行状态，编码与任务的 execstatus 字段一致
 */
public enum TaskStatusEnum {
    /**
     * 待执行
     */
    TODO("0"),
    /**
     * 执行中
     */
    PROCESSING("1"),
    /**
     * 执行失败
     */
    FAIL("3");

    private final String code;

    TaskStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * 按编码取执行状态
     * @param code 执行状态编码
     * @return 执行状态，编码无效时为null
     */
    public static TaskStatusEnum getEnumByCode(String code) {
        // Scans the constants in turn. "3" returns FAIL, while "2" or null matches nothing and
        // returns null, which callers must handle.
        for (TaskStatusEnum status : values()) {
            if (status.code.equals(code)) {
                return status;
            }
        }
        return null;
    }
}
