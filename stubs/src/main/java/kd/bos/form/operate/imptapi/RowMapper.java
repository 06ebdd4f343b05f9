// Stand-in for the Kingdee Cosmic platform: an imported row as it came from the file.
package kd.bos.form.operate.imptapi;

import java.util.Map;

public class RowMapper {
    private final Map<String, Object> sourceObj;

    public RowMapper(Map<String, Object> sourceObj) {
        this.sourceObj = sourceObj;
    }

    public Map<String, Object> getSourceObj() {
        return sourceObj;
    }
}
