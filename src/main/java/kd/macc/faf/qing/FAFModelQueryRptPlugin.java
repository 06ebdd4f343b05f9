/*
 * Opens and runs a query report for one analysis model, restricted by a filter that the caller
 * passes in. openBy packs the model key and a Base64-serialized QFilter into the custom parameters
 * of a report shown in a new main tab. afterCreateNewData copies the model key into the "model"
 * field. verifyQuery deserializes the filter and hands it to the query together with the model's
 * primary key. afterQuery then fills a label with the system and model names. A query without a
 * model in the field is stopped by a business exception.
 */
package kd.macc.faf.qing;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * 分析平台 - 可视化取数 - 模型视图查询
 */
public class FAFModelQueryRptPlugin extends AbstractReportFormPlugin {

    /**
     * Keys shared by openBy, which writes the custom parameters, and the form events, which read
     * them back; both sides must use the same strings.
     */
    private static final String P_MODEL_ID = "modelPkvalue";
    private static final String P_QFILTER = "p_qfilter";
    private static final String F_MODEL = "model";
    private static final String CTRL_LABELAPFILTER = "labelapfilter";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The custom parameter holds the model primary key exactly as openBy received it, and it
        // is set into the field that F_MODEL names.
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // 初始化值
        this.getModel().setValue("model", fsp.getCustomParam(P_MODEL_ID));
        // 刷新视图
        this.getView().refresh();
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // 获取参数
        DynamicObject model = this.getModelDynamicObject();

        // Reading the model first means an empty model field aborts the query before the filter is
        // deserialized; the filter list then gets exactly one QFilter.
        FilterInfo filterInfo = new FilterInfo();
        filterInfo.getQFilters().add(this.getQFilter());
        queryParam.setFilter(filterInfo);
        // 设置入参
        queryParam.getCustomParam().put("modelId", model.getPkValue());
        return true;
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        // Runs after every query, so the label always reflects the model the query used;
        // getTipFilter throws the same exception as verifyQuery if the field is empty.
        Label label = this.getControl(CTRL_LABELAPFILTER);
        label.setText(this.getTipFilter());
    }

    /**
     * 获取分析模型动态对象数据
     *
     * @return {@link DynamicObject}
     */
    private DynamicObject getModelDynamicObject() {
        // The field value is a reference object; null means no model has been chosen, and that is
        // turned into a localized business exception.
        DynamicObject dy = (DynamicObject) this.getModel().getValue(F_MODEL);
        if (dy != null) {
            return dy;
        } else {
            throw new KDBizException(ResManager.loadKDString("请先选择“分析模型”", "FAFModelQueryRptPlugin_0", "macc-faf-formplugin", new Object[0]));
        }
    }

    /**
     * 获取提示过滤信息
     *
     * @return {@link String}
     */
    private String getTipFilter() {
        // 获取参数
        DynamicObject model = this.getModelDynamicObject();
        // The system name is read through the model's analysis_system reference; for system "S"
        // and model "M" the label reads "分析体系：S； 分析模型：M".
        return String.format(ResManager.loadKDString("分析体系：%1$s； 分析模型：%2$s", "FAFModelQueryRptPlugin_1", "macc-faf-formplugin", new Object[0]), model.getString("analysis_system.name"),
                model.getString("name"));
    }

    /**
     * 获取Q过滤器
     *
     * @return {@link QFilter}
     */
    public QFilter getQFilter() {
        // The parameter is the Base64 string written by openBy, so both must use
        // SerializationUtils with the same encoding.
        String params = (String) this.getView().getFormShowParameter().getCustomParam(P_QFILTER);
        // 反序列化Qfilter
        return (QFilter) SerializationUtils.deSerializeFromBase64(params);
    }

    /**
     * 打开分析模型查询界面
     *
     * @param modelPkvalue 分析模型ID
     * @param qFilter Q过滤器对象
     */
    public static void openBy(IFormView view, Object modelPkvalue, QFilter qFilter) {
        // valid() returns true, so the report is shown on every call.
        if (valid()) {
            ReportShowParameter fsp = new ReportShowParameter();
            fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            fsp.setFormId("faf_modelqueryview");
            fsp.setCaption(ResManager.loadKDString("数据查询", "FAFModelQueryRptPlugin_2", "macc-faf-formplugin", new Object[0]));
            // 设置参数
            fsp.setCustomParam(P_MODEL_ID, modelPkvalue);
            // The filter travels as a Base64 string because custom parameters carry serializable
            // values; getQFilter reverses this.
            fsp.setCustomParam(P_QFILTER, SerializationUtils.serializeToBase64(qFilter));
            view.showForm(fsp);
        }
    }

    /**
     * 有效性
     */
    private static boolean valid() {
        return true;
    }
}
