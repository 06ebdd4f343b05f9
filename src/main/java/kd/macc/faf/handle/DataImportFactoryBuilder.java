/*
 * Deletes the mapping rows that link dimensions to dimensions of a multidimensional data service.
 * The deletion is scoped to one source system, so mappings that other systems hold for the same
 * dimensions are kept.
 */
package kd.macc.faf.handle;

import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DeleteServiceHelper;
import kd.macc.faf.enums.OlapFromServiceEnum;

/**
 * 从多维数据服务（BCM/EPM）引入数据的处理
 */
public class DataImportFactoryBuilder {

    private static final String ENTITY_DIMENSION_MAPPING = "pa_olapdimmapping";

    /**
     * 删除维度与多维数据服务维度的映射
     * @param service 多维数据服务
     * @param dimensionIds 维度ID
     */
    public static void deleteDimensionMapping(OlapFromServiceEnum service, Set<Long> dimensionIds) {
        // A row is deleted only when both conditions hold: its dimension is in the given set and
        // its systemsource equals the service's code.
        QFilter filter = new QFilter("dimension", "in", dimensionIds)
                .and(new QFilter("systemsource", "=", service.getSystemSource().getCode()));
        DeleteServiceHelper.delete(ENTITY_DIMENSION_MAPPING, filter.toArray());
    }
}
