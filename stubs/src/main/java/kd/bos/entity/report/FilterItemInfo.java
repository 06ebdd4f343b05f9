// Stand-in for the Kingdee Cosmic platform: one filter value of a report query.
package kd.bos.entity.report;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

public class FilterItemInfo implements Serializable {
    private final String propName;
    private final Object value;
    private final String compareType;

    public FilterItemInfo(String propName, Object value, String compareType) {
        this.propName = propName;
        this.value = value;
        this.compareType = compareType;
    }

    public String getPropName() {
        return propName;
    }

    public Object getValue() {
        return value;
    }

    public String getCompareType() {
        return compareType;
    }

    public String getString() {
        return value == null ? null : value.toString();
    }

    public DynamicObject getDynamicObject() {
        return (DynamicObject) value;
    }

    public boolean getBoolean() {
        return Boolean.TRUE.equals(value) || "1".equals(String.valueOf(value)) || "true".equals(String.valueOf(value));
    }
}
