// Stand-in for the Kingdee Cosmic platform: a page of rows of a Qing data set, with the index of each column.
package kd.bos.entity.qing;

import java.util.List;
import java.util.Map;

public class QingData {
    private List<Object[]> rows;
    private Map<String, Integer> dataindex;

    public List<Object[]> getRows() {
        return rows;
    }

    public void setRows(List<Object[]> rows) {
        this.rows = rows;
    }

    public Map<String, Integer> getDataindex() {
        return dataindex;
    }

    public void setDataindex(Map<String, Integer> dataindex) {
        this.dataindex = dataindex;
    }
}
