// Stand-in for the Kingdee Cosmic platform: saves data entities into the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class SaveServiceHelper {
    public static void update(DynamicObject dataEntity) {
        save(new DynamicObject[]{dataEntity});
    }

    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            Store.save(dataEntity);
        }
        return dataEntities;
    }
}
