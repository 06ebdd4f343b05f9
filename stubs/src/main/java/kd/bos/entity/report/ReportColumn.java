// Stand-in for the Kingdee Cosmic platform: a report list column bound to a field of the query rows.
package kd.bos.entity.report;

public class ReportColumn extends AbstractReportColumn {
    private String fieldKey;
    private String fieldType;
    private boolean needFormat;
    private Integer scale;
    private CellStyle style;
    private boolean hyperlink;
    private boolean hide;
    private ColumnStyle columnStyle;
    private String entityId;

    public ColumnStyle getColumnStyle() {
        return columnStyle;
    }

    public void setStyle(ColumnStyle columnStyle) {
        this.columnStyle = columnStyle;
    }

    /** The entity of a basedata column's values. */
    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    public boolean isHyperlink() {
        return hyperlink;
    }

    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    /** text, decimal, integer, date, combo, basedata... */
    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public boolean isNeedFormat() {
        return needFormat;
    }

    public void setNeedFormat(boolean needFormat) {
        this.needFormat = needFormat;
    }

    public Integer getScale() {
        return scale;
    }

    public void setScale(Integer scale) {
        this.scale = scale;
    }

    public CellStyle getStyle() {
        return style;
    }

    public void setStyle(CellStyle style) {
        this.style = style;
    }
}
