/*
 * Static factory that wraps document data in business objects. Check reports are built directly
 * from a report record, and analysis models are built by delegating to
 * BusinessDynamicObjectFactory.
 */
package kd.macc.faf.bservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.faf.bservice.check.DataCheckReport;
import kd.macc.faf.datasync.BusinessDynamicObjectFactory;
import kd.macc.faf.datasync.exec.data.DataSyncModel;

/**
 * 业务对象工厂：由单据数据构建业务对象
 */
public class BusinessDynamicFactory {

    /**
     * 由检查报告单据构建数据检查报告
     * @param dataEntity 检查报告（faf_datacheckreport）
     */
    public static DataCheckReport createDataCheckReport(DynamicObject dataEntity) {
        return new DataCheckReport(dataEntity);
    }

    /**
     * 按ID构建分析模型
     * @param modelPk 分析模型ID
     * @return 分析模型，ID为空或不存在时为null
     */
    public static DataSyncModel createDataSyncModel(Object modelPk) {
        // Delegates entirely, so the null and missing-ID behaviour is whatever
        // BusinessDynamicObjectFactory does.
        return BusinessDynamicObjectFactory.createDataSyncModel(modelPk);
    }
}
