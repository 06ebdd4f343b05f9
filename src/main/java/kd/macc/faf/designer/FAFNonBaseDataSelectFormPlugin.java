/*
 * Drives a modal page where the user edits one default value of a text, date, combo or
 * multi-select combo field. The caller's DefaultField arrives as JSON in the FIELD custom
 * parameter. When new data is created, its value is copied into the model field keyed by the
 * type's code; for combos, the options are loaded into both the data property and the control.
 * After binding, only that field is shown. On btnok the edited value is wrapped back into the
 * matching DefaultField subclass, returned to the parent, and the page closes.
 * openDefaultValueFillingPage opens this page with the close-callback key "NonBaseDataDimension".
 */
package kd.macc.faf.designer;

import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.macc.faf.designer.field.DefaultCombo;
import kd.macc.faf.designer.field.DefaultDate;
import kd.macc.faf.designer.field.DefaultField;
import kd.macc.faf.designer.field.DefaultText;
import kd.macc.faf.enums.MultiFuncFieldSelectEnum;

/**
 * 自定义维度多功能字段选择器插件类
 */
public class FAFNonBaseDataSelectFormPlugin extends AbstractFormPlugin {

    /**
     * Custom-parameter key that holds the JSON of the field being edited.
     */
    public static final String FIELD = "FIELD";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // btnok is the only control whose clicks reach click.
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initFieldValue();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 根据字段类型，设置字段的可见性
        settingFieldVisible();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String key = ((Control) evt.getSource()).getKey();

