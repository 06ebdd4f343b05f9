// Stand-in for the Kingdee Cosmic platform: an open transaction.
package kd.bos.db.tx;

import java.util.Map;

public class TXHandle implements AutoCloseable {
    // the tables as they were when the outermost transaction opened
    private final Map<String, Map<Object, Map<String, Object>>> snapshot;
    private boolean rollback;

    TXHandle(Map<String, Map<Object, Map<String, Object>>> snapshot) {
        this.snapshot = snapshot;
    }

    Map<String, Map<Object, Map<String, Object>>> snapshot() {
        return snapshot;
    }

    public void markRollback() {
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    @Override
    public void close() {
        TX.close(this);
    }
}
