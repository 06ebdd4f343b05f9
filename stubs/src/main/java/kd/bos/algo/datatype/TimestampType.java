// Stand-in for the Kingdee Cosmic platform: the date-time type of a DataSet field.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class TimestampType extends DataType {
    private static final long serialVersionUID = 1L;

    public TimestampType() {
        super("Timestamp");
    }
}
