/*
 * Queries the enabled assistant accounting types and keeps those whose data type maps to no
 * importable dimension type, returning their numbers and names in query order.
 */
package kd.macc.faf.datasync;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.enums.ImportDimensionTypeEnum;

/**
 * 数据同步业务帮助类
 */
public class DataSyncBusinessHelper {

    /**
     * 业务凭证中可作为度量取数的辅助核算类型：启用的、数据类型不能引入为维度（非基础资料、辅助资料、文本、布尔）的类型
     * @return 辅助核算类型编码 -> 名称
     */
    public static Map<String, String> getAIasstacttypeMeasureFields() {
        Map<String, String> fields = new LinkedHashMap<>();
        for (DynamicObject type : QueryServiceHelper.query("ai_asstacttype", "number,name,datatype",
                new QFilter("enable", "=", "1").toArray())) {
            // A code that ImportDimensionTypeEnum recognises could be brought in as a dimension,
            // so only codes it returns null for are kept; the LinkedHashMap keeps them in row
            // order.
            if (ImportDimensionTypeEnum.getEnumByCode(type.getString("datatype")) == null) {
                fields.put(type.getString("number"), type.getString("name"));
            }
        }
        return fields;
    }
}
