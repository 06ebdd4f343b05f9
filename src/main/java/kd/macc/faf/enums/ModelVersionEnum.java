/*
 * Holds one version constant coded "1", read through getCodeStr.
 */
package kd.macc.faf.enums;

/**
 * 分析模型数据表版本
 */
public enum ModelVersionEnum {
    // 新版本：汇总表之外另有明细表
    new_version("1");

    private final String codeStr;

    ModelVersionEnum(String codeStr) {
        this.codeStr = codeStr;
    }

    public String getCodeStr() {
        return codeStr;
    }
}
