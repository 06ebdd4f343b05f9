/*
 * Creates or drops the summary and detail entities that hold an analysis model's data. The create
 * path may first upgrade the model, records the table number and name on the model if none is set,
 * then builds the summary entity and, for new-version models or detail-only calls, the detail
 * entity, each only when MetadataDao.checkNumber returns false for its number. The drop path
 * deletes both forms and clears the model's table fields. Results come back as a status paired
 * with the table number or a failure message.
 */
package kd.macc.faf.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.faf.engine.task.impl.FAFDataEntityCreateTask;
import kd.macc.faf.enums.FAFSyncLogStatusEnum;
import kd.macc.faf.enums.FAFWorkTaskTypeEnum;
import kd.macc.faf.helper.FAFAnalysisModelHelper;
import kd.macc.faf.model.impl.IDataMapEntry;

/**
 * 分析模型数据表工具：创建数据表即生成模型的汇总表、明细表实体，删除数据表即删除这些实体及其数据
 */
public class FAFTableUtil {

    private static final String ENTITY_MODEL = "pa_analysismodel";

    /**
     * 创建或删除分析模型的数据表
     * @param analysisModelId 分析模型ID
     * @param taskType 创建（Create_Table_Task）或删除（Drop_Table_Task）
     * @param tableNumber 数据表编码
     * @param tableName 数据表名称
     * @param upgradeVersion 创建前是否把模型升级为新版本（新版本模型另有明细表）
     * @return 执行结果及说明
     */
    public static IDataMapEntry<FAFSyncLogStatusEnum, String> createOrDropTable(Long analysisModelId, FAFWorkTaskTypeEnum taskType,
                                                                               String tableNumber, String tableName, Boolean upgradeVersion) {
        // Delegates with detailOnly false, so the summary entity is considered as well.
        return createOrDropTable(analysisModelId, taskType, tableNumber, tableName, upgradeVersion, false);
    }

    /**
     * 创建或删除分析模型的数据表
     * <p>创建：模型未记录数据表时记下编码、名称；生成缺少的汇总表实体，新版本模型（或只建明细表时）再生成缺少的明细表实体。
     * 删除：删除汇总表、明细表实体及其数据，清空模型的数据表编码、名称。</p>
     * @param analysisModelId 分析模型ID
     * @param taskType 创建（Create_Table_Task）或删除（Drop_Table_Task）
     * @param tableNumber 数据表编码
     * @param tableName 数据表名称
     * @param upgradeVersion 创建前是否把模型升级为新版本
     * @param detailOnly 是否只创建明细表（模型升级时重建明细表）
     * @return 执行结果及说明：成功时为数据表编码，失败时为原因
     */
    public static IDataMapEntry<FAFSyncLogStatusEnum, String> createOrDropTable(Long analysisModelId, FAFWorkTaskTypeEnum taskType,
                                                                               String tableNumber, String tableName,
                                                                               Boolean upgradeVersion, boolean detailOnly) {
        // The upgrade runs before the model is loaded, so the loaded record and the version check
        // further down see the upgraded state.
        if (Boolean.TRUE.equals(upgradeVersion)) {
            FAFAnalysisModelHelper.upgradeModelVersion(analysisModelId);
        }
        DynamicObject model = BusinessDataServiceHelper.loadSingle(analysisModelId, ENTITY_MODEL);
        if (model == null) {
            return new IDataMapEntry<>(FAFSyncLogStatusEnum.FAILURE, ResManager.loadKDString("分析模型不存在或已删除。",
                    "FAFTableUtil_0", "macc-faf-formplugin", new Object[0]));
        }
        // Entity numbers are derived from the tableNumber argument, not from the number stored on
        // the model.
        String summaryEntity = AnalysisModelUtil.buildEntityNumber(tableNumber);
        String detailEntity = AnalysisModelUtil.buildDetailEntityNumber(tableNumber);
        if (taskType == FAFWorkTaskTypeEnum.Drop_Table_Task) {
            CustomizedDynamicFormBuilderUtil.deleteForm(detailEntity, true);
            CustomizedDynamicFormBuilderUtil.deleteForm(summaryEntity, true);
            // Clearing writes empty strings and saves at once; the drop path returns SUCCESS with
            // the given number once both deletes return.
            setTable(model, "", "");
            return new IDataMapEntry<>(FAFSyncLogStatusEnum.SUCCESS, tableNumber);
        }
        // A table number already on the model is kept, yet the entities below are still built from
        // the tableNumber argument.
        if (StringUtils.isEmpty(model.getString("tablenumber"))) {
            setTable(model, tableNumber, tableName);
        }
        IDataMapEntry<FAFSyncLogStatusEnum, String> result = new IDataMapEntry<>(FAFSyncLogStatusEnum.SUCCESS, tableNumber);
        // The summary entity is rebuilt only when detailOnly is off and checkNumber returns false
        // for its number; otherwise result stays SUCCESS with the table number.
        if (!detailOnly && !MetadataDao.checkNumber(summaryEntity)) {
            result = FAFDataEntityCreateTask.rebuildMeta(model, tableNumber, tableName, false, Boolean.TRUE);
        }
        // The detail step runs only when the summary step did not fail, so a failed summary build
        // is returned as is; with detailOnly true the summary step is skipped and this step needs
        // no new-version check.
        if (result.getKey() == FAFSyncLogStatusEnum.SUCCESS && (detailOnly || FAFAnalysisModelHelper.isModelNewVersion(model))
                && !MetadataDao.checkNumber(detailEntity)) {
            String detailName = String.format(ResManager.loadKDString("%s_明细表", "FAFTableUtil_1", "macc-faf-formplugin", new Object[0]), tableName);
            // Built from number tableNumber + "_d" and a name formatted from tableName, with the
            // fourth argument true where the summary call passes false.
            result = FAFDataEntityCreateTask.rebuildMeta(model, tableNumber + "_d", detailName, true, Boolean.TRUE);
        }
        return result;
    }

    /**
     * Sets both table fields and saves the model at once; shared by the create and drop paths.
     */
    private static void setTable(DynamicObject model, String tableNumber, String tableName) {
        model.set("tablenumber", tableNumber);
        model.set("tablename", tableName);
        SaveServiceHelper.save(new DynamicObject[]{model});
    }
}
