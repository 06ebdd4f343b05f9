// Stand-in for the Kingdee Cosmic platform: a shared cache, in-process here.
package kd.bos.cache;

public interface DistributeSessionlessCache {
    void put(String key, String value, int timeoutSeconds);

    String get(String key);

    void remove(String key);
}
