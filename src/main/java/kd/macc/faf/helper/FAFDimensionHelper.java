/*
 * Answers questions about dimensions (pa_dimension): whether a model with a built data table uses
 * a dimension, which filter limits its members, what its enum items are, and which rows map it to
 * a multidimensional data service. The member filter depends on the dimension type. Assistant data
 * filters by category, base data and period filter by the configured type field and group, and
 * other types are not filtered. idOf and isEmptyId normalise reference values, so the filter works
 * whether a field holds a loaded object or a bare id.
 */
package kd.macc.faf.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.enums.FAFDimensionTypeEnum;
import kd.macc.faf.enums.ImportSystemSourceTypeEnum;

/**
 * 维度帮助类
 */
public class FAFDimensionHelper {

    private static final String ENTITY_DIMENSION_MAPPING = "pa_olapdimmapping";
    /**
     * Both mapping queries select this same field list, so they return rows of the same shape.
     */
    private static final String DIMENSION_MAPPING_FIELDS = "id,dimension,systemsource,olapnumber,immodel,imdimension";

    private static final String FIELD_DIMENSION_TYPE = "dimensiontype";
    private static final String FIELD_TYPE_FIELD = "typefield";
    private static final String FIELD_GROUP = "group";
    private static final String FIELD_ASSISTANT_SOURCE = "assistantsource";
    private static final String FIELD_DIMENSION = "dimension";
    private static final String FIELD_SYSTEM_SOURCE = "systemsource";
    private static final String ENTRY_ENUMS = "entryentityenums";
    private static final String FIELD_ENUM_TITLE = "title";
    private static final String FIELD_ENUM_VALUE = "value";

    /**
     * 维度是否已被已建数据表的分析模型使用
     * @param dimensionId 维度ID
     */
    public static boolean dimensionAlreadyCreateModeling(Long dimensionId) {
        // A model counts only once its tablenumber is filled. A model that merely lists the
        // dimension but has no table yet gives false.
        return BusinessDataServiceHelper.loadFromCache("pa_analysismodel",
                new QFilter("dimension_entry.dimension", "=", dimensionId).toArray()).values().stream()
                .anyMatch(model -> StringUtils.isNotBlank(model.getString("tablenumber")));
    }

    /**
     * 按维度的配置过滤其成员：
     * 基础资料（含期间）维度设了分组字段和分组时，为“分组字段 = 分组”；辅助资料维度为“类别 = 辅助资料来源”
     * @param dimension 维度（pa_dimension）
     * @return 过滤条件，无需过滤时为null
     */
    public static QFilter getDimensionTypeQFilter(DynamicObject dimension) {
        if (dimension == null) {
            return null;
        }
        String dimensionType = dimension.getString(FIELD_DIMENSION_TYPE);
        if (FAFDimensionTypeEnum.ASSISTANTDATA.eq(dimensionType)) {
            // The assistant source may be a loaded object or an id; idOf reduces either one to the
            // id that is compared with group.
            return new QFilter(FIELD_GROUP, "=", idOf(dimension.get(FIELD_ASSISTANT_SOURCE)));
        }
        // eqScene is used instead of eq, so dimension types treated as base data, such as period,
        // share this branch.
        if (FAFDimensionTypeEnum.DATABASE.eqScene(dimensionType)) {
            String typeField = dimension.getString(FIELD_TYPE_FIELD);
            Object groupId = idOf(dimension.get(FIELD_GROUP));
            // A filter needs both a type field and a non-empty group. With type field group and
            // group id 10 the filter is group = 10, while a group id of 0 or a blank group gives
            // no filter.
            if (StringUtils.isNotBlank(typeField) && !isEmptyId(groupId)) {
                return new QFilter(typeField, "=", groupId);
            }
        }
        return null;
    }

    /**
     * 查询维度与多维数据服务（BCM/EPM）维度的映射
     * @param dimensionIds 维度ID
     * @param systemSource 来源系统，为null时不按来源系统过滤
     * @return 映射行：id, dimension（维度ID）, systemsource, olapnumber, immodel（多维模型ID）, imdimension（多维维度ID）
     */
    public static DynamicObjectCollection queryDimensionMappingByDimensionIds(Collection<?> dimensionIds, ImportSystemSourceTypeEnum systemSource) {
        QFilter filter = new QFilter(FIELD_DIMENSION, "in", dimensionIds);
        if (systemSource != null) {
            // The return value of and() is discarded, so the code relies on the condition being
            // added to filter itself.
            filter.and(new QFilter(FIELD_SYSTEM_SOURCE, "=", systemSource.getCode()));
        }
        return QueryServiceHelper.query(ENTITY_DIMENSION_MAPPING, DIMENSION_MAPPING_FIELDS, filter.toArray());
    }

    /**
     * 查询分析体系下维度与多维数据服务维度的映射
     * @param anaSystemId 分析体系ID
     * @param systemSource 来源系统，为null时不按来源系统过滤
     * @return 映射行，同 {@link #queryDimensionMappingByDimensionIds}
     */
    public static DynamicObjectCollection queryDimensionMappingByAnaSystem(long anaSystemId, ImportSystemSourceTypeEnum systemSource) {
        // The path dimension.system goes from the mapping row to the dimension's analysis system,
        // so all mappings of that system are found without listing dimension ids.
        QFilter filter = new QFilter(FIELD_DIMENSION + ".system", "=", anaSystemId);
        if (systemSource != null) {
            filter.and(new QFilter(FIELD_SYSTEM_SOURCE, "=", systemSource.getCode()));
        }
        return QueryServiceHelper.query(ENTITY_DIMENSION_MAPPING, DIMENSION_MAPPING_FIELDS, filter.toArray());
    }

    /**
     * 枚举维度的枚举项：维度枚举分录中的各行，值为枚举值，名称为枚举名称
     * @param dimension 维度（pa_dimension）
     * @return 枚举项，按分录顺序；维度没有枚举分录时为空
     */
    public static List<ValueMapItem> getValueMapItems(DynamicObject dimension) {
        List<ValueMapItem> items = new ArrayList<>();
        if (dimension == null) {
            return items;
        }
        DynamicObject source = dimension;
        if (!dimension.containsProperty(ENTRY_ENUMS) || dimension.getDynamicObjectCollection(ENTRY_ENUMS) == null) {
            // 引用中带出的维度可能不含分录，按ID重新加载
            source = BusinessDataServiceHelper.loadSingleFromCache(dimension.getPkValue(), "pa_dimension");
        }
        // If the reload found nothing, or the entry is still absent, an empty list is returned
        // instead of null.
        if (source == null || source.getDynamicObjectCollection(ENTRY_ENUMS) == null) {
            return items;
        }
        for (DynamicObject row : source.getDynamicObjectCollection(ENTRY_ENUMS)) {
            // The first ValueMapItem argument is null; only the value and the name are filled.
            items.add(new ValueMapItem(null, row.getString(FIELD_ENUM_VALUE), new LocaleString(row.getString(FIELD_ENUM_TITLE))));
        }
        return items;
    }

    // 引用字段的值：基础资料为其ID，已是ID时原样返回
    private static Object idOf(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    /**
     * A numeric 0 counts as empty, as do null and blank text. For example, 0L and " " are empty,
     * while 5L is not.
     */
    private static boolean isEmptyId(Object id) {
        if (id instanceof Number) {
            return ((Number) id).longValue() == 0L;
        }
        return id == null || StringUtils.isBlank(id.toString());
    }
}
