package kd.macc.faf.util;

import kd.bos.metadata.entity.EntityMetadata;

/**
 * 动态构建实体页面的信息：实体元数据及其所属应用、模型类型
 */
public class CustomizedFormBuilderInfo {
    private final EntityMetadata entityMeta;
    private final String bizAppId;
    private final String modelType;

    public CustomizedFormBuilderInfo(EntityMetadata entityMeta, String bizAppId, String modelType) {
        this.entityMeta = entityMeta;
        this.bizAppId = bizAppId;
        this.modelType = modelType;
    }

    public EntityMetadata getEntityMeta() {
        return entityMeta;
    }

    public String getBizAppId() {
        return bizAppId;
    }

    public String getModelType() {
        return modelType;
    }
}
