/*
 * Maps the usable state of the enable field to its code, which getCodeString returns as text for
 * comparison with stored values.
 */
package kd.macc.faf.enums;

/**
 * 基础资料的使用状态（enable 字段）
 */
public enum EnableStatusEnum {
    /**
     * 可用
     */
    enable("1");

    private final String code;

    EnableStatusEnum(String code) {
        this.code = code;
    }

    /**
     * 使用状态编码的文本，用于与 enable 字段值比较
     */
    public String getCodeString() {
        return code;
    }
}
