/*
 * Builds or rebuilds the entity for one analysis model data table and saves it. rebuildMeta fills
 * a form builder in a fixed order: app, model type, business unit and DB route first, then the
 * missing system fields from addSystemFields, then the model's own fields from EntityMetaHelper,
 * and finally the save. Success and failure both come back as an IDataMapEntry instead of an
 * exception. On success it carries the entity number; on failure it carries the reason text.
 */
package kd.macc.faf.engine.task.impl;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.entity.businessfield.CreateDateField;
import kd.macc.faf.enums.FAFSyncLogStatusEnum;
import kd.macc.faf.helper.EntityMetaHelper;
import kd.macc.faf.model.impl.IDataMapEntry;
import kd.macc.faf.util.AnalysisModelUtil;
import kd.macc.faf.util.CustomizedDynamicFormBuilderUtil;
import kd.macc.faf.util.CustomizedFormBuilderInfo;

/**
 * 分析模型数据表实体的创建任务：按模型的维度、度量及系统字段生成汇总表、明细表实体
 * <p>汇总表、明细表都有系统字段 del、collectstatus、createtime、operationstatus、offstatus、datastatus、
 * importbatch、situationtype、dimhash；明细表另有 createstamp、summaryid、sourceformid、sourcebillid、
 * execlogid、subexeclogid、execparentbillid。</p>
 */
public class FAFDataEntityCreateTask {
    private static final Log logger = LogFactory.getLog(FAFDataEntityCreateTask.class);

    /**
     * 模型数据表实体所属应用
     */
    public static final String BIZ_APP_ID = "2UK0B8T0A=WJ";
    /**
     * Business unit assigned to every entity built here, together with BIZ_APP_ID.
     */
    private static final String BIZ_UNIT_ID = "2XF5B1YXIBCY";
    /**
     * Model type handed to the builder for every entity this class creates.
     */
    private static final String MODEL_TYPE = "BaseFormModel";
    /**
     * All model data tables built here share this database route.
     */
    private static final String DB_ROUTE = "fias";
    /**
     * Shared default "0" for the status combos, the import batch text and the detail table's ID
     * fields.
     */
    private static final String STATUS_DEFAULT = "0";

    /**
     * 生成或重构模型数据表实体：补齐系统字段、模型的维度与度量字段并关联模型，保存实体页面
     * @param model 分析模型
     * @param tableNumber 数据表编码（明细表为汇总表编码加 _d）
     * @param tableName 数据表名称
     * @param isDetail 是否为明细表
     * @param isNew 是否新建实体（实体已存在时新建失败）
     * @return 执行结果及说明（失败原因）
     */
    public static IDataMapEntry<FAFSyncLogStatusEnum, String> rebuildMeta(DynamicObject model, String tableNumber, String tableName,
                                                                         boolean isDetail, Boolean isNew) {
        // Derives the entity key from the table number. The same key is used for the builder, the
        // dimhash index name and the success result.
        String entityNumber = AnalysisModelUtil.buildEntityNumber(tableNumber);
        try {
            // Any RuntimeException from here to the save check is logged and turned into a FAILURE
            // result, so callers never see it thrown.
            CustomizedFormBuilderInfo builderInfo = CustomizedDynamicFormBuilderUtil.createCustomizedFormBuilderInfo(
                    entityNumber, tableName, BIZ_APP_ID, MODEL_TYPE);
            builderInfo.setBizUnitId(BIZ_UNIT_ID);
            builderInfo.setDbRoute(DB_ROUTE);
            // Runs after the builder exists, because it reads the builder's current item keys to
            // decide which fields are missing.
            addSystemFields(builderInfo, entityNumber, isDetail);
            // Adds the model's dimension and measure fields to the same builder, so they are saved
            // in the one call below.
            EntityMetaHelper.constructMetadataList(builderInfo, model);
            // isNew goes straight to the save. The save's outcome map is then judged by
            // checkDesignerDataSaveResult.
            Map<String, Object> result = CustomizedDynamicFormBuilderUtil.SaveEntityPage(builderInfo, isNew);
            if (!CustomizedDynamicFormBuilderUtil.checkDesignerDataSaveResult(builderInfo, result, false)) {
                // If the result map has no "message" entry, String.valueOf turns the absent value
                // into the text "null".
                return new IDataMapEntry<>(FAFSyncLogStatusEnum.FAILURE, String.valueOf(result.get("message")));
            }
            return new IDataMapEntry<>(FAFSyncLogStatusEnum.SUCCESS, entityNumber);
        } catch (RuntimeException e) {
            // The entity number is logged, so a failed table can be traced even when the exception
            // message is empty.
            logger.error("FAFDataEntityCreateTask rebuildMeta error: " + entityNumber, e);
            return new IDataMapEntry<>(FAFSyncLogStatusEnum.FAILURE, e.getMessage());
        }
    }

