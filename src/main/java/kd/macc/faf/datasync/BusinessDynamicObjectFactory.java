/*
 * Builds the objects a data sync run works with from business records loaded by ID: analysis
 * model, dimension, data source and sync schema. Each single-record builder goes through one
 * shared loader, which turns an empty or zero ID into null. The schema builder reuses the model
 * and data source builders with the IDs stored on the schema record.
 */
package kd.macc.faf.datasync;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.common.FAFUtils;
import kd.macc.faf.datasource.dynamic.DataSource;
import kd.macc.faf.datasync.exec.data.DataSyncDimension;
import kd.macc.faf.datasync.exec.data.DataSyncModel;
import kd.macc.faf.datasync.exec.data.DataSyncSchema;
import kd.macc.faf.datasync.exec.impl.EntitySyncSchema;

/**
 * 由业务数据构建数据同步所用的对象：分析模型、维度、数据源、同步方案
 */
public class BusinessDynamicObjectFactory {

    /**
     * 按ID构建分析模型
     * @param modelPk 分析模型ID
     * @return 分析模型，ID为空或不存在时为null
     */
    public static DataSyncModel createDataSyncModel(Object modelPk) {
        DynamicObject model = load(modelPk, "pa_analysismodel");
        return model == null ? null : new DataSyncModel(model);
    }

    /**
     * 按ID构建维度（不含同步方案中的设置）
     * @param dimensionPk 维度ID
     * @return 维度，ID为空或不存在时为null
     */
    public static DataSyncDimension createDataSyncDimension(Object dimensionPk) {
        DynamicObject dimension = load(dimensionPk, "pa_dimension");
        return dimension == null ? null : new DataSyncDimension(dimension, null);
    }

    /**
     * 按ID构建数据源
     * @param dataSourcePk 数据源设置ID
     * @return 数据源，ID为空或不存在时为null
     */
    public static DataSource createDataSource(Object dataSourcePk) {
        DynamicObject dataSource = load(dataSourcePk, "pa_datasourceconfig");
        return dataSource == null ? null : new DataSource(dataSource);
    }

    /**
     * 由同步数据方案构建同步方案，其分析模型、数据源按方案中所选的加载
     * @param schema 同步数据方案
     */
    public static DataSyncSchema<? extends DataSource> createDataSyncSchema(DynamicObject schema) {
        // The model or data source given to EntitySyncSchema may be null when the schema's stored
        // ID is missing or zero; they are passed on as they are.
        return new EntitySyncSchema(schema, createDataSyncModel(schema.get("analysismodel_id")),
                createDataSource(schema.get("datasource_id")));
    }

    private static DynamicObject load(Object pk, String entityNumber) {
        Long id = FAFUtils.toLongPkvalue(pk);
        // An ID that converts to null, or is 0, returns null without a query; any other ID is
        // loaded through the cache-backed single load.
        return id == null || id == 0L ? null : BusinessDataServiceHelper.loadSingleFromCache(id, entityNumber);
    }
}
