// Stand-in for the Kingdee Cosmic platform: whether base data is referenced by any stored row.
package kd.bos.servicehelper.basedata;

import kd.bos.host.Store;

public class BaseDataRefrenceHelper {
    public static boolean isRefrenced(String entityName, Object pk) {
        return Store.isReferenced(entityName, pk);
    }
}
