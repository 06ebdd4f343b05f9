/*
 * Static helpers for index editing and test calculation. One collects an index's selectable
 * dimension ids. One turns report query custom parameters into an FAFIndex calculation model. The
 * other two map a pa_dimension object to its member filter and to the Java type of its values in
 * model data.
 */
package kd.macc.faf.fas;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.common.FAFUtils;
import kd.macc.faf.enums.FAFDimensionTypeEnum;
import kd.macc.faf.fas.index.FAFIndexDynamicObject;
import kd.macc.faf.fas.index.model.FAFIndex;
import kd.macc.faf.helper.FAFDimensionHelper;

/**
 * 财务分析指标业务帮助类
 */
public class FAFIndexBusinessHelper {

    /**
     * 报表查询参数中的指标ID
     */
    public static final String PARAM_PK_VALUE = "pkValue";
    /**
     * 报表查询参数中的维度参数：维度ID到所选维度值（数组）的映射
     */
    public static final String PARAM_PARAMS = "params";
    /**
     * 报表查询参数中按变量取值的维度设置：dimensionid、comparetype、variable
     */
    public static final String PARAM_MATCHS = "matchs";
    /**
     * 报表查询参数中的值类型编码，多个以逗号分隔
     */
    public static final String PARAM_COMPARISONTYPE = "comparisontype";
    /**
     * 报表查询参数中是否输出计算过程（"true"/"false"）
     */
    public static final String PARAM_INCLUDE_PROCESS = "includeProcess";

    /**
     * 指标可选的全部维度ID：基础指标为其分析模型的维度，复合指标为公式中各指标共同的维度
     * @param pkValue 指标ID
     * @return 维度ID（可修改的列表）
     */
    public static List<Object> loadAllDimensionIds(Object pkValue) {
        // A new list is built on each call, so the caller may change it. Order follows
        // getAllDimensions of the root.
        List<Object> ids = new ArrayList<>();
        for (DynamicObject dimension : FAFIndexDynamicObject.create(pkValue).getRoot().getAllDimensions()) {
            ids.add(dimension.getPkValue());
        }
        return ids;
    }

    /**
     * 由报表查询参数构建指标的计算模型：指标、维度参数、按变量取值的维度设置、值类型、是否输出计算过程
     * @param queryParam 报表查询参数，其自定义参数由指标试计算界面填写
     * @return 指标的计算模型
     */
    public static FAFIndex buildFasIndex(ReportQueryParam queryParam) {
        Map<String, Object> customParam = queryParam.getCustomParam();
        Map<Long, Object[]> params = FAFUtils.cast(customParam.get(PARAM_PARAMS));
        // The dimension params and the comparison-type text go straight into calculate; matchs and
        // the process flag are set on the returned model afterwards.
        FAFIndex fasIndex = FAFIndexDynamicObject.create(customParam.get(PARAM_PK_VALUE))
                .calculate(params, (String) customParam.get(PARAM_COMPARISONTYPE));
        fasIndex.setMatchs(FAFUtils.cast(customParam.get(PARAM_MATCHS)));
        // A missing flag becomes the text "null", which parseBoolean reads as false; only "true",
        // in any letter case, turns process output on.
        fasIndex.setIncludeProcess(Boolean.parseBoolean(String.valueOf(customParam.get(PARAM_INCLUDE_PROCESS))));
        return fasIndex;
    }

    /**
     * 维度成员的过滤条件：基础资料维度按其分组字段与分组，辅助资料维度按其辅助资料类别
     * @param dimension 维度（pa_dimension）
     * @return 过滤条件，无需过滤时为null
     */
    public static QFilter getQFilterByDimension(DynamicObject dimension) {
        return FAFDimensionHelper.getDimensionTypeQFilter(dimension);
    }

    /**
     * 维度在模型数据表中取值的类型：基础资料（含期间）维度为其基础资料主键的类型，辅助资料维度为Long，
     * 日期维度为Date，枚举及其他维度为String
     * @param dimension 维度（pa_dimension）
     * @return 值的类型
     */
    public static Class<?> getDimensionPrimaryKeyType(DynamicObject dimension) {
        String dimensionType = dimension.getString("dimensiontype");
        if (FAFDimensionTypeEnum.DATABASE.eqScene(dimensionType)) {
            DynamicObject source = dimension.getDynamicObject("dimensionsource");
            if (source != null) {
                // The data entity is looked up by the source's primary key. Any key type other
                // than String is reported as Long, and a missing source also defaults to Long.
                Class<?> type = EntityMetadataCache.getDataEntityType(String.valueOf(source.getPkValue()))
                        .getPrimaryKey().getPropertyType();
                return String.class.equals(type) ? String.class : Long.class;
            }
            return Long.class;
        } else if (FAFDimensionTypeEnum.ASSISTANTDATA.eq(dimensionType)) {
            return Long.class;
        } else if (FAFDimensionTypeEnum.DATE.eq(dimensionType)) {
            return Date.class;
        }
        return String.class;
    }
}
