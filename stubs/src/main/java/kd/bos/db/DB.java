// Stand-in for the Kingdee Cosmic platform: the database access; ids come from the store's sequence.
package kd.bos.db;

import kd.bos.host.Store;

public class DB {
    public static long genGlobalLongId() {
        return Store.genId();
    }
}
