/*
 * Carries a pair of fields through a dialog. pickValue reads text and value from the current entry
 * row and remembers that row. The dialog or an F7 list then changes them through callBackValue or
 * the setters, and fillValue writes them back. Because the object passes through JSON in between,
 * every field has a getter and a setter.
 */
package kd.macc.faf.dto;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

/**
 * 成对的文本字段与值字段（如条件描述与条件JSON）的数据：从单据取出，交对话框编辑，再回填到单据
 * <p>以JSON在父页面与对话框之间传递。</p>
 */
public class TagTextFiledData {

    private String textField;
    private String valueField;
    // 所在分录行，-1 表示回填到字段所在分录的当前行
    private int row = -1;
    private String text;
    private String value;
    private String caption;
    /**
     * Starts empty, so the dialog can read parameters without a null check when none were put.
     */
    private Map<String, Object> params = new HashMap<>();

    public TagTextFiledData() {
    }

    /**
     * @param textField 文本字段标识
     * @param valueField 值字段标识
     */
    public TagTextFiledData(String textField, String valueField) {
        this.textField = textField;
        this.valueField = valueField;
    }

    /**
     * 取分录当前行的文本与值，并记住该行以便回填
     * @param model 数据模型
     * @param entryKey 字段所在分录
     * @return 本对象
     */
    public TagTextFiledData pickValue(IDataModel model, String entryKey) {
        // The row is read first so that text and value both come from that one row; fillValue
        // later writes to the same index.
        this.row = model.getEntryCurrentRowIndex(entryKey);
        this.text = toText(model.getValue(textField, row));
        this.value = toText(model.getValue(valueField, row));
        return this;
    }

    /**
     * 取F7列表返回的第一行：值为其主键，文本为其名称（无名称时为主键）
     * @param returnData 列表的返回数据，未选择时为null
     */
    public void callBackValue(Object returnData) {
        // A null return, a return of any other type or an empty selection leaves text and value
        // untouched, so fillValue writes back what was picked.
        if (returnData instanceof ListSelectedRowCollection && !((ListSelectedRowCollection) returnData).isEmpty()) {
            ListSelectedRow selected = ((ListSelectedRowCollection) returnData).get(0);
            this.value = toText(selected.getPrimaryKeyValue());
            // With a blank name the key text doubles as the text: key 123 with no name gives text
            // "123" and value "123".
            this.text = StringUtils.isBlank(selected.getName()) ? value : selected.getName();
        }
    }

    /**
     * 将文本与值回填到单据（先文本后值）；二者都为空（未选择）时不回填
     * @param model 数据模型
     */
    public void fillValue(IDataModel model) {
        // One non-null value is enough to write both, so a null text next to a set value writes
        // null into the text field.
        if (text == null && value == null) {
            return;
        }
        // Any negative row, not only -1, takes the overloads without a row index.
        if (row < 0) {
            model.setValue(textField, text);
            model.setValue(valueField, value);
        } else {
            model.setValue(textField, text, row);
            model.setValue(valueField, value, row);
        }
    }

    private static String toText(Object value) {
        // Values are kept as their toString, so a Long key 123 is stored as "123".
        return value == null ? null : value.toString();
    }

    public String getTextField() {
        return textField;
    }

    public void setTextField(String textField) {
        this.textField = textField;
    }

    public String getValueField() {
        return valueField;
    }

    public void setValueField(String valueField) {
        this.valueField = valueField;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    /**
     * 对话框所需的其他参数，如 model（分析模型ID）、exclude（不参与过滤的维度字段）
     */
    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
