/*
 * List plugin for analysis models, scoped by an optional anaSystemId show parameter that both
 * filters the list and is passed to bill forms opened from it. The btnok button and the
 * placeholder delete operation first check, and if needed rebuild, the model's entity. The
 * placeholder delete then runs the real "delete" operation, either directly or after the user
 * confirms when the model's entity already holds data. A successful delete refreshes a parent
 * analysis-system configuration view. The resetentity toolbar item submits create-table tasks for
 * models whose entity is not registered.
 */
package kd.macc.faf.system;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.faf.enums.FAFWorkTaskTypeEnum;
import kd.macc.faf.helper.FAFTableDataHelper;
import kd.macc.faf.util.AnalysisModelUtil;
import kd.macc.faf.util.FAFTableUtil;

/**
 * 分析模型列表插件
 */
public class FAFAnalysisModelList extends AbstractListPlugin {
    /**
     * A null or zero anaSystemId adds no filter, so every model is listed.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        final Long anaSystemId = (Long) this.getView().getFormShowParameter().getCustomParam("anaSystemId");
        if (anaSystemId != null && anaSystemId != 0) {
            QFilter filter = new QFilter("analysis_system","=", anaSystemId);
            e.addCustomQFilter(filter);
        }
    }

    /**
     * Makes a new or opened model bill receive the owning analysis system.
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        final Long anaSystemId = (Long) this.getView().getFormShowParameter().getCustomParam("anaSystemId");
        if (anaSystemId != null && anaSystemId != 0) {
            e.getParameter().setCustomParam("analysis_system", anaSystemId);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        final Button source = (Button) evt.getSource();
        if ("btnok".equals(source.getKey())) {
            // Only the first selected row is checked, even when several are selected.
            ListSelectedRowCollection selectedRows = ((ListView) source.getView()).getSelectedRows();
            if (!selectedRows.isEmpty()) {
                Long primaryKeyValue = (Long) selectedRows.get(0).getPrimaryKeyValue();
                // 校验工作任务并根据需要重新生成实体
                FAFTableDataHelper.checkAndRebuildEntity(primaryKeyValue);
            }
        }
    }

    /**
     * donothing_delete is only an entry point: the real "delete" operation is invoked here
     * directly, or from confirmCallBack after the user agrees.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (source instanceof FormOperate) {
            String operateKey = ((FormOperate) source).getOperateKey();
            if ("donothing_delete".equals(operateKey)) {
                ListSelectedRowCollection listSelectedData = args.getListSelectedData();
                // Exactly one row is required; zero or several rows show a tip and stop.
                if (listSelectedData == null || listSelectedData.size() != 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择单条数据进行操作。", "FAFAnalysisModelList_0", "macc-faf-formplugin"));
                    return;
                }
                ListSelectedRow row = listSelectedData.get(0);
                Long primaryKey = Long.valueOf(row.getPrimaryKeyValue().toString());
                // 若存在结果表，删除前先弹出提示框
                DynamicObject analysisModel = BusinessDataServiceHelper.loadSingle(primaryKey, "pa_analysismodel", "tablenumber,enable");
                if (analysisModel != null) {
                    String tableNumber = analysisModel.getString("tablenumber");
                    if (StringUtils.isNotEmpty(tableNumber)) {
                        // 校验工作任务并根据需要重新生成实体
                        FAFTableDataHelper.checkAndRebuildEntity(primaryKey, tableNumber);
                        String entity = AnalysisModelUtil.buildEntityNumber(tableNumber);
                        if (MetadataDao.checkNumber(entity)) {
                            // A limit of 1 only tests whether the entity holds any row at all.
                            List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys(entity, null, null, 1);
                            if (!CollectionUtils.isEmpty(primaryKeys)) {
                                this.getView().showConfirm(
                                        ResManager.loadKDString("删除分析模型会删除已同步数据且无法恢复，请确认是否删除？", "FAFAnalysisModelList_1", "macc-faf-formplugin"),
                                        MessageBoxOptions.OKCancel, ConfirmTypes.Delete,
                                        new ConfirmCallBackListener("delete_confirm_analysis", this));
                                return;
                            }
                        }
                    }
                    // Reached when there is no table number, the entity is not registered or it
                    // holds no data; deletion then runs without asking. A missing model record
                    // triggers nothing.
                    this.getView().invokeOperation("delete");
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if ("delete".equals(operateKey) && operationResult.isSuccess()) {
            IFormView anaSystemConfigView = this.getView().getParentView();
            // 若为分析系统配置页面调用分析系统，分析模型表单刷新后再刷新分析系统表单
            if (anaSystemConfigView != null && "pa_anasystemconfig".equals(anaSystemConfigView.getEntityId())) {
                anaSystemConfigView.updateView();
                // Pushes the parent view's refresh to the client.
                this.getView().sendFormAction(anaSystemConfigView);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        String result = event.getResultValue();
        // Only an explicit "Yes" on the delete confirmation proceeds; cancelling leaves the model
        // untouched.
        if ("delete_confirm_analysis".equals(callBackId) && "Yes".equals(result)) {
            this.getView().invokeOperation("delete");
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("resetentity".equals(itemKey)) {
            // Pre-filters rows whose table number differs from a single space; isNotEmpty below
            // additionally skips empty values.
            QFilter qFilter = new QFilter("tablenumber", "!=", " ");
            DynamicObjectCollection analysisModels = QueryServiceHelper.query("pa_analysismodel", "id,tablenumber,tablename", new QFilter[]{qFilter});
            for (DynamicObject analysisModel : analysisModels) {
                String tableNumber = analysisModel.getString("tablenumber");
                String tableName = analysisModel.getString("tablename");
                Long id = analysisModel.getLong("id");
                if (StringUtils.isNotEmpty(tableNumber)) {
                    boolean exist = MetadataDao.checkNumber(AnalysisModelUtil.buildEntityNumber(tableNumber));
                    // A create-table task is submitted only for models whose entity number is not
                    // registered in metadata.
                    if (!exist) {
                        FAFTableUtil.createOrDropTable(id, FAFWorkTaskTypeEnum.Create_Table_Task, tableNumber, tableName, Boolean.FALSE);
                    }
                }
            }
        }
    }
}
