/*
 * Creates, saves and deletes the runtime entity and form metadata of model data tables, and fills
 * default values into their rows. createCustomizedFormBuilderInfo loads existing metadata or
 * starts empty metadata and wraps it with the app id and model type. SaveEntityPage persists both
 * and returns a success and message map, which checkDesignerDataSaveResult reads and can turn into
 * an exception. judgeExistField, updateDefaultValue and deleteForm work on an entity by its
 * number, and judgeExistField gives false for an entity with no metadata.
 */
package kd.macc.faf.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 动态构建、保存实体页面（模型数据表）的工具
 */
public class CustomizedDynamicFormBuilderUtil {

    /**
     * 取实体的构建信息：实体已存在时读取其实体、表单元数据，否则新建空元数据
     * @param entityNumber 实体标识
     * @param entityName 实体名称
     * @param bizAppId 所属应用
     * @param modelType 模型类型
     */
    public static CustomizedFormBuilderInfo createCustomizedFormBuilderInfo(String entityNumber, String entityName,
                                                                            String bizAppId, String modelType) {
        EntityMetadata entityMeta;
        FormMetadata formMeta;
        // An existing entity is edited from its runtime metadata, so the later save updates it;
        // both entity and form ids are looked up by the same number.
        if (MetadataDao.checkNumber(entityNumber)) {
            entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(
                    MetadataDao.getIdByNumber(entityNumber, MetaCategory.Entity), MetaCategory.Entity);
            formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(
                    MetadataDao.getIdByNumber(entityNumber, MetaCategory.Form), MetaCategory.Form);
        } else {
            entityMeta = new EntityMetadata();
            entityMeta.setKey(entityNumber);
            formMeta = new FormMetadata(entityNumber);
        }
        // The name is set in both branches, so renaming an existing entity also takes effect.
        entityMeta.setName(new LocaleString(entityName));
        return new CustomizedFormBuilderInfo(entityMeta, formMeta, bizAppId, modelType);
    }

    /**
     * 保存实体页面：实体、表单元数据一并保存，实体归属构建信息中的应用
     * @param builderInfo 构建信息
     * @param isNew 是否新建页面
     * @return 保存结果：success、message
     */
    public static Map<String, Object> SaveEntityPage(CustomizedFormBuilderInfo builderInfo, Boolean isNew) {
        Map<String, Object> result = new HashMap<>();
        EntityMetadata entityMeta = builderInfo.getEntityMeta();
        // Only a new page is rejected when the number exists; with isNew false or null the save
        // goes ahead on the existing entity.
        if (Boolean.TRUE.equals(isNew) && MetadataDao.checkNumber(entityMeta.getKey())) {
            result.put("success", false);
            result.put("message", String.format(ResManager.loadKDString("实体%s已存在。",
                    "CustomizedDynamicFormBuilderUtil_0", "macc-faf-formplugin"), entityMeta.getKey()));
            return result;
        }
        // The app id is set on every save, for new and existing entities alike.
        entityMeta.setBizappId(builderInfo.getBizAppId());
        MetadataDao.save(entityMeta, builderInfo.getFormMeta());
        // No message is put on success, so callers read message only when success is false.
        result.put("success", true);
        return result;
    }

    /**
     * 检查保存结果
     * @param builderInfo 构建信息
     * @param result 保存结果
     * @param throwException 失败时是否抛出异常
     * @return 是否保存成功
     */
    public static boolean checkDesignerDataSaveResult(CustomizedFormBuilderInfo builderInfo, Map<String, Object> result,
                                                      boolean throwException) {
        // Anything but Boolean.TRUE counts as failure, including a missing key.
        boolean success = Boolean.TRUE.equals(result.get("success"));
        if (!success && throwException) {
            // A failure without a message throws with the text "null".
            throw new KDBizException(String.valueOf(result.get("message")));
        }
        return success;
    }

    /**
     * 实体是否已有某字段
     * @param entityNumber 实体标识
     * @param fieldKey 字段标识
     */
    public static boolean judgeExistField(String entityNumber, String fieldKey) {
        return MetadataDao.checkNumber(entityNumber)
                && EntityMetadataCache.getDataEntityType(entityNumber).getProperty(fieldKey) != null;
    }

    /**
     * 为已有数据补上新增度量字段的默认值 0
     * @param entityNumber 实体标识
     * @param measureFields 新增的度量字段，逗号分隔；为空时不处理
     * @param dbRoute 数据库路由
     */
    public static void updateDefaultValue(String entityNumber, String measureFields, String dbRoute) {
        if (StringUtils.isBlank(measureFields)) {
            return;
        }
        List<DynamicObject> changed = new ArrayList<>();
        // Every row of the entity is loaded through the cache with no filter and held in memory
        // for this one pass.
        for (DynamicObject row : BusinessDataServiceHelper.loadFromCache(entityNumber, null).values()) {
            boolean rowChanged = false;
            for (String field : measureFields.split(",")) {
                // Keys are trimmed and lowercased, e.g. " Amount1" becomes amount1; a field the
                // row does not have is skipped.
                String key = field.trim().toLowerCase();
                // Only null values become zero, so existing amounts stay and running this again
                // changes nothing.
                if (row.containsProperty(key) && row.get(key) == null) {
                    row.set(key, BigDecimal.ZERO);
                    rowChanged = true;
                }
            }
            if (rowChanged) {
                changed.add(row);
            }
        }
        // Only changed rows are saved; the array is empty when no row had a null measure.
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
    }

    /**
     * 删除实体页面
     * @param entityNumber 实体标识
     * @param dropTable 是否同时删除其数据表（全部数据）
     */
    public static void deleteForm(String entityNumber, boolean dropTable) {
        // A number with no metadata makes this a no-op.
        if (!MetadataDao.checkNumber(entityNumber)) {
            return;
        }
        if (dropTable) {
            // Data goes first, while the entity metadata still exists for the delete to resolve.
            DeleteServiceHelper.delete(entityNumber, null);
        }
        MetadataDao.delete(entityNumber);
    }
}
