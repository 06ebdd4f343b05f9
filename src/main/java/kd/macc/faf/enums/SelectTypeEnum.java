/*
 * Measure fetch ways coded "1" to "3", each paired with the entry field shown for that way.
 * getName gives each way's display name.
 */
package kd.macc.faf.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 同步方案度量映射的取数方式（度量映射分录的 selecttype），及该方式下填写的分录字段
 */
public enum SelectTypeEnum {
    MEASUREFIELD("1", "measurefield"),
    CONDITION("2", "conditiondesc"),
    DIMMEASURE("3", "dimmeasurefieldname");

    private final String code;
    private final String showControlKey;

    SelectTypeEnum(String code, String showControlKey) {
        this.code = code;
        this.showControlKey = showControlKey;
    }

    public String getCode() {
        return code;
    }

    /**
     * 该取数方式填写的分录字段：有行使用该方式时显示
     */
    public String getShowControlKey() {
        return showControlKey;
    }

    /**
     * 取数方式名称
     */
    public String getName() {
        // MEASUREFIELD shares the default branch. Its text, like the others, is resolved by
        // resource key on every call rather than cached.
        switch (this) {
            case CONDITION:
                return ResManager.loadKDString("按取数规则", "SelectTypeEnum_1", "macc-faf-formplugin", new Object[0]);
            case DIMMEASURE:
                return ResManager.loadKDString("辅助核算度量", "SelectTypeEnum_2", "macc-faf-formplugin", new Object[0]);
            case MEASUREFIELD:
            default:
                return ResManager.loadKDString("数据源度量", "SelectTypeEnum_0", "macc-faf-formplugin", new Object[0]);
        }
    }
}
