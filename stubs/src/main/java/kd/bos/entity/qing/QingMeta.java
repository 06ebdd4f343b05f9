// Stand-in for the Kingdee Cosmic platform: the columns of a Qing data set.
package kd.bos.entity.qing;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class QingMeta implements Serializable {
    private final List<Field> columns = new ArrayList<>();

    public void addColumn(Field field) {
        columns.add(field);
    }

    public List<Field> getColumns() {
        return columns;
    }
}
