/*
 * Two OLAP services, each tying three identifiers together: a data source type code, an app number
 * and an import system source. getEnum finds a service by data source code and getEnumByAppNumber
 * finds it by app number. Both return null when nothing matches, and a null argument also gives
 * null rather than throwing.
 */
package kd.macc.faf.enums;

/**
 * 多维数据服务来源
 * <p>编码为该服务作为数据源时的数据源类型编码（DataSourceTypeEnum），
 * 应用编码（bcm、epm）为该服务实体标识的前缀（如bcm_model、bcm_dimension）。</p>
 */
public enum OlapFromServiceEnum {
    /**
     * Codes are read from DataSourceTypeEnum, giving "5" and "6". BCM therefore maps data source
     * "5" to system source code "2".
     */
    BCM(DataSourceTypeEnum.BCM.getCode(), "bcm", ImportSystemSourceTypeEnum.BCM),
    EPM(DataSourceTypeEnum.EPM.getCode(), "epm", ImportSystemSourceTypeEnum.EPM);

    private final String code;
    private final String appNumber;
    private final ImportSystemSourceTypeEnum systemSource;

    OlapFromServiceEnum(String code, String appNumber, ImportSystemSourceTypeEnum systemSource) {
        this.code = code;
        this.appNumber = appNumber;
        this.systemSource = systemSource;
    }

    /**
     * 数据源类型编码
     */
    public String getCode() {
        return code;
    }

    /**
     * 服务的应用编码：bcm、epm，即其实体标识的前缀
     */
    public String getAppNumber() {
        return appNumber;
    }

    /**
     * 从该服务引入的维度的来源系统
     */
    public ImportSystemSourceTypeEnum getSystemSource() {
        return systemSource;
    }

    /**
     * 按数据源类型编码取服务
     * @param code 数据源类型编码
     * @return 服务，编码无效时为null
     */
    public static OlapFromServiceEnum getEnum(String code) {
        for (OlapFromServiceEnum type : values()) {
            // Data source codes of other kinds, such as "1", return null.
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }

    /**
     * 按应用编码取服务
     * @param appNumber 应用编码：bcm、epm
     * @return 服务，编码无效时为null
     */
    public static OlapFromServiceEnum getEnumByAppNumber(String appNumber) {
        for (OlapFromServiceEnum type : values()) {
            // The match is exact and case-sensitive, so "BCM" does not find BCM.
            if (type.appNumber.equals(appNumber)) {
                return type;
            }
        }
        return null;
    }
}
