package kd.macc.faf.helper;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 维度帮助类
 */
public class FAFDimensionHelper {

    /**
     * 维度是否已被已建数据表的分析模型使用
     * @param dimensionId 维度ID
     */
    public static boolean dimensionAlreadyCreateModeling(Long dimensionId) {
        return BusinessDataServiceHelper.loadFromCache("pa_analysismodel",
                new QFilter("dimension_entry.dimension", "=", dimensionId).toArray()).values().stream()
                .anyMatch(model -> StringUtils.isNotBlank(model.getString("tablenumber")));
    }
}
