/*
 * Task statuses held as int codes, with NEW as 0. getEnum matches by int, and getCodeString gives
 * the decimal text for fields stored as strings.
 */
package kd.macc.faf.enums;

/**
 * 同步任务（pa_taskpreview）的状态，编码与任务的 status 字段一致
 */
public enum FAFStatusEnum {
    /**
     * 新建
     */
    NEW(0);

    private final int code;

    FAFStatusEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * 状态编码的文本，用于与任务的 status 字段值比较
     */
    public String getCodeString() {
        // NEW yields "0".
        return String.valueOf(code);
    }

    /**
     * 按编码取状态
     * @param code 状态编码
     * @return 状态，编码无效时为null
     */
    public static FAFStatusEnum getEnum(int code) {
        for (FAFStatusEnum status : values()) {
            if (status.code == code) {
                return status;
            }
        }
        return null;
    }
}
