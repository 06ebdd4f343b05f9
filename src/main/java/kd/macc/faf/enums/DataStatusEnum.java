/*
 * Removal statuses of model data rows, each with a negative string code. offstatusSet gathers
 * every constant's code, so one membership test tells whether a row was removed.
 */
package kd.macc.faf.enums;

import java.util.HashSet;
import java.util.Set;

/**
 * 模型数据的数据状态（datastatus）：0 为原始数据，正数为执行过程（抵消、规则、调整）生成的数据，
 * 负数为被该过程剔除的数据
 */
public enum DataStatusEnum {
    /**
     * 被抵消剔除
     */
    OFFSET_REMOVED("-1"),
    /**
     * 被规则剔除
     */
    RULE_REMOVED("-2"),
    /**
     * 被调整剔除
     */
    ADJUST_REMOVED("-3");

    private final String code;

    DataStatusEnum(String code) {
        this.code = code;
    }

    /**
     * 数据状态编码
     */
    public String getCode() {
        return code;
    }

    /**
     * 已剔除（不再计入汇总）的数据状态编码
     */
    public static Set<String> offstatusSet() {
        // Builds a new set on each call, now {"-1","-2","-3"}, so a caller may change it without
        // affecting later calls.
        Set<String> codes = new HashSet<>(4);
        for (DataStatusEnum value : values()) {
            codes.add(value.code);
        }
        return codes;
    }
}
