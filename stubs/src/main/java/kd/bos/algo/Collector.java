// Stand-in for the Kingdee Cosmic platform: receives the rows a GroupReduceFunction puts out.
package kd.bos.algo;

public interface Collector {
    void collect(Object[] values);
}
