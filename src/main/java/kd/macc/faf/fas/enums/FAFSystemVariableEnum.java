/*
 * Lists the system variables a dimension value can be matched against. Each variable has a code
 * and a localized caption, and getEnum looks a variable up by code, returning null when none
 * matches.
 */
package kd.macc.faf.fas.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 维度匹配变量（系统变量），用于按“匹配变量”比较方式设置组织维度的值
 */
public enum FAFSystemVariableEnum {
    /**
     * 当前组织：当前登录的业务组织
     */
    CURRENT_ORG("currentorg");

    private final String code;

    FAFSystemVariableEnum(String code) {
        this.code = code;
    }

    /**
     * 变量编码
     */
    public String getCode() {
        return code;
    }

    /**
     * 变量名称
     */
    public String getCaption() {
        // The default label shares the CURRENT_ORG branch, so a constant without its own case
        // would also be captioned as the current organization.
        switch (this) {
            case CURRENT_ORG:
            default:
                return ResManager.loadKDString("当前组织", "FAFSystemVariableEnum_0", "macc-faf-formplugin", new Object[0]);
        }
    }

    /**
     * 按编码取系统变量
     * @param code 变量编码
     * @return 系统变量，编码无效时为null
     */
    public static FAFSystemVariableEnum getEnum(String code) {
        for (FAFSystemVariableEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
