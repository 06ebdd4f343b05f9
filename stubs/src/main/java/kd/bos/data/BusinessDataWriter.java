// Stand-in for the Kingdee Cosmic platform: writes data entities straight to their table, keeping the ids they carry.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;

public class BusinessDataWriter {
    public static Object[] save(DynamicObjectType type, Object[] dataEntities) {
        for (Object dataEntity : dataEntities) {
            Store.save((DynamicObject) dataEntity);
        }
        return dataEntities;
    }
}
