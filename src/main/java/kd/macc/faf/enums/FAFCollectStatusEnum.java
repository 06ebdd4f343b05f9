/*
 * Names the detail value of the collect status field and exposes its code for comparing or
 * filtering rows of a model data table.
 */
package kd.macc.faf.enums;

/**
 * 模型数据表的汇总状态（字段 collectstatus）
 */
public enum FAFCollectStatusEnum {
    /**
     * 明细数据：旧版本模型存放在汇总表中的明细行
     */
    DETAIL("0");

    private final String code;

    FAFCollectStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
