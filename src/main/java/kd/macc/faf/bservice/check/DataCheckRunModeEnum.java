/*
 * Holds the run modes of a data-check rule as codes that match the rule's runmode field; eq tests
 * a raw field value against one mode.
 */
package kd.macc.faf.bservice.check;

/**
 * 数据检查规则的执行方式，编码与规则的 runmode 字段一致
 */
public enum DataCheckRunModeEnum {
    /**
     * 数据补录后自动执行
     */
    AUTO_BY_REPLENISH_DATA("2");

    private final String code;

    DataCheckRunModeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * 是否为本执行方式
     * @param code 执行方式编码
     */
    public boolean eq(Object code) {
        // The value is compared through toString, so the Integer 2 and the string "2" both match
        // AUTO_BY_REPLENISH_DATA, while null never matches.
        return code != null && this.code.equals(code.toString());
    }
}
