package kd.macc.faf.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;

/**
 * 动态构建、保存实体页面（模型数据表）的工具
 */
public class CustomizedDynamicFormBuilderUtil {

    /**
     * 取实体的构建信息：实体已存在时读取其元数据，否则新建空元数据
     * @param entityNumber 实体标识
     * @param entityName 实体名称
     * @param bizAppId 所属应用
     * @param modelType 模型类型
     */
    public static CustomizedFormBuilderInfo createCustomizedFormBuilderInfo(String entityNumber, String entityName,
                                                                            String bizAppId, String modelType) {
        EntityMetadata entityMeta;
        if (MetadataDao.checkNumber(entityNumber)) {
            entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(
                    MetadataDao.getIdByNumber(entityNumber, MetaCategory.Entity), MetaCategory.Entity);
        } else {
            entityMeta = new EntityMetadata();
            entityMeta.setKey(entityNumber);
        }
        entityMeta.setName(new LocaleString(entityName));
        return new CustomizedFormBuilderInfo(entityMeta, bizAppId, modelType);
    }

    /**
     * 保存实体页面
     * @param builderInfo 构建信息
     * @param isNew 是否新建页面
     * @return 保存结果：success、message
     */
    public static Map<String, Object> SaveEntityPage(CustomizedFormBuilderInfo builderInfo, Boolean isNew) {
        Map<String, Object> result = new HashMap<>();
        EntityMetadata entityMeta = builderInfo.getEntityMeta();
        if (Boolean.TRUE.equals(isNew) && MetadataDao.checkNumber(entityMeta.getKey())) {
            result.put("success", false);
            result.put("message", String.format(ResManager.loadKDString("实体%s已存在。",
                    "CustomizedDynamicFormBuilderUtil_0", "macc-faf-formplugin"), entityMeta.getKey()));
            return result;
        }
        MetadataDao.save(entityMeta);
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
        boolean success = Boolean.TRUE.equals(result.get("success"));
        if (!success && throwException) {
            throw new KDBizException(String.valueOf(result.get("message")));
        }
        return success;
    }
}
