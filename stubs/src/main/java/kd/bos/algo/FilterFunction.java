// Stand-in for the Kingdee Cosmic platform: the user function of DataSet.filter, true keeps the row.
package kd.bos.algo;

import java.io.Serializable;

public abstract class FilterFunction implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract boolean test(Row row);
}
