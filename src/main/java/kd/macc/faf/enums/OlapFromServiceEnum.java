package kd.macc.faf.enums;

/**
 * 多维数据服务来源
 */
public enum OlapFromServiceEnum {
    BCM("bcm", ImportSystemSourceTypeEnum.BCM),
    EPM("epm", ImportSystemSourceTypeEnum.EPM);

    private final String code;
    private final ImportSystemSourceTypeEnum systemSource;

    OlapFromServiceEnum(String code, ImportSystemSourceTypeEnum systemSource) {
        this.code = code;
        this.systemSource = systemSource;
    }

    public String getCode() {
        return code;
    }

    /**
     * 从该服务引入的维度的来源系统
     */
    public ImportSystemSourceTypeEnum getSystemSource() {
        return systemSource;
    }

    /**
     * 按编码取服务
     * @param code 服务编码
     * @return 服务，编码无效时为null
     */
    public static OlapFromServiceEnum getEnum(String code) {
        for (OlapFromServiceEnum type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
