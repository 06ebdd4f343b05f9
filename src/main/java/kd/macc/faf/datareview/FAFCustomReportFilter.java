/*
 * Report filter control for analysis model reports that defers to the report plugin. When the
 * plugin asks not to load the default scheme, it does nothing. Otherwise it loads the scheme and
 * resolves the analysis model from the model field's value through the supplied function. It then
 * has the plugin set up period input for that model's id, or for null when no model resolves.
 */
package kd.macc.faf.datareview;

import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.report.filter.ReportFilter;
import kd.macc.faf.FAFAbstactModelReport;

/**
 * 分析模型报表的过滤控件：插件要求时不加载默认过滤方案；加载方案后按方案中的分析模型切换期间录入方式
 */
public class FAFCustomReportFilter extends ReportFilter {

    private final FAFAbstactModelReport plugin;
    private final Function<DynamicObject, DynamicObject> analysisModelGetter;

    /**
     * @param plugin 报表插件
     * @param control 平台的过滤控件
     * @param analysisModelGetter 由模型字段所选的资料取其分析模型（可同时按模型调整界面）
     */
    public FAFCustomReportFilter(FAFAbstactModelReport plugin, ReportFilter control, Function<DynamicObject, DynamicObject> analysisModelGetter) {
        setKey(control.getKey());
        this.plugin = plugin;
        this.analysisModelGetter = analysisModelGetter;
    }

    @Override
    public void loadDefaultScheme() {
        if (plugin.isNotLoadDefaultScheme()) {
            return;
        }
        super.loadDefaultScheme();
        // Runs after super.loadDefaultScheme so the model field already holds the scheme's value.
        DynamicObject analysisModel = analysisModelGetter.apply((DynamicObject) plugin.getModel().getValue(plugin.getModelKey()));
        plugin.initModelPeriod(analysisModel == null ? null : (Long) analysisModel.getPkValue(), false);
    }
}
