/*
 * Form plugin for pa_dataadjust. Its static helper opens that form from another plugin in a new
 * main tab, passing the model ID and data row ID as custom parameters.
 */
package kd.macc.faf;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 数据调整（pa_dataadjust）表单插件：查看分析模型数据行的调整
 */
public class FAFDataAdjustFormPlugin extends AbstractFormPlugin {

    /**
     * 在新页签打开模型数据行的数据调整
     * @param plugin 发起的插件
     * @param analysisModelId 分析模型ID
     * @param dataId 模型数据行ID
     */
    public static void openF7(AbstractFormPlugin plugin, Long analysisModelId, Long dataId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pa_dataadjust");
        // The parameter keys "analysis_model" and "id" must match what pa_dataadjust reads when it
        // opens.
        parameter.setCustomParam("analysis_model", analysisModelId);
        parameter.setCustomParam("id", dataId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        plugin.getView().showForm(parameter);
    }
}
