// Stand-in for the Kingdee Cosmic platform: database transactions over the in-memory store.
package kd.bos.db.tx;

import kd.bos.host.Store;

public class TX {
    // the outermost open transaction, which a nested required() joins; one at a time over the whole store
    private static TXHandle open;
    private static int depth;

    public static synchronized TXHandle required() {
        if (depth++ == 0) {
            open = new TXHandle(Store.snapshot());
        }
        return open;
    }

    /** Ends one required(); at the outermost end a transaction marked for rollback puts the store back as it was at its start. */
    static synchronized void close(TXHandle handle) {
        if (--depth == 0) {
            open = null;
            if (handle.isRollback()) {
                Store.restore(handle.snapshot());
            }
        }
    }
}
