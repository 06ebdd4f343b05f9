/*
 * List plugin that stops preset data sources from being deleted: before a delete operation runs,
 * the selected primary keys are checked, and if any match preset records the operation is
 * cancelled and a tip names them.
 */
package kd.macc.faf.datasource;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.macc.faf.helper.FAFDataSourceConfigHelper;

/**
 * 数据源设置列表插件
 *
 */
public class FAFDatasourceConfigList extends AbstractListPlugin {
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        // Only the delete operation is checked; all other operations pass through unchanged.
        if ("delete".equals(operateKey) && isSystemExistValidation(listSelectedData)) {
            args.setCancel(true);
        }
    }

    /**
     * 检查是否删除预置数据源
     *
     * @param selectedRows 已选择数据源
     * @return 是否拦截删除操作
     */
    private boolean isSystemExistValidation(ListSelectedRowCollection selectedRows) {
        // Returns labels for the selected records that are preset; an empty or null list lets the
        // delete go ahead, otherwise they are joined with commas into the tip, e.g. "A,B".
        List<String> isSystemDataSourceNameNumberList = FAFDataSourceConfigHelper.filterIsSystemDataSourceNameNumberListAmountPrimaryKeys(selectedRows.getPrimaryKeyValues());
        if (!CollectionUtils.isEmpty(isSystemDataSourceNameNumberList)) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("预置数据源 %s 不能被删除。",
                    "FAFDatasourceConfigList_0", "macc-faf-formplugin", new Object[0]), String.join(",", isSystemDataSourceNameNumberList)));
            return true;
        }
        return false;
    }
}
