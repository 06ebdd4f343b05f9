// Stand-in for the Kingdee Cosmic platform: a common (always shown) filter column.
package kd.bos.filter;

public class CommonFilterColumn extends FilterColumn {
    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }
}
