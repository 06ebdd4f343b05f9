// Stand-in for the Kingdee Cosmic platform: the date type of a DataSet field.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class DateType extends DataType {
    private static final long serialVersionUID = 1L;

    public DateType() {
        super("Date");
    }
}
