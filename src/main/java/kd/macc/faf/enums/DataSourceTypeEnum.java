package kd.macc.faf.enums;

/**
 * 数据源类型（数据源设置的“数据来源”datasource_type）
 * <p>1 业务凭证（ai_bizvoucher），2 总账凭证（gl_voucher），3 自选实体对象，4 科目余额（gl_balance），
 * 5 合并报表BCM，6 全面预算EPM，7 存货期间余额（im_inv_periodbalance）。
 * BCM、EPM为多维数据服务，不取实体对象，以参数设置（体系等）取数。</p>
 */
public enum DataSourceTypeEnum {
    BIZVOUCHER("1"),
    BCM("5"),
    EPM("6"),
    INV_PERIODBALANCE("7");

    private final String code;

    DataSourceTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * 按编码取数据源类型
     * @param code 数据源类型编码
     * @return 数据源类型，编码无效或为空时为null
     */
    public static DataSourceTypeEnum getEnum(String code) {
        for (DataSourceTypeEnum type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
