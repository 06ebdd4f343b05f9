// Stand-in for the Kingdee Cosmic platform: application parameters, kept as rows of bos_appparam (app, key, value).
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppCustomParam;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class SystemParamServiceHelper {
    /** The asked keys that the application has a value for. */
    public static Map<String, String> loadAppCustomParameterFromCache(AppCustomParam param) {
        Map<String, String> values = new HashMap<>();
        QFilter filter = new QFilter("app", "=", param.getAppId()).and(new QFilter("key", "in", param.getKeys()));
        for (DynamicObject row : Store.query("bos_appparam", filter.toArray())) {
            values.put(row.getString("key"), row.getString("value"));
        }
        return values;
    }
}
