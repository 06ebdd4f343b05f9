/*
 * Finds the upgrade record of an analysis system. When none exists, it prepares a new unsaved one
 * bound to that system, for the caller to fill and save.
 */
package kd.macc.faf.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 模型数据升级帮助类
 */
public class ModelUpgradeHelper {

    private static final String ENTITY_UPGRADE_RECORD = "faf_modelupgraderecord";
    private static final String FIELD_ANASYSTEM = "anasystem";

    /**
     * 取分析体系的模型升级记录（分录 entryentity 为其各模型的升级情况）
     * @param anaSystemId 分析体系ID
     * @return 升级记录；该体系尚无记录时为其新建的空记录（未保存）
     */
    public static DynamicObject loadModelUpgradeRecordsByAnaSystemId(Long anaSystemId) {
        // Queries only the id first, then loads the full record with its entries by that id. No
        // match leaves the record null, which sends the call into the new-record branch.
        DynamicObject recordId = QueryServiceHelper.queryOne(ENTITY_UPGRADE_RECORD, "id",
                new QFilter[]{new QFilter(FIELD_ANASYSTEM, QCP.equals, anaSystemId)});
        DynamicObject record = recordId == null ? null
                : BusinessDataServiceHelper.loadSingle(recordId.getLong("id"), ENTITY_UPGRADE_RECORD);
        if (record == null) {
            // The new record is not saved here. Its analysis system is set to the loaded
            // pa_anasystemsetting object, not the bare id.
            record = BusinessDataServiceHelper.newDynamicObject(ENTITY_UPGRADE_RECORD);
            record.set(FIELD_ANASYSTEM, BusinessDataServiceHelper.loadSingle(anaSystemId, "pa_anasystemsetting"));
        }
        return record;
    }
}
