// Stand-in for the Kingdee Cosmic platform: values by conditions: rows of (way, condition, formula) and their description.
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CRValByConditions {
    private List<Map<String, String>> items = new ArrayList<>();
    private String description;

    /** Each row: selecttype, condition, conditiondesc, formula, formuladesc. */
    public List<Map<String, String>> getItems() {
        return items;
    }

    public void setItems(List<Map<String, String>> items) {
        this.items = items;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
