/*
 * Lists the three check results, each with a code matching a rule row's promptmode and a display
 * color. getEnum resolves a stored code back to its constant.
 */
package kd.macc.faf.bservice.check;

/**
 * 数据检查结果（即规则分录的提示方式），编码与规则分录的 promptmode 字段一致
 */
public enum DataCheckResultEnum {
    /**
     * 通过
     */
    PASS("1", "#1BA854"),
    /**
     * 提示
     */
    TIP("2", "#FF991C"),
    /**
     * 错误
     */
    ERRO("3", "#FB2323");

    private final String code;
    /**
     * Hex RGB color text used as the font color when the result is displayed.
     */
    private final String foreColor;

    DataCheckResultEnum(String code, String foreColor) {
        this.code = code;
        this.foreColor = foreColor;
    }

    public String getCode() {
        return code;
    }

    /**
     * 结果在界面上显示的字体颜色
     */
    public String getForeColor() {
        return foreColor;
    }

    /**
     * 按编码取检查结果
     * @param code 检查结果编码
     * @return 检查结果，编码无效时为null
     */
    public static DataCheckResultEnum getEnum(String code) {
        // The loop matches codes by exact string equality, so a null code, or one with extra
        // spaces such as " 1", finds nothing and returns null.
        for (DataCheckResultEnum result : values()) {
            if (result.code.equals(code)) {
                return result;
            }
        }
        return null;
    }
}
