/*
 * Lists the dimensions of one analysis system, scoped by the "anaSystemId" custom parameter, and
 * lets the user add dimensions by import. Toolbar clicks open either an enabled-assistant-type
 * picker or a dimension selector for EPM/BCM. The results come back through closedCallBack, keyed
 * by action id. Picked assistant types become "pa_"-prefixed pa_dimension records, skipping
 * numbers the system already has. EPM/BCM results arrive as a ResultDTO and are reported in a
 * message. A successful delete refreshes a parent pa_anasystemconfig view and clears the deleted
 * dimensions' EPM mappings.
 */
package kd.macc.faf.system;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.faf.dto.ResultDTO;
import kd.macc.faf.enums.FAFDimensionTypeEnum;
import kd.macc.faf.enums.ImportDimensionTypeEnum;
import kd.macc.faf.enums.OlapFromServiceEnum;
import kd.macc.faf.handle.DataImportFactoryBuilder;
import kd.macc.faf.param.FAFDimensionSelect;
import kd.macc.faf.template.FAFDynamicObjectTemplate;
import kd.macc.faf.template.FAFFrameworkTemplate;
import kd.macc.faf.template.FAFTemplate;
import kd.macc.faf.util.BaseDataUtil;

/**
 * 分析体系-维度列表：
 * 1.支持从EPM/BCM引入维度；
 * 2.支持维度从资料管理模块引入的引入功能；
 **/
