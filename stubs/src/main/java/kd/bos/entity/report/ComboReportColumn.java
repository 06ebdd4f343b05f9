// Stand-in for the Kingdee Cosmic platform: a report column showing combo values by their captions.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboReportColumn extends ReportColumn {
    private List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboReportColumn() {
        setFieldType("combo");
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ValueMapItem> comboItems) {
        this.comboItems = comboItems;
    }
}
