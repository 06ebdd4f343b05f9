/*
 * Immutable pair: key and value are fixed at construction, and either may be null.
 */
package kd.macc.faf.model.impl;

/**
 * 键值对：如任务的执行结果（状态）及其说明
 * @param <K> 键的类型
 * @param <V> 值的类型
 */
public class IDataMapEntry<K, V> {
    private final K key;
    private final V value;

    public IDataMapEntry(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }
}
