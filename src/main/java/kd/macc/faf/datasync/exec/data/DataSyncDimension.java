/*
 * Pairs a dimension record with its row in a sync scheme's dimension mapping entry and derives
 * values from them. The number, type and member filter come from the dimension alone.
 * getDefaultValueText combines the mapping row's default value with the dimension type to build
 * display text: for basedata-like types it loads the member record, and for enum dimensions it
 * scans the enum items.
 */
package kd.macc.faf.datasync.exec.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.common.FAFUtils;
import kd.macc.faf.enums.DimensionTypeEnum;
import kd.macc.faf.fas.FAFIndexBusinessHelper;
import kd.macc.faf.helper.FAFDimensionHelper;

/**
 * 同步的维度：维度（pa_dimension），及其在同步方案中的映射设置（维度映射分录行）
 */
public class DataSyncDimension {

    private static final String ENTITY_ASSISTANTDATA = "bos_assistantdata_detail";

    private final DynamicObject dimension;
    private final DynamicObject setting;

    /**
     * @param dimension 维度
     * @param setting 同步方案维度映射分录行，不涉及同步方案时为null
     */
    public DataSyncDimension(DynamicObject dimension, DynamicObject setting) {
        this.dimension = dimension;
        this.setting = setting;
    }

    /**
     * 维度编码，即模型数据表中的字段标识
     */
    public String getNumber() {
        return dimension.getString("number");
    }

    /**
     * 维度类型
     */
    public DimensionTypeEnum getDimensiontype() {
        return DimensionTypeEnum.getEnum(dimension.getString("dimensiontype"));
    }

    /**
     * 维度成员的过滤条件（基础资料分组、辅助资料类别），无需过滤时为null
     */
    public QFilter getQFilter() {
        return FAFDimensionHelper.getDimensionTypeQFilter(dimension);
    }

    /**
     * 映射设置中默认值（dimdefaultvalue）的显示文本：基础资料、辅助资料为其名称，枚举为枚举名称，其余为默认值本身
     * @return 显示文本，未设默认值时为null
     */
    public String getDefaultValueText() {
        // A null setting is handled like a blank default, so a dimension outside any sync scheme
        // yields null.
        String value = setting == null ? null : setting.getString("dimdefaultvalue");
        DimensionTypeEnum type = getDimensiontype();
        if (StringUtils.isBlank(value) || type == null) {
            return null;
        }
        switch (type) {
            case DATABASE:
            case PERIOD:
            case ASSISTANTDATA:
                // Assistant data members are loaded from a fixed entity, while basedata and period
                // members come from the entity whose id is the dimension source's primary key.
                // dimensionsource must therefore be set for those two types.
                String entity = type == DimensionTypeEnum.ASSISTANTDATA ? ENTITY_ASSISTANTDATA
                        : String.valueOf(dimension.getDynamicObject("dimensionsource").getPkValue());
                // The default is stored as text and is converted to a long only when the
                // dimension's member key type is Long, so the cache lookup uses the key type the
                // entity expects.
                Object pk = Long.class.equals(FAFIndexBusinessHelper.getDimensionPrimaryKeyType(dimension))
                        ? FAFUtils.toLongPkvalue(value) : value;
                DynamicObject member = BusinessDataServiceHelper.loadSingleFromCache(pk, entity);
                // When no member is found, the raw default is returned instead of null; a member
                // id that no longer loads still shows as that id.
                return member == null ? value : member.getString("name");
            case DENUMS:
                // The first enum item whose value equals the default supplies the name, and with
                // no match the raw value is shown.
                return FAFDimensionHelper.getValueMapItems(dimension).stream()
                        .filter(item -> value.equals(item.getValue())).map(item -> item.getName().toString())
                        .findFirst().orElse(value);
            default:
                return value;
        }
    }
}