public class FAFDimensionList extends AbstractListPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without registering the "_toolbar_" control, itemClick would never receive the import
        // buttons.
        this.addItemClickListeners("_toolbar_");
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // A missing or zero system id adds no filter, so the list then shows dimensions of every
        // analysis system.
        Long anaSystemId = this.getView().getFormShowParameter().getCustomParam("anaSystemId");
        if (anaSystemId != null && anaSystemId != 0L) {
            QFilter filter = new QFilter("system", "=", anaSystemId);
            e.addCustomQFilter(filter);
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        Long anaSystemId = this.getView().getFormShowParameter().getCustomParam("anaSystemId");
        if (anaSystemId != null && anaSystemId != 0L) {
            // A bill opened from this list gets the same system id as its "system" parameter, so
            // new dimensions land in the filtered system.
            e.getParameter().setCustomParam("system", anaSystemId);
        }
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // These keys must match the action ids that closedCallBack tests: "importdatafromasstact"
        // for the picker, and "epm" or "bcm" for the selector.
        switch (itemKey){
            case "importdatafromasstact":
                showAsstactF7Page();
                break;
            case "bcm":
            case "epm":
                showDimensionSelect(itemKey);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Only a successful delete triggers the parent refresh and the mapping cleanup; failed
        // deletes change nothing here.
        if ("delete".equals(operateKey) && operationResult.isSuccess()) {
            IFormView parentView = this.getView().getParentView();
            if(parentView != null && "pa_anasystemconfig".equals(parentView.getEntityId())) {
                // 刷新分析体系配置界面
                parentView.updateView();
                // The parent is a separate view, so its updated state is pushed to the client
                // explicitly after updateView.
                this.getView().sendFormAction(parentView);
            }
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            if (successPkIds != null && !successPkIds.isEmpty()) {
                // Primary keys arrive as Object and are converted through their string form, e.g.
                // Integer 12 becomes "12" and then 12L; a non-numeric key would throw
                // NumberFormatException.
                Set<Long> deleteIdSet = successPkIds.stream().map(p -> Long.parseLong(String.valueOf(p))).collect(Collectors.toSet());
                DataImportFactoryBuilder.deleteDimensionMapping(OlapFromServiceEnum.EPM, deleteIdSet);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        IFormView view = this.getView();
        // A null return means the picker was closed without a selection, so nothing is imported or
        // refreshed.
        if ("importdatafromasstact".equals(actionId)) {
            if (returnData != null) {
                this.importDimensionFromAsstact(returnData);
                view.updateView();
            }
        } else if (returnData != null && ("epm".equals(actionId) || "bcm".equals(actionId))){
            IFormView parentView = view.getParentView();
            if (parentView != null && "pa_anasystemconfig".equals(parentView.getEntityId())) {
                // 刷新分析体系配置界面
                parentView.updateView();
                view.sendFormAction(parentView);
            }
            // The cast assumes the selector always returns a ResultDTO for the "epm" and "bcm"
            // actions.
            ResultDTO result = (ResultDTO)returnData;
            if (result.isExceptionInterrupt()) {
                // 导入维度发生异常，终止导入程序
                view.showMessage(ResManager.loadKDString("导入维度发生异常，请联系相关人员排查。", "FAFDimensionList_4", "macc-faf-formplugin"));
            } else {
                int success = result.getSuccess();
                int failure = result.getFailure();
                String message = result.getMessage();
                // The short message is used only when nothing failed and no reason was given; e.g.
                // 3 successes give the "saved 3 dimensions" text, while 3 successes and 1 failure
                // give the success/failure/reason text.
                if (failure == 0 && message == null) {
                    view.showMessage(String.format(ResManager.loadKDString("成功保存%d条维度。", "FAFDimensionList_5", "macc-faf-formplugin"), success));
                } else {
                    view.showMessage(String.format(ResManager.loadKDString("成功%1$d条，失败%2$d条，原因：%3$s", "FAFDimensionList_6", "macc-faf-formplugin"), success, failure, message));
                }
            }
            // The refresh makes the newly saved dimensions appear in this list.
            view.invokeOperation("refresh");
        }
    }

    /**
     * 从资料管理的辅助类型引入维度。
     */
    private void importDimensionFromAsstact(Object returnData) {
        // The picker returns a ListSelectedRowCollection; only its primary keys are used to reload
        // the full assistant-type objects.
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper
            .loadFromCache(primaryKeyValues, "ai_asstacttype");

        // These are the numbers already stored for the current system; they already carry the
        // prefix, so they compare directly with the converted import numbers.
        List<String> dimensionNumbersOfCurrentSystem = BusinessDataServiceHelper
            .loadFromCache("pa_dimension",
                new QFilter("system", "=", this.getAnaCurrentSystemId()).toArray())
            .values().stream().map(dy -> dy.getString("number")).collect(Collectors.toList());
        // An empty selection saves nothing and shows no notification.
        if (!CollectionUtils.isEmpty(dynamicObjectMap)) {
            this.buildAndSaveDimensionThroughImport(dynamicObjectMap, dimensionNumbersOfCurrentSystem);
        }
    }

    /**
     * 从辅助类型维度导入，构建维度模板并保存。
     * @param dynamicObjectMap 从资料管理导入的辅助维度
     * @param dimensionNumbersOfCurrentSystem 当前分析体系下的维度编码
     */
    private void buildAndSaveDimensionThroughImport(Map<Object, DynamicObject> dynamicObjectMap, List<String> dimensionNumbersOfCurrentSystem) {
        // These localized strings become the field names of the number and name attribute rows
        // that every imported dimension gets.
        String nameLocalStr = FAFFrameworkTemplate.getName();
        String numberLocalStr = FAFFrameworkTemplate.getNumber();
        List<String> existDimensionNumberList = new ArrayList<>();
        // 根据资料管理中的辅助类型创建维度
        FAFTemplate.Builder builder = FAFDynamicObjectTemplate.create("pa_dimension").propsCommon()
            // 非系统预置维度
            .put("isdefault", "0").put("system", this.getAnaCurrentSystemId())
            .put("typefield", ' ').put("grouptype", ' ').put("group_id", 0)
            .put("systemsource", "1")
            .template()
            .setFields("number", "name", "dimensiontype", "dimensionsource", "assistantsource",
                "asstacttype_id", new Object[]{"fieldnumber", "fieldname", "datatype", "dimensionentryentity"});
        // 根据导入的辅助维度，创建属性实体
        for (DynamicObject dynamicObject : dynamicObjectMap.values()) {
            Object id = dynamicObject.get("id");
            String datatype = dynamicObject.getString("datatype");
            String name = dynamicObject.getString("name");
            String number = this.getImportDimensionNumber(dynamicObject.getString("number"));
            // 名称长度限制为100
            name = name == null ? "" : name.substring(0, Math.min(name.length(), 100));
            // The check runs only against numbers loaded before the loop, not against other rows
            // of the same import.
            if (dimensionNumbersOfCurrentSystem.contains(number)) {
                // 维度编码已存在的，不能重复添加
                existDimensionNumberList.add(name + '[' + number +']');
                continue;
            }
            // Data types that map to none of these enum cases fall to default; they are neither
            // saved nor reported as duplicates.
            switch (ImportDimensionTypeEnum.getEnumByCode(datatype)) {
                // 基础资料
                case BASE_DATA:
                    // For base data, the assistant type's value source becomes dimensionsource and
                    // assistantsource is 0.
                    builder.addValues(new Object[]{number, name, String.valueOf(FAFDimensionTypeEnum.DATABASE.getCode()),
                        dynamicObject.get("valuesource_id"), 0, id,
                        // 映射维度属性：编码+名称
                        new Object[]{
                            new Object[]{"number", numberLocalStr, '5'},
                            new Object[]{"name", nameLocalStr, '5'}
                        }
                    });
                    break;
                // 辅助资料
                case ASSISTANT_DATA:
                    // For assistant data, dimensionsource is blank and the assistant type's
                    // assistanttype_id becomes assistantsource.
                    builder.addValues(new Object[]{number, name, String.valueOf(FAFDimensionTypeEnum.ASSISTANTDATA.getCode()),
                        ' ', dynamicObject.get("assistanttype_id"), id,
                        // 映射维度属性：编码+名称
                        new Object[]{
                            new Object[]{"number", numberLocalStr, '5'},
                            new Object[]{"name", nameLocalStr, '5'}
                        }
                    });
                    break;
                // 文本
                case TEXT:
                // 布尔
                case BOOL:
                    // Text and boolean types share one row shape, with a blank dimensionsource and
                    // 0 as assistantsource.
                    builder.addValues(new Object[]{number, name, String.valueOf(FAFDimensionTypeEnum.OTHER.getCode()),
                        ' ', 0, id,
                        // 映射维度属性：编码+名称
                        new Object[]{
                            new Object[]{"number", numberLocalStr, '5'},
                            new Object[]{"name", nameLocalStr, '5'}
                        }
                    });
                    break;
                default:
                    break;
            }
        }
        // 将导入的维度数据保存到数据库中
        SaveServiceHelper.save(builder.finish().getDynamicObjects());
        if (!CollectionUtils.isEmpty(existDimensionNumberList)) {
            // The system's name is loaded only to name it in the duplicate notification.
            DynamicObject anaSystem = BusinessDataServiceHelper.loadSingleFromCache("pa_anasystemsetting",
                "number,name", new QFilter("id", "=", this.getAnaCurrentSystemId()).toArray());
            // The duplicates are joined with a full-width comma, e.g.
            // "Dept[pa_dept]，Region[pa_region]".
            this.getView().showErrorNotification(
                String.format(ResManager.loadKDString("维度为%1$s的数据在[%2$s]体系已存在，不允许重复。", "FAFDimensionList_3", "macc-faf-formplugin"),
                    StringUtils.join(existDimensionNumberList.toArray(), "，"), anaSystem.getString("name")));
        }
    }

    /**
     * 根据维度配置，处理得到导入维度的编码。
     * @param number 维度编码
     */
    private String getImportDimensionNumber(String number) {
        // 导入维度，添加前缀“pa_”
        String numberWithPrefix = "pa_" + number;
        // The number is prefixed first, then cut to 25 characters, then lowercased; e.g.
        // "ABC_Dept" becomes "pa_abc_dept", and a 30-character number keeps "pa_" plus its first
        // 22 characters.
        return numberWithPrefix.substring(0, Math
            .min(numberWithPrefix.length(), 25))
            .toLowerCase(Locale.ENGLISH);
    }

    private Long getAnaCurrentSystemId() {
        // Returns null when the parameter was not passed; setFilter, beforeShowBill and the import
        // all read this same parameter.
        return this.getView().getFormShowParameter().getCustomParam("anaSystemId");
    }

    /**
     * 从资料管理引入辅助类型，准备数据
     */
    private void showAsstactF7Page() {
        ListShowParameter fsp = BaseDataUtil.createF7ShowParameter("ai_asstacttype",
            true, "");
        // This action id must equal the string that closedCallBack checks, or the selection would
        // be ignored.
        fsp.setCustomParam("systemimport", "importdatafromasstact");
        fsp.setCloseCallBack(new CloseCallBack(this, "importdatafromasstact"));
        // 辅助类型F7只能选择启用状态的辅助类型引入，且不限制分析体系。
        fsp.setListFilterParameter(new ListFilterParameter(Collections
            .singletonList(new QFilter("enable", "=", "1")), null));
        this.getView().showForm(fsp);
    }

    /**
     * 选择引入维度
     */
    private void showDimensionSelect(String importTypeKey) {
        // The item key is passed for both arguments; closedCallBack handles the return only when
        // the action id is "epm" or "bcm".
        FAFDimensionSelect.showDimension(this, importTypeKey, importTypeKey);
    }

}
