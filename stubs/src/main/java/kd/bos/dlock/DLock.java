// Stand-in for the Kingdee Cosmic platform: a distributed lock, in-process here.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DLock {
    private static final Map<String, DLock> HELD = new ConcurrentHashMap<>();
    private final String key;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    /** True when the key is free or already held by this handle; false at once when another holds it. */
    public boolean tryLock(long waitMillis) {
        return HELD.putIfAbsent(key, this) == null || HELD.get(key) == this;
    }

    public void unlock() {
        HELD.remove(key, this);
    }

    public static void forceUnlock(String key) {
        HELD.remove(key);
    }

    /** Releases every lock. */
    public static void clear() {
        HELD.clear();
    }
}
