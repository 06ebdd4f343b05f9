package kd.macc.faf.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.dto.SourceToModelTableMappingDTO;
import kd.macc.faf.util.AnalysisModelUtil;

/**
 * 模型数据表帮助类
 */
public class FAFTableDataHelper {

    private static final String SOURCE_FIELDS = "id,sourceformid,sourcebillid";

    /**
     * 查询模型明细数据的来源单据，只返回有来源单据的行
     * @param analysisModelId 分析模型ID
     * @param isSummaryId ids 是否为汇总数据ID（是则取其全部明细的来源）
     * @param ids 明细数据ID或汇总数据ID
     * @return 每个有来源的明细行一条
     */
    public static List<SourceToModelTableMappingDTO> transformQuerySourceModelTable(Long analysisModelId, boolean isSummaryId, Long... ids) {
        List<SourceToModelTableMappingDTO> result = new ArrayList<>(ids.length);
        QFilter filter = new QFilter(isSummaryId ? "summaryid" : "id", "in", ids);
        for (DynamicObject row : QueryServiceHelper.query(detailEntity(analysisModelId), SOURCE_FIELDS, filter.toArray())) {
            if (StringUtils.isNotEmpty(row.getString("sourceformid"))) {
                result.add(toMapping(row));
            }
        }
        return result;
    }

    /**
     * 查询一条模型明细数据的来源单据
     * @param analysisModelId 分析模型ID
     * @param id 明细数据ID
     * @return 来源对应，明细数据不存在时为null；无来源时来源表单为空文本
     */
    public static SourceToModelTableMappingDTO queryOneSourceToModelTableMapping(Long analysisModelId, Long id) {
        DynamicObject row = QueryServiceHelper.queryOne(detailEntity(analysisModelId), SOURCE_FIELDS, new QFilter("id", "=", id).toArray());
        return row == null ? null : toMapping(row);
    }

    private static String detailEntity(Long analysisModelId) {
        DynamicObject analysisModel = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel");
        return AnalysisModelUtil.buildDetailEntityNumber(analysisModel.getString("tablenumber"));
    }

    private static SourceToModelTableMappingDTO toMapping(DynamicObject row) {
        return new SourceToModelTableMappingDTO(row.getLong("id"), row.getString("sourceformid"), row.getLong("sourcebillid"));
    }
}
