/*
 * Derives queries on model data. It finds the detail row ids behind a summary row through the
 * model's detail table, and it builds the member-selection filter for a dimension on top of
 * FAFDimensionHelper.
 */
package kd.macc.faf.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.util.AnalysisModelUtil;

/**
 * 数据查询帮助类
 */
public class FAFDataQueryHelper {

    private static final String FIELD_ID = "id";
    private static final String FIELD_SUMMARY_ID = "summaryid";

    /**
     * 取汇总数据的明细数据ID：模型明细表中 summaryid 为该汇总数据的行
     * @param summaryId 汇总数据ID
     * @param anaModelId 分析模型ID
     * @return 明细数据ID，没有明细（如系统生成的计算度量数据）时为空数组
     */
    public static Object[] getDetailIdsBySummaryId(long summaryId, long anaModelId) {
        DynamicObject model = FAFAnalysisModelHelper.loadAnalysisModel(anaModelId);
        // The detail entity name is derived from the model's tablenumber, so the model must exist
        // and already have its data table.
        String detailEntity = AnalysisModelUtil.buildDetailEntityNumber(model.getString("tablenumber"));
        return QueryServiceHelper.query(detailEntity, FIELD_ID, new QFilter(FIELD_SUMMARY_ID, "=", summaryId).toArray())
                .stream().map(row -> row.getLong(FIELD_ID)).toArray();
    }

    /**
     * 维度成员选择（F7）的过滤条件：按维度配置的分组或辅助资料类别过滤，无需过滤时为不限制的条件
     * @param dimension 维度（pa_dimension）
     * @return 过滤条件，不为null
     */
    public static QFilter getDimensionF7SelectQFilter(DynamicObject dimension) {
        QFilter filter = FAFDimensionHelper.getDimensionTypeQFilter(dimension);
        // The condition id is not null matches every row, so callers always get a filter they can
        // combine without a null check.
        return filter != null ? filter : new QFilter(FIELD_ID, "is not null", null);
    }
}
