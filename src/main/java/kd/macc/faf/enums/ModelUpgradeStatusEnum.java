/*
 * Four upgrade states coded "1" to "4", looked up by the code stored on the upgrade record entry.
 */
package kd.macc.faf.enums;

/**
 * 模型数据升级状态，编码与升级记录（faf_modelupgraderecord）分录的 upgradestatus 一致
 */
public enum ModelUpgradeStatusEnum {
    /**
     * 升级中
     */
    UPGRADING("1"),
    /**
     * 升级成功
     */
    SUCCESS("2"),
    /**
     * 升级失败
     */
    FAIL("3"),
    /**
     * 取消升级
     */
    CANCEL_UPGRADE("4");

    private final String code;

    ModelUpgradeStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * 按编码取升级状态
     * @param code 升级状态编码
     * @return 升级状态，编码无效（如待升级）时为null
     */
    public static ModelUpgradeStatusEnum getEnumByCode(String code) {
        // A null code, or one outside "1" to "4", matches no constant and ends in null.
        for (ModelUpgradeStatusEnum status : values()) {
            if (status.code.equals(code)) {
                return status;
            }
        }
        return null;
    }
}
