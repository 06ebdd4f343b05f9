// Stand-in for the Kingdee Cosmic platform: the style of a report column.
package kd.bos.entity.report;

public class ColumnStyle {
    private String foreColor;

    public String getForeColor() {
        return foreColor;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }
}
