/*
 * Value types for test calculation, each tied to a string code that getEnum resolves back to the
 * constant. getDescription gives the localized name. needComparison marks every type except the
 * current value as needing a comparison period.
 */
package kd.macc.faf.fas.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 指标试计算的值类型：本期值及与上期、上年同期的对比值，编码与值类型字段（comparisontypes）的选项一致
 */
public enum FAFComparisonEnum {
    /**
     * 本期值：按所选期间计算
     */
    CURRENT("0"),
    /**
     * 上期值：按所选期间的上一期间计算
     */
    PREVIOUS("1"),
    /**
     * 上年同期值：按所选期间上一年度的同一期间计算
     */
    SAME_PERIOD_LAST_YEAR("2"),
    /**
     * 环比增长率：(本期值 - 上期值) / |上期值|
     */
    CHAIN_RATE("3"),
    /**
     * 同比增长率：(本期值 - 上年同期值) / |上年同期值|
     */
    YEAR_ON_YEAR_RATE("4");

    /**
     * Codes "0" to "4" are unique, so getEnum can match at most one constant.
     */
    private final String code;

    FAFComparisonEnum(String code) {
        this.code = code;
    }

    /**
     * 值类型编码
     */
    public String getCode() {
        return code;
    }

    /**
     * 值类型名称
     */
    public String getDescription() {
        // CURRENT shares the default branch, so any unlisted constant would also be named as the
        // current value.
        switch (this) {
            case PREVIOUS:
                return ResManager.loadKDString("上期值", "FAFComparisonEnum_1", "macc-faf-formplugin", new Object[0]);
            case SAME_PERIOD_LAST_YEAR:
                return ResManager.loadKDString("上年同期值", "FAFComparisonEnum_2", "macc-faf-formplugin", new Object[0]);
            case CHAIN_RATE:
                return ResManager.loadKDString("环比增长率", "FAFComparisonEnum_3", "macc-faf-formplugin", new Object[0]);
            case YEAR_ON_YEAR_RATE:
                return ResManager.loadKDString("同比增长率", "FAFComparisonEnum_4", "macc-faf-formplugin", new Object[0]);
            case CURRENT:
            default:
                return ResManager.loadKDString("本期值", "FAFComparisonEnum_0", "macc-faf-formplugin", new Object[0]);
        }
    }

    /**
     * 是否需要按期间维度取对比期间（本期值之外的值类型都需要）
     */
    public boolean needComparison() {
        // For example, CHAIN_RATE returns true and CURRENT false.
        return this != CURRENT;
    }

    /**
     * 按编码取值类型
     * @param code 值类型编码
     * @return 值类型，编码无效时为null
     */
    public static FAFComparisonEnum getEnum(String code) {
        // Exact match on the stored code: "1" gives PREVIOUS, while " 1", an unknown code or null
        // gives null.
        for (FAFComparisonEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
