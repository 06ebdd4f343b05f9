/*
 * Edit-form plugin shared by forms that carry an analysis system field and a model field. Its F7
 * listener on the model field refuses selection until a system is chosen, and otherwise limits the
 * choices to that system's models. preOpenForm cancels opening the form when the license check for
 * its app and form fails, using the check's message and replacement show parameter.
 */
package kd.macc.faf.bservice;

import java.util.EventObject;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.bservice.check.DataCheckBusinessHelper;
import kd.macc.faf.util.LicenseUtil;

/**
 * 分析体系与模型公用编辑插件
 */
public class SystemAndModelEditFormPlugin extends AbstractFormPlugin {

    // 分析体系
    protected static final String FIELD_SYSTEM = "system";
    // 模型
    protected static final String FIELD_MODEL = "model";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit modelF7 = this.getControl(FIELD_MODEL);
        modelF7.addBeforeF7SelectListener(event -> {
            Object analysisSystem = this.getModel().getValue(FIELD_SYSTEM);
            // Cancelling the event stops the model selection list from opening until a system is
            // set.
            if (analysisSystem == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择“分析体系”。",
                        "SystemAndModelEditFormPlugin_0", "macc-faf-formplugin", new Object[0]));
                event.setCancel(true);
                return;
            }
            // 按所选分析体系限定可选模型
            Set<Long> ids = DataCheckBusinessHelper.queryModelSet(((DynamicObject)analysisSystem).getLong("id"), "bd_period");
            // Same model restriction as the list plugin, keyed on the selected system record's id.
            QFilter qFilter = new QFilter("id", "in", ids);
            event.addCustomQFilter(qFilter);
        });
    }

    public void preOpenForm(PreOpenFormEventArgs e) {
        String bizAppId = ShowFormHelper.getBizAppId(e.getFormShowParameter());
        String formId = e.getFormShowParameter().getFormId();
        LicenseCheckResult checkResult = LicenseUtil.Check(bizAppId, formId);
        boolean hasLicense = checkResult.getHasLicense();
        // The cancel message and fallback parameter are set even when the license check passes.
        e.setCancel(!hasLicense);
        e.setCancelMessage(checkResult.getMsg());
        e.setCancelFormShowParameter(checkResult.getCancelFormShowParameter());
    }
}
