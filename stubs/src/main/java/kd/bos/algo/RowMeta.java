// Stand-in for the Kingdee Cosmic platform: the columns of a DataSet; names are case-insensitive.
package kd.bos.algo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RowMeta implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Field[] fields;
    private final Map<String, Integer> indexes = new HashMap<>();

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
        for (int i = 0; i < fields.length; i++) {
            indexes.putIfAbsent(fields[i].getName().toLowerCase(Locale.ROOT), i);
        }
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public int getFieldCount() {
        return fields.length;
    }

    public int getFieldIndex(String name) {
        int index = indexOf(name);
        if (index < 0) {
            throw new IllegalArgumentException("Field not found: " + name + " in " + String.join(",", getFieldNames()));
        }
        return index;
    }

    int indexOf(String name) {
        Integer index = name == null ? null : indexes.get(name.trim().toLowerCase(Locale.ROOT));
        return index == null ? -1 : index;
    }

    Field getField(int index) {
        return fields[index];
    }
}
