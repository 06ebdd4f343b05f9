// Stand-in for the Kingdee Cosmic platform: the user function of GroupbyDataSet.reduceGroup.
package kd.bos.algo;

import java.io.Serializable;

public abstract class GroupReduceFunction implements Serializable {
    private static final long serialVersionUID = 1L;

    // Called once per group with the group's rows; each collected Object[] is a row of getResultRowMeta().
    public abstract void reduce(Iterable<Row> rows, Collector collector);

    public abstract RowMeta getResultRowMeta();
}
