/*
 * Reacts in the data-check rule list to a successful "execbyhand" operation. It does nothing when
 * the page cache holds no useOrg. It shows a tip and stops when DataCheckBusinessHelper reports
 * that a rule among the succeeded ids cannot be run by hand. Otherwise it opens the execution form
 * and passes the cached system and model filter ids, the org and the succeeded rule ids.
 */
package kd.macc.faf.bservice.check;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 数据检查规则列表
 */
public class DataCheckRuleList extends AbstractListPlugin {


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        if ("execbyhand".equals(operateKey)) {

            if (args.getOperationResult().isSuccess()) {

                List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();

                if (StringUtils.isEmpty(getPageCache().get("useOrg"))){
                    return;
                }
                if (DataCheckBusinessHelper.exsitNotExecuteRuleList(successPkIds)) {
                    getView().showTipNotification(ResManager.loadKDString("只能选择状态为可用的非数据补录后自动执行的规则进行手工执行，请重新选择数据。", "DataCheckRuleList_0", "macc-faf-formplugin"));
                    return;
                }

                FormShowParameter parameter = DataCheckExecFormPlugin.createShowParameter();

                // Filter ids are cached as strings and turned into Long; a filter with no cached
                // id is simply not passed to the form.
                String systemid = getPageCache().get("_cache_filter_system.id");
                if (systemid != null) {
                    parameter.setCustomParam("system", Long.valueOf(systemid));
                }
                String modelid = getPageCache().get("_cache_filter_model.id");
                if (modelid != null) {
                    parameter.setCustomParam("model", Long.valueOf(modelid));
                }
                parameter.setCustomParam("org", getPageCache().get("useOrg"));
                parameter.setCustomParam("checkruleidlist", successPkIds.toArray());
                getView().showForm(parameter);
            }

        }
    }
}
