/*
 * Wraps one data source configuration record and reads its source type and entity number from that
 * record on every call, with no caching.
 */
package kd.macc.faf.datasource.dynamic;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.faf.enums.DataSourceTypeEnum;

/**
 * 数据源：数据源设置（pa_datasourceconfig）的一条记录
 */
public class DataSource {

    private final DynamicObject dataEntity;

    /**
     * @param dataEntity 数据源设置
     */
    public DataSource(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    /**
     * 数据源设置
     */
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * 数据来源类型，不在 DataSourceTypeEnum 中的类型为null
     */
    public DataSourceTypeEnum getType() {
        return DataSourceTypeEnum.getEnum(dataEntity.getString("datasource_type"));
    }

    /**
     * 取数的实体对象标识，没有实体对象（合并报表、全面预算）时为null
     */
    public String getEntityNumber() {
        DynamicObject entity = dataEntity.getDynamicObject("entity_number");
        // The entity reference may be absent, so a null reference yields null instead of reading
        // its number.
        return entity == null ? null : entity.getString("number");
    }
}
