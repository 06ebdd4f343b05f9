// Stand-in for the Kingdee Cosmic platform: deletes rows of the in-memory store.
package kd.bos.servicehelper;

import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        return Store.delete(entityName, filters);
    }
}
