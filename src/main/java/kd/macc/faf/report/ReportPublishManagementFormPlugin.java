/*
 * Runs the publication management page: it lists every report definition with a publish time in
 * the "entryentity" grid and lets the user edit or withdraw publications. afterCreateNewData loads
 * those reports and writes one row per report, with a short role and user count. A hyperlink on
 * the "perm" column opens the publish dialog for that row's report. That dialog, since this page
 * is its parent, edits the full grant and refreshes this page. The OK button asks for
 * confirmation, then cancelPublicationInSelect clears the grants and publish time of the selected
 * reports, saves them, logs the operation, and the page is refreshed.
 */
package kd.macc.faf.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.faf.common.OpLogProxy;
import kd.macc.faf.formplugin.utils.PluginExceptionHelper;

public class ReportPublishManagementFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("btnok");
		EntryGrid entryGrid = this.getView().getControl("entryentity");
		// Grid hyperlink clicks are routed to hyperLinkClick.
		entryGrid.addHyperClickListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		this.initialEntry();
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String itemKey = ((Button) evt.getSource()).getKey();
		if ("btnok".equals(itemKey)){
			EntryGrid entryGrid = ((EntryGrid) this.getView().getControl("entryentity"));
			// These are row indexes into the entry collection; cancelPublicationInSelect reads
			// them again after confirmation.
			int[] selectedRows = entryGrid.getEntryState().getSelectedRows();
			if (ArrayUtils.isEmpty(selectedRows)) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择需要取消发布的数据。",
						"ReportPublishManagementFormPlugin_0", "macc-faf-formplugin", new Object[] {}));
				return;
			}
			// %s receives the row count; with three rows selected, the prompt asks to cancel
			// "此3项".
			this.getView().showConfirm(
					String.format(ResManager.loadKDString("请问是否确定取消发布此%s项?",
							"ReportPublishManagementFormPlugin_1", "macc-faf-formplugin",
							new Object[] {}), selectedRows.length),
					MessageBoxOptions.YesNo,
					new ConfirmCallBackListener("cancel_publication", this));
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		MessageBoxResult result = messageBoxClosedEvent.getResult();
		String callBackId = messageBoxClosedEvent.getCallBackId();
		try {
			// Only a Yes on this page's own prompt withdraws anything; any exception becomes a
			// business exception.
			if ("cancel_publication".equals(callBackId) && MessageBoxResult.Yes == result) {
				this.cancelPublicationInSelect();
				this.getView().showSuccessNotification(
						ResManager.loadKDString("取消发布成功。", "ReportPublishManagementFormPlugin_2",
								"macc-faf-formplugin", new Object[] {}));
				this.getView().invokeOperation("refresh");
			}
		} catch (Exception e) {
			PluginExceptionHelper.throwKDBizException(e);
		}
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
		String fieldName = hyperLinkClickEvent.getFieldName();
		if ("perm".equals(fieldName)) {
			// Reads the id column of the clicked row; because this page is the dialog's parent,
			// the dialog prefills the current grants and replaces them on save.
			Long reportId = (Long) this.getModel().getValue("id", hyperLinkClickEvent.getRowIndex());
			ReportPublishFormPlugin.jumpMe(this.getView(), reportId);
		}
	}

	private void initialEntry() {
		// Only reports whose publish time is set are loaded; the order of the map's values sets
		// the row order.
		Map<Object, DynamicObject> reports = BusinessDataServiceHelper.loadFromCache(
				"pa_reportdefinition", "id,number,name,perm,publishtime,perm_role,perm_user",
				new QFilter("publishtime", "is not null", null).toArray());
		if (!CollectionUtils.isEmpty(reports)) {
			DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
			// All rows are created first and then filled in place by index through the collection
			// fetched above.
			this.getModel().batchCreateNewEntryRow("entryentity", reports.size());
			DynamicProperty id = entryentity.getDynamicObjectType().getProperty("id");
			DynamicProperty number = entryentity.getDynamicObjectType().getProperty("number");
			DynamicProperty name = entryentity.getDynamicObjectType().getProperty("name");
			DynamicProperty perm = entryentity.getDynamicObjectType().getProperty("perm");
			DynamicProperty publishTime = entryentity.getDynamicObjectType().getProperty("publishtime");
			int index = 0;
			for (DynamicObject report : reports.values()) {
				DynamicObject dynamicObject = entryentity.get(index);
				id.setValue(dynamicObject, report.getLong("id"));
				number.setValueFast(dynamicObject, report.getString("number"));
				name.setValueFast(dynamicObject, report.getString("name"));
				// The perm column shows counts, not names; the hyperlink opens the editable list.
				perm.setValueFast(dynamicObject, getPermText(report));
				publishTime.setValueFast(dynamicObject, report.getDate("publishtime"));
				index++;
			}
		}
	}

	/**
	 * Builds text such as "角色2个，用户1个" for two roles and one user; a report with neither gets an
	 * empty string.
	 */
	private String getPermText(DynamicObject report) {
		List<String> permTextList = new ArrayList<>();
		DynamicObjectCollection perm_role = report.getDynamicObjectCollection("perm_role");
		DynamicObjectCollection perm_user = report.getDynamicObjectCollection("perm_user");
		if (!CollectionUtils.isEmpty(perm_role))
			permTextList
					.add(String.format(ResManager.loadKDString("角色%s个", "ReportPublishManagementFormPlugin_3",
							"macc-faf-formplugin", new Object[] {}), perm_role.size()));
		if (!CollectionUtils.isEmpty(perm_user))
			permTextList
					.add(String.format(ResManager.loadKDString("用户%s个", "ReportPublishManagementFormPlugin_4",
							"macc-faf-formplugin", new Object[] {}), perm_user.size()));
		if (CollectionUtils.isEmpty(permTextList))
			return "";
		else
			return StringUtils.join(permTextList.toArray(), "，");
	}

	private void cancelPublicationInSelect() {
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
		EntryGrid entryGrid = ((EntryGrid) this.getView().getControl("entryentity"));
		int[] selectedRows = entryGrid.getEntryState().getSelectedRows();
		// Maps each selected row index to that row's report id.
		List<Long> reportIds = Arrays.stream(selectedRows).boxed()
				.map(selectIndex -> entryEntity.get(selectIndex).getLong("id"))
				.collect(Collectors.toList());
		DynamicObject[] selectReports = BusinessDataServiceHelper.loadFromCache("pa_reportdefinition",
				"id,number,name,publishtime,perm_role,perm_user",
				new QFilter("id", "in", reportIds).toArray()).values().toArray(new DynamicObject[] {});
		for (DynamicObject selectReport : selectReports) {
			// Clearing the publish time removes the report from the list built by initialEntry,
			// which keeps only rows with a publish time.
			selectReport.set("perm_role", null);
			selectReport.set("perm_user", null);
			selectReport.set("publishtime", null);
		}
		// All selected reports are written in one save call.
		SaveServiceHelper.save(selectReports);
		// One "number, name" fragment per report, joined with full-width semicolons into the
		// single %s of the log text.
		List<String> reportLogList = Stream.of(selectReports).map(dy -> String
				.format(
						ResManager.loadKDString("报表定义编号：%1$s，报表定义名称：%2$s",
								"ReportPublishManagementFormPlugin_5",
								"macc-faf-formplugin", new Object[] {}),
						dy.getString("number"), dy.getString("name")))
				.collect(Collectors.toList());
		MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("取消发布成功：%s",
				"ReportPublishManagementFormPlugin_7", "macc-faf-formplugin");
		String[] opDescArgs = new String[] {
				reportLogList.isEmpty() ? ""
						: String.join("；", reportLogList)};
		OpLogProxy.create(getView().getEntityId())
				.setOpName("cancel",
						new MultiLangEnumBridge("取消报表发布", "ReportPublishManagementFormPlugin_6",
								"macc-faf-formplugin"))
				.setOpDesc(opDescBridge, opDescArgs)
				.saveLog();
	}

	/**
	 * 默认弹模态框，如果需要修改，自行修改方法
	 *
	 * @param view parent form
	 */
	public static void jumpMe(IFormView view) {
		FormShowParameter formShowParameter = new FormShowParameter();
		// This form id is the parent entity id that ReportPublishFormPlugin checks to choose
		// replace mode and to refresh its parent.
		formShowParameter.setFormId("pa_publication_management");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		view.showForm(formShowParameter);
	}
}
