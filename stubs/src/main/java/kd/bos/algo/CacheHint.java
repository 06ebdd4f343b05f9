// Stand-in for the Kingdee Cosmic platform: how long DataSet.cache keeps its rows.
package kd.bos.algo;

import java.util.concurrent.TimeUnit;

public class CacheHint {
    private long timeoutMillis = TimeUnit.MINUTES.toMillis(30);

    // A new hint each time, so setTimeout changes only the caller's own.
    public static CacheHint getDefault() {
        return new CacheHint();
    }

    public void setTimeout(long timeout, TimeUnit unit) {
        this.timeoutMillis = unit.toMillis(timeout);
    }

    long getTimeoutMillis() {
        return timeoutMillis;
    }
}
