// Stand-in for the Kingdee Cosmic platform: the ORM over the in-memory store.
package kd.bos.orm;

import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public int count(String algoKey, String entityName, QFilter[] filters) {
        return Store.query(entityName, filters).size();
    }
}
