/*
 * Form plugin for a modal dialog that lists the dimensions of the model named in a data source's
 * parameter settings and returns the one the user picks to the opening plugin. openF7, called from
 * the opener, packs the service code, parameter JSON and excluded ids into custom parameters.
 * afterCreateNewData reads them back, resolves the model through ParamBuilder and fills the entry
 * grid through OlapRequest. A click on OK returns an FAFF7Return and closes the dialog, and the
 * opener receives it in closedCallBack under its actionId.
 */
package kd.macc.faf.param;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.macc.faf.common.FAFUtils;
import kd.macc.faf.enums.OlapFromServiceEnum;
import kd.macc.faf.olap.driver.OlapRequest;
import kd.macc.faf.olap.driver.OlapRequestParam;
import kd.macc.faf.olap.driver.ParamBuilder;

/**
 * 多维数据服务（BCM/EPM）维度单选对话框：列出参数设置所指模型的维度，返回所选的一个维度（FAFF7Return）
 */
public class FAFDimensionSingleSelect extends AbstractFormPlugin {

    private static final String FORM_ID = "faf_dimensionsingleselect";
    private static final String ENTRY_DIMENSION = "dimensionentry";
    private static final String FIELD_DIMENSIONID = "dimensionid";
    private static final String FIELD_NUMBER = "number";
    private static final String FIELD_NAME = "name";
    private static final String PARAM_SERVICE = "service";
    private static final String PARAM_PARAMSRC = "paramsrc";
    private static final String PARAM_EXCLUDEIDS = "excludeIds";
    private static final String BTN_OK = "btnok";

    /**
     * 打开维度选择对话框
     * @param plugin 发起的插件，关闭时其closedCallBack收到所选维度FAFF7Return
     * @param service 多维数据服务，为空时不打开
     * @param param 数据源的参数设置（paramsrc_tag的JSON）
     * @param excludeIds 不可再选的维度ID（已设置的维度）
     * @param actionId 回调标识
     */
    public static void openF7(AbstractFormPlugin plugin, OlapFromServiceEnum service, String param, Set<Long> excludeIds, String actionId) {
        // Without a service there is nothing to list, so no dialog opens and the callback never
        // fires.
        if (service == null) {
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM_ID);
        parameter.setCaption(ResManager.loadKDString("维度选择", "FAFDimensionSingleSelect_0", "macc-faf-formplugin", new Object[0]));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam(PARAM_SERVICE, service.getCode());
        parameter.setCustomParam(PARAM_PARAMSRC, param);
        // A null set is sent as an empty list; otherwise the ids are copied into a new ArrayList.
        parameter.setCustomParam(PARAM_EXCLUDEIDS, excludeIds == null ? new ArrayList<>() : new ArrayList<>(excludeIds));
        // The callback carries actionId so the opener can tell this dialog's result apart in
        // closedCallBack.
        parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(parameter);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the OK button is listened to; closing the dialog any other way returns no data.
        addClickListeners(BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // An unknown or missing service code leaves the grid empty.
        OlapFromServiceEnum service = OlapFromServiceEnum.getEnum(getView().getFormShowParameter().getCustomParam(PARAM_SERVICE));
        if (service == null) {
            return;
        }
        OlapRequestParam param = ParamBuilder.getParam(service, getView().getFormShowParameter().getCustomParam(PARAM_PARAMSRC));
        // Parameter settings without a system mean there is no model, so no rows are added.
        if (param.getModelId() == null) {
            return;
        }
        // Excluded ids are converted to Long first, because a Long set would not match an Integer
        // holding the same number.
        Set<Long> excludeIds = getExcludeIds();
        // Each dimension of the model becomes one entry row unless its id is excluded.
        for (DynamicObject dimension : OlapRequest.of(service).queryDimensions(param.getModelId())) {
            long dimensionId = dimension.getLong("id");
            if (excludeIds.contains(dimensionId)) {
                continue;
            }
            // createNewEntryRow returns the new row index, which the three setValue calls below
            // use.
            int row = getModel().createNewEntryRow(ENTRY_DIMENSION);
            getModel().setValue(FIELD_DIMENSIONID, dimensionId, row);
            getModel().setValue(FIELD_NUMBER, dimension.getString(FIELD_NUMBER), row);
            getModel().setValue(FIELD_NAME, dimension.getString(FIELD_NAME), row);
        }
    }

    @Override
    public void click(EventObject evt) {
        // Clicks on any other control are ignored.
        if (!BTN_OK.equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        int[] rows = ((EntryGrid) getControl(ENTRY_DIMENSION)).getSelectRows();
        // With no row selected, the user gets a tip and the dialog stays open.
        if (rows.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择维度。", "FAFDimensionSingleSelect_1", "macc-faf-formplugin", new Object[0]));
            return;
        }
        // Only the first selected row is returned, even if several are selected.
        int row = rows[0];
        // The casts expect the field types written in afterCreateNewData: a Long id and String
        // number and name.
        getView().returnDataToParent(new FAFF7Return((Long) getModel().getValue(FIELD_DIMENSIONID, row),
                (String) getModel().getValue(FIELD_NUMBER, row), (String) getModel().getValue(FIELD_NAME, row)));
        getView().close();
    }

    // 不可再选的维度ID（自定义参数可能已序列化为数值列表）
    private Set<Long> getExcludeIds() {
        Collection<?> ids = getView().getFormShowParameter().getCustomParam(PARAM_EXCLUDEIDS);
        Set<Long> excludeIds = new HashSet<>();
        if (ids != null) {
            for (Object id : ids) {
                // Entries that convert to null are skipped instead of being added.
                Long dimensionId = FAFUtils.toLongPkvalue(id);
                if (dimensionId != null) {
                    excludeIds.add(dimensionId);
                }
            }
        }
        return excludeIds;
    }
}
