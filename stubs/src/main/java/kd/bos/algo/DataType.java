// Stand-in for the Kingdee Cosmic platform: the type of a DataSet field.
package kd.bos.algo;

import java.io.Serializable;

public class DataType implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final DataType StringType = new DataType("String");
    public static final DataType IntegerType = new DataType("Integer");
    public static final DataType LongType = new DataType("Long");
    public static final DataType BigDecimalType = new DataType("BigDecimal");
    public static final DataType BooleanType = new DataType("Boolean");
    public static final DataType DateType = new kd.bos.algo.datatype.DateType();
    public static final DataType TimestampType = new kd.bos.algo.datatype.TimestampType();

    private final String name;

    protected DataType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
