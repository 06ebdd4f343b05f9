/*
 * Dimension types coded "1" to "6". A type may name another type as its scene, and only PERIOD
 * does, pointing at DATABASE. eq checks one exact code, while eqScene also accepts types whose
 * scene is this one.
 */
package kd.macc.faf.enums;

/**
 * 维度类型
 */
public enum FAFDimensionTypeEnum {
    DATABASE("1", null),
    ASSISTANTDATA("2", null),
    DENUMS("3", null),
    PERIOD("4", DATABASE),
    DATE("5", null),
    OTHER("6", null);

    private final String code;
    // 所属场景：期间维度按基础资料维度处理
    private final FAFDimensionTypeEnum scene;

    FAFDimensionTypeEnum(String code, FAFDimensionTypeEnum scene) {
        this.code = code;
        this.scene = scene;
    }

    public String getCode() {
        return code;
    }

    /**
     * 是否为本类型
     * @param code 维度类型编码
     */
    public boolean eq(Object code) {
        // Takes an Object, so an Integer 1 does not equal the code "1" and gives false.
        return this.code.equals(code);
    }

    /**
     * 是否属于本类型的场景（本类型，或以本类型为场景的类型）
     * @param code 维度类型编码
     */
    public boolean eqScene(String code) {
        FAFDimensionTypeEnum type = getEnum(code);
        // DATABASE.eqScene("4") is true because PERIOD's scene is DATABASE. PERIOD.eqScene("1") is
        // false, and so is any null or unknown code.
        return type != null && (type == this || type.scene == this);
    }

    /**
     * 按编码取维度类型
     * @param code 维度类型编码
     * @return 维度类型，编码无效时为null
     */
    public static FAFDimensionTypeEnum getEnum(String code) {
        for (FAFDimensionTypeEnum type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
