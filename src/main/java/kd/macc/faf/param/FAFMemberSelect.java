/*
 * Form plugin for a modal multi-select dialog over the members of one dimension of a
 * multidimensional data service. openF7 passes the service code, the request parameters as JSON
 * and the already chosen ids as custom parameters. afterCreateNewData rebuilds the request and
 * fills the grid from OlapRequest.queryMembers, and afterBindData then pre-selects the chosen ids.
 * A click on OK returns the selected rows as a JSON list of FAFF7Return and closes, and the opener
 * receives that JSON in closedCallBack under its actionId.
 */
package kd.macc.faf.param;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.macc.faf.common.FAFUtils;
import kd.macc.faf.enums.OlapFromServiceEnum;
import kd.macc.faf.olap.OlapServerDimMemberMetaInfo;
import kd.macc.faf.olap.driver.OlapRequest;
import kd.macc.faf.olap.driver.OlapRequestParam;

/**
 * 多维数据服务（BCM/EPM）维度成员多选对话框：列出一个维度的成员，已选成员预先选中，
 * 确定时返回所选成员（FAFF7Return列表）的JSON
 */
public class FAFMemberSelect extends AbstractFormPlugin {

    private static final String FORM_ID = "faf_memberselect";
    private static final String ENTRY_MEMBER = "memberentry";
    private static final String FIELD_MEMBERID = "memberid";
    private static final String FIELD_NUMBER = "number";
    private static final String FIELD_NAME = "name";
    private static final String FIELD_LONGNUMBER = "longnumber";
    private static final String PARAM_SERVICE = "service";
    private static final String PARAM_REQUEST = "requestParam";
    private static final String PARAM_SELECTIDS = "selectIds";
    private static final String BTN_OK = "btnok";

    /**
     * 打开维度成员选择对话框
     * @param plugin 发起的插件，关闭时其closedCallBack收到所选成员的JSON
     * @param service 多维数据服务
     * @param dimensionName 维度名称，用于标题
     * @param param 请求参数（模型、维度编码）
     * @param actionId 回调标识
     * @param selectIds 已选成员ID，可为null
     */
    public static void openF7(AbstractFormPlugin plugin, OlapFromServiceEnum service, String dimensionName,
                              OlapRequestParam param, String actionId, Set<Long> selectIds) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM_ID);
        // The dimension name fills the %s in the localized caption.
        parameter.setCaption(String.format(ResManager.loadKDString("选择维度成员：%s", "FAFMemberSelect_0",
                "macc-faf-formplugin", new Object[0]), dimensionName));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // service must not be null here, since its code is read directly.
        parameter.setCustomParam(PARAM_SERVICE, service.getCode());
        // The request travels as JSON text and is rebuilt into an OlapRequestParam in
        // afterCreateNewData.
        parameter.setCustomParam(PARAM_REQUEST, SerializationUtils.toJsonString(param));
        // A null selection is sent as an empty list, so nothing is pre-selected.
        parameter.setCustomParam(PARAM_SELECTIDS, selectIds == null ? new ArrayList<>() : new ArrayList<>(selectIds));
        parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(parameter);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        OlapFromServiceEnum service = OlapFromServiceEnum.getEnum(getView().getFormShowParameter().getCustomParam(PARAM_SERVICE));
        String requestJson = getView().getFormShowParameter().getCustomParam(PARAM_REQUEST);
        // A missing service code or request leaves the grid empty, so an OK click only shows the
        // tip.
        if (service == null || requestJson == null) {
            return;
        }
        // queryMembers needs modelId and dimNumber; if either is missing, it returns an empty list
        // and no rows appear.
        OlapRequestParam param = SerializationUtils.fromJsonString(requestJson, OlapRequestParam.class);
        // Rows follow the order queryMembers returns, and BCM requests leave out shared members.
        for (OlapServerDimMemberMetaInfo member : OlapRequest.of(service).queryMembers(param)) {
            int row = getModel().createNewEntryRow(ENTRY_MEMBER);
            getModel().setValue(FIELD_MEMBERID, member.getId(), row);
            getModel().setValue(FIELD_NUMBER, member.getNumber(), row);
            getModel().setValue(FIELD_NAME, member.getName(), row);
            // The long number shows the member's path from the top, for example "A!B!C".
            getModel().setValue(FIELD_LONGNUMBER, member.getLongNumber(), row);
        }
    }

    /**
     * Runs after the grid is bound, so the rows added in afterCreateNewData already exist and can
     * be selected.
     */
    @Override
    public void afterBindData(EventObject e) {
        // 预先选中已选成员
        Set<Long> selectIds = getSelectIds();
        // Collects the indexes of rows whose member id is in the chosen set; chosen ids absent
        // from the rows select nothing.
        List<Integer> rows = new ArrayList<>();
        for (int row = 0; row < getModel().getEntryRowCount(ENTRY_MEMBER); row++) {
            // The cast expects memberid to hold a Long, matching the Long set built by
            // getSelectIds.
            if (selectIds.contains((Long) getModel().getValue(FIELD_MEMBERID, row))) {
                rows.add(row);
            }
        }
        ((EntryGrid) getControl(ENTRY_MEMBER)).selectRows(rows.stream().mapToInt(Integer::intValue).toArray());
    }

    @Override
    public void click(EventObject evt) {
        if (!BTN_OK.equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        // Every selected row is returned, in the order the grid reports them.
        int[] rows = ((EntryGrid) getControl(ENTRY_MEMBER)).getSelectRows();
        // With no row selected, the user gets a tip and the dialog stays open.
        if (rows.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择维度成员。", "FAFMemberSelect_1",
                    "macc-faf-formplugin", new Object[0]));
            return;
        }
        List<FAFF7Return> members = new ArrayList<>(rows.length);
        for (int row : rows) {
            members.add(new FAFF7Return((Long) getModel().getValue(FIELD_MEMBERID, row),
                    (String) getModel().getValue(FIELD_NUMBER, row), (String) getModel().getValue(FIELD_NAME, row)));
        }
        // fastjson writes a JSON array of objects with id, number and name, which the opener has
        // to parse.
        getView().returnDataToParent(JSON.toJSONString(members));
        getView().close();
    }

    // 已选成员ID（自定义参数可能已序列化为数值列表）
    private Set<Long> getSelectIds() {
        Collection<?> ids = getView().getFormShowParameter().getCustomParam(PARAM_SELECTIDS);
        Set<Long> selectIds = new HashSet<>();
        if (ids != null) {
            for (Object id : ids) {
                // Entries that convert to null are skipped, so they are never pre-selected.
                Long memberId = FAFUtils.toLongPkvalue(id);
                if (memberId != null) {
                    selectIds.add(memberId);
                }
            }
        }
        return selectIds;
    }
}
