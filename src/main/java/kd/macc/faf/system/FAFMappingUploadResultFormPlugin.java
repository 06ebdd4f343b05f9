/*
 * Shows a modal summary of a mapping-data upload result and lets the user open its error details.
 * The static open method serializes a MappingDataUploadDTO into the uploadResult custom parameter.
 * On data creation the DTO is read back, and a localized success and failure count message is
 * chosen by its status. Clicking the detail control reads the DTO again and passes its failed rows
 * to FAFMappingUploadErrorDetailFormPlugin.open.
 */
package kd.macc.faf.system;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.macc.faf.dto.MappingDataUploadDTO;

/**
 * 映射关系上传结果，读取解析并进行提示
 */
public class FAFMappingUploadResultFormPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("detail");
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //获取上传结果
        MappingDataUploadDTO mappingDataUploadDTO = getMappingDataUploadDTO();
        String tip = "";
        // For example, 8 successes and 2 failures give PARTIAL_SUCCESS with "success 8, fail 2".
        // SUCCESS and FAIL print a fixed 0 for the other count. A status outside these three cases
        // leaves the tip empty.
        switch (mappingDataUploadDTO.getStatus()) {
            case SUCCESS:
                tip = String.format(ResManager.loadKDString("文件上传全部成功：成功%s条，失败0条。", "FAFMappingUploadResultFormPlugin_0", "macc-faf-formplugin"), mappingDataUploadDTO.getSuccessDataRows().size());
                //全部成功，隐藏详情按钮
                this.getView().setVisible(false, "detail");
                // The detail button is hidden only for SUCCESS, since there are no failed rows to
                // show.
                break;
            case PARTIAL_SUCCESS:
                tip = String.format(ResManager.loadKDString("文件上传部分成功：成功%1$s条，失败%2$s条。", "FAFMappingUploadResultFormPlugin_1", "macc-faf-formplugin"), mappingDataUploadDTO.getSuccessDataRows().size(), mappingDataUploadDTO.getFailedDataRows().size());
                break;
            case FAIL:
                tip = String.format(ResManager.loadKDString("文件上传失败：成功0条，失败%s条。", "FAFMappingUploadResultFormPlugin_2", "macc-faf-formplugin"), mappingDataUploadDTO.getFailedDataRows().size());
                break;
        }
        Label resultTextLabel = this.getControl("result_text");
        resultTextLabel.setText(tip);
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // The DTO is parsed again on each click instead of being kept in a field.
        if("detail".equals(key)) {
            //错误详情
            FAFMappingUploadErrorDetailFormPlugin.open(this.getView(), this.getMappingDataUploadDTO().getFailedDataRows());
        }
    }

    private MappingDataUploadDTO getMappingDataUploadDTO() {
        return SerializationUtils.fromJsonString((String) this.getView().getFormShowParameter().getCustomParam("uploadResult"), MappingDataUploadDTO.class);
    }

    /**
     * 弹出展示
     */
    public static void open(IFormView view, MappingDataUploadDTO mappingDataUploadDTO) {
        // Opens the form pa_mappinguploadresult as a modal dialog with the DTO as a JSON string in
        // uploadResult.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("pa_mappinguploadresult");
        formShowParameter.setCaption(ResManager.loadKDString("上传提示", "FAFMappingUploadResultFormPlugin_3", "macc-faf-formplugin"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("uploadResult", SerializationUtils.toJsonString(mappingDataUploadDTO));
        view.showForm(formShowParameter);
    }

}