        if ("btnok".equals(key)) {
            // The field is parsed again from the parameter, to get its type and, for combos, the
            // options that were passed in.
            DefaultField defaultField = this.getDefaultField();
            MultiFuncFieldSelectEnum fieldSelectEnum = defaultField.getType();
            DefaultField fieldType;
            switch (fieldSelectEnum) {
                case TEXT:
                    // The model field key is the enum code, the same key that initFieldValue
                    // writes to.
                    String textValue = (String) model.getValue(fieldSelectEnum.getCode());
                    fieldType = new DefaultText(textValue);
                    view.returnDataToParent(fieldType);
                    break;
                case DATE:
                    Date dateFieldValue = (Date) this.getModel().getValue(fieldSelectEnum.getCode());
                    fieldType = new DefaultDate(dateFieldValue);
                    this.getView().returnDataToParent(fieldType);
                    break;
                case COMBO:
                case MULCOMBO:
                    String enumValue = (String) model.getValue(fieldSelectEnum.getCode());
                    // For combos, a blank value shows a tip and keeps the page open. Text and date
                    // values have no such check and are returned even when null.
                    if (StringUtils.isBlank(enumValue)) {
                        view.showTipNotification(ResManager.loadKDString("请至少选择一条数据。",
                                "FAFNonBaseDataSelectFormPlugin_3", "macc-faf-formplugin",
                                new Object[0]));
                        return;
                    }
                    // The options come from the field that was passed in, not from the model, so
                    // the returned DefaultCombo carries the same option map.
                    LinkedHashMap<String, String> comboEnumMap = ((DefaultCombo) defaultField)
                            .getComboEnumMap();
                    view.returnDataToParent(new DefaultCombo(enumValue, comboEnumMap));
                    break;
                default:
                    throw new KDBizException(ResManager.loadKDString("不支持的字段类型",
                            "FAFNonBaseDataSelectFormPlugin_4", "macc-faf-formplugin",
                            new Object[0]));
            }
            // Reached only by the three handled types; the default case throws before this point.
            view.close();
        }
    }

    /**
     * Copies the passed value into the model field named by the type's code. Any type other than
     * the four handled ones raises a business exception.
     */
    private void initFieldValue() {
        DefaultField field = this.getDefaultField();
        IDataModel model = this.getModel();
        MultiFuncFieldSelectEnum fieldSelectEnum = field.getType();
        String code = fieldSelectEnum.getCode();
        switch (fieldSelectEnum) {
            case TEXT:
                String textFieldValue = ((DefaultText) field).getValue();
                model.setValue(code, textFieldValue);
                break;
            case DATE:
                Date dateFieldValue = ((DefaultDate) field).getDate();
                model.setValue(code, dateFieldValue);
                break;
            case COMBO:
            case MULCOMBO:
                String comboFieldValue = ((DefaultCombo) field).getValue();
                Map<String, String> comboEnumMap = ((DefaultCombo) field).getComboEnumMap();
                model.setValue(code, comboFieldValue);
                // The options are set on both the ComboProp data property and the ComboEdit
                // control, in the map's iteration order. Each key becomes the stored value and
                // each map value becomes the display text.
                ComboProp comboProp = (ComboProp) model.getDataEntityType().getProperty(code);
                comboProp.setComboItems(comboEnumMap.entrySet().stream().map(
                                entry -> new ValueMapItem(null, entry.getKey(),
                                        new LocaleString(entry.getValue())))
                        .collect(Collectors.toList()));
                ComboEdit comboEdit = this.getControl(code);
                comboEdit.setComboItems(comboEnumMap.entrySet().stream().map(
                                entry -> new ComboItem(new LocaleString(entry.getValue()),
                                        entry.getKey()))
                        .collect(Collectors.toList()));
                break;
            default:
                throw new KDBizException(ResManager.loadKDString("不支持的字段类型",
                        "FAFNonBaseDataSelectFormPlugin_4", "macc-faf-formplugin",
                        new Object[0]));
        }
    }

    // 根据字段的类型显示对应的字段信息，其他字段隐藏
    private void settingFieldVisible() {
        MultiFuncFieldSelectEnum fieldSelectEnum = this.getDefaultField().getType();
        // Shows the one field for the current type and hides the code of every other enum
        // constant.
        String[] visibleFieldNumbers = Stream.of(fieldSelectEnum.getCode()).toArray(String[]::new);
        String[] invisibleFieldNumbers = Stream.of(MultiFuncFieldSelectEnum.values())
                .filter(fieldEnum -> fieldSelectEnum != fieldEnum)
                .map(MultiFuncFieldSelectEnum::getCode).toArray(String[]::new);
        this.getView().setVisible(Boolean.TRUE, visibleFieldNumbers);
        this.getView().setVisible(Boolean.FALSE, invisibleFieldNumbers);
    }

    /**
     * Parses the JSON twice: first as the base DefaultField to read the type, then into that
     * type's getClazz(), so that later casts to DefaultText, DefaultDate or DefaultCombo succeed.
     * Nothing is cached, so every call parses again.
     */
    private DefaultField getDefaultField() {
        String paramJson = this.getView().getFormShowParameter().getCustomParam(FIELD);
        MultiFuncFieldSelectEnum fieldType = JSON.parseObject(paramJson, DefaultField.class)
                .getType();
        return JSON.parseObject(paramJson, fieldType.getClazz());
    }

    /**
     * Opens the page with a localized "default value" caption.
     */
    public static void openDefaultValueFillingPage(AbstractFormPlugin plugIn,
            DefaultField field) {
        openDefaultValueFillingPage(plugIn, field, ResManager.loadKDString("默认值",
                "FAFNonBaseDataSelectFormPlugin_2", "macc-faf-formplugin", new Object[0]));
    }

    /**
     * Opens pa_nonbasedata_select as a modal form and serializes the field with fastjson. The
     * close callback sends the returned DefaultField to plugIn under the action id
     * "NonBaseDataDimension".
     */
    public static void openDefaultValueFillingPage(AbstractFormPlugin plugIn,
            DefaultField field, String title) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("pa_nonbasedata_select");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter
                .setCloseCallBack(new CloseCallBack(plugIn, "NonBaseDataDimension"));
        formShowParameter.setCaption(title);
        formShowParameter.setCustomParam(FAFNonBaseDataSelectFormPlugin.FIELD,
                JSON.toJSONString(field));
        plugIn.getView().showForm(formShowParameter);
    }

}