    // 补齐缺少的系统字段
    private static void addSystemFields(CustomizedFormBuilderInfo builderInfo, String entityNumber, boolean isDetail) {
        // Keys already on the entity. Every add below is skipped for a key in this list, so a
        // repeated rebuild adds no duplicates.
        List<String> keys = builderInfo.getEntityMeta().getItems().stream().map(AbstractElement::getKey).collect(Collectors.toList());
        // Each row pairs a field key with its localized caption; all six become combos defaulting
        // to "0".
        String[][] statusFields = {
                {"del", ResManager.loadKDString("删除标记", "FAFDataEntityCreateTask_0", "macc-faf-formplugin", new Object[0])},
                {"collectstatus", ResManager.loadKDString("汇总状态", "FAFDataEntityCreateTask_1", "macc-faf-formplugin", new Object[0])},
                {"operationstatus", ResManager.loadKDString("操作状态", "FAFDataEntityCreateTask_2", "macc-faf-formplugin", new Object[0])},
                {"offstatus", ResManager.loadKDString("抵消状态", "FAFDataEntityCreateTask_3", "macc-faf-formplugin", new Object[0])},
                {"datastatus", ResManager.loadKDString("数据状态", "FAFDataEntityCreateTask_4", "macc-faf-formplugin", new Object[0])},
                {"situationtype", ResManager.loadKDString("情景类型", "FAFDataEntityCreateTask_5", "macc-faf-formplugin", new Object[0])}};
        for (String[] field : statusFields) {
            if (!keys.contains(field[0])) {
                builderInfo.addComboField(field[0], field[1], STATUS_DEFAULT, Collections.emptyMap());
            }
        }
        if (!keys.contains("createtime")) {
            builderInfo.addField(CreateDateField.class, "createtime", ResManager.loadKDString("创建时间", "FAFDataEntityCreateTask_6", "macc-faf-formplugin", new Object[0]), "");
        }
        if (!keys.contains("importbatch")) {
            // Import batch is text of length 255, defaulting to "0".
            builderInfo.addTextField("importbatch", ResManager.loadKDString("导入批次号", "FAFDataEntityCreateTask_7", "macc-faf-formplugin", new Object[0]), 255, STATUS_DEFAULT);
        }
        if (!keys.contains("dimhash")) {
            // Hash text is limited to 16 characters.
            builderInfo.addTextField("dimhash", ResManager.loadKDString("多维度哈希值", "FAFDataEntityCreateTask_8", "macc-faf-formplugin", new Object[0]), 16, "");
            // The index exists only when dimhash is newly added here. For entity "abc" it is named
            // "idx_abcdimhash" on column "fdimhash".
            builderInfo.setTableIndexMap(Collections.singletonMap("idx_" + entityNumber + "dimhash", "fdimhash"));
        }
        // A summary table stops here with at most 9 system fields. A detail table goes on to add
        // up to 7 more.
        if (!isDetail) {
            return;
        }
        if (!keys.contains("sourceformid")) {
            // Source form key is text of length 100 with an empty default.
            builderInfo.addTextField("sourceformid", ResManager.loadKDString("来源单据实体", "FAFDataEntityCreateTask_9", "macc-faf-formplugin", new Object[0]), 100, "");
        }
        String[][] idFields = {
                {"createstamp", ResManager.loadKDString("创建时间戳", "FAFDataEntityCreateTask_10", "macc-faf-formplugin", new Object[0])},
                {"summaryid", ResManager.loadKDString("汇总数据ID", "FAFDataEntityCreateTask_11", "macc-faf-formplugin", new Object[0])},
                {"sourcebillid", ResManager.loadKDString("来源单据ID", "FAFDataEntityCreateTask_12", "macc-faf-formplugin", new Object[0])},
                {"execlogid", ResManager.loadKDString("执行日志ID", "FAFDataEntityCreateTask_13", "macc-faf-formplugin", new Object[0])},
                {"subexeclogid", ResManager.loadKDString("子执行日志ID", "FAFDataEntityCreateTask_14", "macc-faf-formplugin", new Object[0])},
                {"execparentbillid", ResManager.loadKDString("上级数据ID", "FAFDataEntityCreateTask_16", "macc-faf-formplugin", new Object[0])}};
        // The six detail ID fields become big-integer fields with default "0".
        for (String[] field : idFields) {
            if (!keys.contains(field[0])) {
                builderInfo.addBigIntField(field[0], field[1], STATUS_DEFAULT);
            }
        }
    }
}
