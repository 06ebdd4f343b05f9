// Stand-in for the Kingdee Cosmic platform: a column of a list's filter scheme.
package kd.bos.filter;

public class SchemeFilterColumn extends FilterColumn {
    public SchemeFilterColumn(String fieldName) {
        super(fieldName);
    }
}
