/*
 * Gives modal dialog plugins a shared way to read a TagTextFiledData argument that the opener
 * passed as a JSON custom parameter. It also routes the btnok click to the subclass's btnOk, which
 * hands the result back to the parent view.
 */
package kd.macc.faf.dialog;

import java.util.EventObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.macc.faf.dto.TagTextFiledData;

/**
 * 设置属性值的对话框的基类
 * <p>
 * 参数:TagTextFiledData
 * <p>
 * 通过view参数：TagTextFiledData_json 传入；
 * <p>
 * 子类在 btnOk 中自行将结果返回给父页面
 */
public abstract class SetValueAbstractDialogPlugin extends AbstractFormPlugin {
    /**
     * 参数key
     */
    protected static final String P_DATA = "TagTextFiledData_json";

    /**
     * 数据
     */
    private TagTextFiledData data;


    /**
     * 解析参数
     *
     * @return 传入的参数数据
     */
    protected TagTextFiledData getTagTextFiledData() {
        try {

            // The parsed object is cached in the field, so the JSON is deserialized once per
            // plugin instance and later callers share any changes made to it.
            if (this.data == null) {
                Object value = this.getView().getFormShowParameter().getCustomParam(P_DATA);
                this.data = SerializationUtils.fromJsonString((String) value,  TagTextFiledData.class);

            }
            return data;
        } catch (Exception ex) {
            // Any failure while reading or parsing the parameter surfaces as a business exception
            // carrying the original message.
            throw new KDBizException("set erro params: " + ex.getMessage());
        }
    }

    /**
     * 监听
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only btnok is subscribed here, so subclasses that need other clicks register them
        // themselves.
        addClickListeners("btnok");

    }

    /**
     * 单击事件
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        // The key comparison is exact, so the button key on the form must be lowercase btnok.
        if ("btnok".equals(control.getKey())) {
            this.btnOk();
        }
    }

    /**
     * 子类，确认执行代码
     */
    protected abstract void btnOk();

}
