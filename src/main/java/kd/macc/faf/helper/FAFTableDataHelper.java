/*
 * Links model detail rows back to their source bills and makes sure a model's data table entities
 * exist. Detail queries go through detailEntity, which derives the detail entity name from the
 * model's tablenumber, and toMapping turns each row into its id, source form and source bill.
 * checkAndRebuildEntity checks the summary entity and, for new-version models, the detail entity;
 * it asks FAFTableUtil to create the tables when either is absent, and a failed result becomes a
 * KDBizException.
 */
package kd.macc.faf.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.dto.SourceToModelTableMappingDTO;
import kd.macc.faf.enums.FAFSyncLogStatusEnum;
import kd.macc.faf.enums.FAFWorkTaskTypeEnum;
import kd.macc.faf.model.impl.IDataMapEntry;
import kd.macc.faf.util.AnalysisModelUtil;
import kd.macc.faf.util.FAFTableUtil;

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
        // The capacity is only a hint, because with summary ids each id may stand for many detail
        // rows.
        List<SourceToModelTableMappingDTO> result = new ArrayList<>(ids.length);
        // One query serves both cases by switching the field: summaryid selects all details of the
        // given summaries, while id selects the rows themselves.
        QFilter filter = new QFilter(isSummaryId ? "summaryid" : "id", "in", ids);
        for (DynamicObject row : QueryServiceHelper.query(detailEntity(analysisModelId), SOURCE_FIELDS, filter.toArray())) {
            // Rows with an empty source form have no source bill and are skipped here, whereas
            // queryOneSourceToModelTableMapping still returns such a row.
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

    /**
     * 校验分析模型的数据表实体，缺少时重新生成（见 {@link #checkAndRebuildEntity(Long, String)}）
     * @param analysisModelId 分析模型ID
     */
    public static void checkAndRebuildEntity(Long analysisModelId) {
        DynamicObject model = BusinessDataServiceHelper.loadSingle(analysisModelId, "pa_analysismodel");
        if (model != null) {
            // Passes on the model's own tablenumber; the overload then loads the model again.
            checkAndRebuildEntity(analysisModelId, model.getString("tablenumber"));
        }
    }

    /**
     * 校验分析模型的数据表实体：已建数据表的模型缺少汇总表实体，或新版本模型缺少明细表实体时，重新生成
     * @param analysisModelId 分析模型ID
     * @param tableNumber 数据表编码，为空时不处理
     * @throws KDBizException 重新生成失败
     */
    public static void checkAndRebuildEntity(Long analysisModelId, String tableNumber) {
        DynamicObject model = BusinessDataServiceHelper.loadSingle(analysisModelId, "pa_analysismodel");
        // With no model or no table number there is no data table to check.
        if (model == null || StringUtils.isEmpty(tableNumber)) {
            return;
        }
        // && binds tighter than ||, so the table counts as missing when the summary entity is
        // absent, or when the model is new version and the detail entity is absent. An old-version
        // model that has only the summary entity is therefore not missing.
        boolean missing = !MetadataDao.checkNumber(AnalysisModelUtil.buildEntityNumber(tableNumber))
                || FAFAnalysisModelHelper.isModelNewVersion(model) && !MetadataDao.checkNumber(AnalysisModelUtil.buildDetailEntityNumber(tableNumber));
        if (missing) {
            IDataMapEntry<FAFSyncLogStatusEnum, String> result = FAFTableUtil.createOrDropTable(analysisModelId,
                    FAFWorkTaskTypeEnum.Create_Table_Task, tableNumber, model.getString("tablename"), Boolean.FALSE);
            // Any status other than SUCCESS stops the call with the message carried in the
            // result's value.
            if (result.getKey() != FAFSyncLogStatusEnum.SUCCESS) {
                throw new KDBizException(result.getValue());
            }
        }
    }

    private static String detailEntity(Long analysisModelId) {
        // Uses the cached model; the model must exist, because its tablenumber determines the
        // detail entity.
        DynamicObject analysisModel = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel");
        return AnalysisModelUtil.buildDetailEntityNumber(analysisModel.getString("tablenumber"));
    }

    private static SourceToModelTableMappingDTO toMapping(DynamicObject row) {
        return new SourceToModelTableMappingDTO(row.getLong("id"), row.getString("sourceformid"), row.getLong("sourcebillid"));
    }
}
