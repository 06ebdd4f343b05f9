/*
 * Resolves an analysis model's summary and detail entity names and traces execution-generated
 * detail rows back to their source summary row. The constructor loads the model from cache and
 * derives both entity names from its table number. traceThrow queries one detail row and builds a
 * TraceInfo whose filters select the details produced alongside it.
 */
package kd.macc.faf.datareview;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.dataquery.dto.ModelDynamicVO;
import kd.macc.faf.dataquery.dto.TraceInfo;
import kd.macc.faf.util.AnalysisModelUtil;

/**
 * 分析模型数据查询：模型的汇总表、明细表，及明细数据的执行过程追溯
 */
public class AnalysisModelDataQuery {

    private static final String FIELD_EXEC_PARENT = "execparentbillid";
    private static final String FIELD_EXEC_LOG = "execlogid";
    private static final String FIELD_SUB_EXEC_LOG = "subexeclogid";

    private final ModelDynamicVO modelVo;

    /**
     * @param modelId 分析模型ID
     */
    public AnalysisModelDataQuery(Long modelId) {
        DynamicObject analysisModel = BusinessDataServiceHelper.loadSingleFromCache(modelId, "pa_analysismodel");
        if (analysisModel == null) {
            // Fails here so that modelVo is never built for a model that does not exist.
            throw new KDBizException(ResManager.loadKDString("分析模型不存在。", "AnalysisModelDataQuery_0", "macc-faf-formplugin", new Object[0]));
        }
        String tableNumber = analysisModel.getString("tablenumber");
        modelVo = new ModelDynamicVO(AnalysisModelUtil.buildEntityNumber(tableNumber), AnalysisModelUtil.buildDetailEntityNumber(tableNumber));
    }

    /**
     * 模型的汇总表、明细表
     */
    public ModelDynamicVO getModelVo() {
        return modelVo;
    }

    /**
     * 追溯执行过程生成的明细数据：来源为执行所取的汇总行，目标为同一次执行（执行日志、子执行日志）由该汇总行生成的明细；
     * 目标汇入来源汇总行本身时合并计算
     * @param detailId 明细数据ID
     * @return 追溯信息
     */
    public TraceInfo traceThrow(Long detailId) {
        DynamicObject detail = QueryServiceHelper.queryOne(modelVo.getEntityname_D(),
                String.join(",", "summaryid", "createstamp", FIELD_EXEC_PARENT, FIELD_EXEC_LOG, FIELD_SUB_EXEC_LOG),
                new QFilter("id", "=", detailId).toArray());
        if (detail == null) {
            throw new KDBizException(ResManager.loadKDString("明细数据不存在。", "AnalysisModelDataQuery_1", "macc-faf-formplugin", new Object[0]));
        }
        // execparentbillid holds the id of the summary row the execution took; 0 means the row
        // came from no execution, so it has no source to trace.
        long sourceId = detail.getLong(FIELD_EXEC_PARENT);
        if (sourceId == 0L) {
            throw new KDBizException(ResManager.loadKDString("该数据不是执行过程生成的数据，无法追溯来源。", "AnalysisModelDataQuery_2", "macc-faf-formplugin", new Object[0]));
        }
        // The targets are detail rows that share this source, execution log and sub-execution log,
        // that is, those written together in one run.
        QFilter[] targetFilters = {new QFilter(FIELD_EXEC_PARENT, "=", sourceId),
                new QFilter(FIELD_EXEC_LOG, "=", detail.getLong(FIELD_EXEC_LOG)),
                new QFilter(FIELD_SUB_EXEC_LOG, "=", detail.getLong(FIELD_SUB_EXEC_LOG))};
        // The flag is true when the detail's own summaryid equals the source id, meaning the
        // targets roll into that summary row. createstamp is passed through unchanged.
        return new TraceInfo(sourceId, modelVo.getEntityname(), modelVo.getEntityname_D(), Arrays.asList(targetFilters),
                detail.getLong("summaryid") == sourceId, detail.getLong("createstamp"));
    }
}
