/*
 * Queries data source settings (pa_datasourceconfig). It picks out the preset sources among the
 * given keys as display labels, and it reads the entity number of one data source.
 */
package kd.macc.faf.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 数据源设置帮助类
 */
public class FAFDataSourceConfigHelper {

    private static final String ENTITY_DATASOURCE = "pa_datasourceconfig";
    private static final String FIELD_ISSYSTEM = "issystem";

    /**
     * 从给定的数据源中筛选出预置数据源
     * @param primaryKeys 数据源主键
     * @return 预置数据源的“名称(编码)”列表
     */
    public static List<String> filterIsSystemDataSourceNameNumberListAmountPrimaryKeys(Object[] primaryKeys) {
        // Preset means issystem equals the string 1. Keys that are not found or not preset are
        // left out, so an empty list means none of the keys is preset.
        QFilter filter = new QFilter("id", QCP.in, primaryKeys).and(new QFilter(FIELD_ISSYSTEM, QCP.equals, "1"));
        return QueryServiceHelper.query(ENTITY_DATASOURCE, "name,number", filter.toArray()).stream()
                .map(source -> source.getString("name") + "(" + source.getString("number") + ")")
                .collect(Collectors.toList());
    }

    /**
     * 取数据源的实体对象标识
     * @param dataSourceId 数据源ID
     * @return 实体对象标识，数据源不存在或未设实体对象时为null
     */
    public static String queryEntityById(Object dataSourceId) {
        DynamicObject dataSource = QueryServiceHelper.queryOne(ENTITY_DATASOURCE, "entity_number",
                new QFilter("id", QCP.equals, dataSourceId).toArray());
        // queryOne gives null when no row matches, and that null is passed on.
        return dataSource == null ? null : dataSource.getString("entity_number");
    }
}
