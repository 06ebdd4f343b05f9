// Stand-in for the Kingdee Cosmic platform: the operation log, kept as rows of bos_operationlog in the store.
package kd.bos.servicehelper.log;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.log.api.AppLogInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class LogServiceHelper {
    public static void addLog(AppLogInfo info) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bos_operationlog");
        log.set("bizobj", info.getBizObjID());
        log.set("opname", info.getOpName());
        log.set("opdescription", info.getOpDescription());
        log.set("org", info.getOrgID());
        log.set("user", info.getUserID());
        log.set("optime", info.getOpTime());
        Store.save(log);
    }
}
