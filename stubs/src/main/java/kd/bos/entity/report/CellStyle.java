// Stand-in for the Kingdee Cosmic platform: the style of a report column's cells.
package kd.bos.entity.report;

public class CellStyle {
    private String textAlign;

    public String getTextAlign() {
        return textAlign;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }
}
