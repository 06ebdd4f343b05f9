/*
 * Runs the modal dialog that grants roles and users to one report definition and stamps its
 * publish time. jumpMe passes the report id as a custom parameter. afterCreateNewData fills the
 * dialog from that report, and the parent page's entity id decides both what is prefilled and how
 * saveOrUpdatePermission writes the grants. The OK button saves, refreshes the parent, writes an
 * operation log and closes the dialog. Both the close operation and beforeClosed compare the
 * dialog with the saved report through isChange and ask before discarding changes. A "closeable"
 * page-cache flag lets an approved close pass without a second prompt.
 */
package kd.macc.faf.report;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.faf.common.OpLogProxy;
import kd.macc.faf.formplugin.utils.PluginExceptionHelper;

/**
 * 报表定义-列表页、操作-发布
 * 报表定义-发布管理页、操作-编辑
 * 发布插件 接受用户或角色权限，改变报表定义权限，状态变为发布。
 */
public class ReportPublishFormPlugin extends AbstractFormPlugin {

	/**
	 * Key of the multi-basedata role field; the same key is used on the dialog model and on the
	 * report definition entity.
	 */
	private static final String PERM_ROLE = "perm_role";

	private static final String PERM_USER = "perm_user";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only the OK button is registered, so click handles no other key.
		this.addClickListeners("btnok");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Long reportId = getReportId();
		if (reportId != null) {
			// The cached report is read only to prefill the dialog; saving reloads it with
			// loadSingle.
			DynamicObject report = BusinessDataServiceHelper.loadSingleFromCache(reportId, "pa_reportdefinition");
			if (report != null) {
				this.init(report);
			}
		}
	}

	private void init(DynamicObject report) {

		IDataModel model = this.getModel();
		String reportNumber = report.getString("number");
		String reportName = report.getString("name");
		String sourceParentPageNumber = this.sourceParentPageByShowFrom();
		// A dialog with no parent view yields an empty string, which falls to default and leaves
		// the dialog blank.
		switch (sourceParentPageNumber) {
		case "pa_reportdefinition":
		case "bos_list":
			model.setValue("number", reportNumber);
			model.setValue("name", reportName);
			break;
		// From the management page the current grants are copied in, so the user edits the whole
		// set that saveOrUpdatePermission then writes back in place of the old one.
		case "pa_publication_management":
			model.setValue("number", reportNumber);
			model.setValue("name", reportName);
			model.setValue(PERM_ROLE, report.getDynamicObjectCollection(PERM_ROLE));
			model.setValue(PERM_USER, report.getDynamicObjectCollection(PERM_USER));
			break;
		default:
			break;
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String itemKey = ((Button) evt.getSource()).getKey();
		try {
			if ("btnok".equals(itemKey)) {
				// Publishing needs at least one role or one user; an empty selection only shows a
				// tip and keeps the dialog open.
				if (!permissionIsEmpty()) {
					Long reportId = getReportId();
					// 保存授权角色或用户
					if (reportId != null) {
						saveOrUpdatePermission(reportId);
						// Setting the flag before close at the end of this branch lets
						// beforeClosed skip the unsaved-changes prompt.
						getPageCache().put("closeable", "true");
						refreshParentForm();
					}
					// The report is reloaded after the save so the log lists the stored grants,
					// which from the definition list are the merged old and new entries.
					DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, "pa_reportdefinition");
					List<String> permRoleNames = report.getDynamicObjectCollection(PERM_ROLE)
							.stream()
							.map(dy -> dy.getDynamicObject("fbasedataid"))
							.map(dy -> dy.getString("name"))
							.collect(Collectors.toList());
					List<String> permUserNames = report.getDynamicObjectCollection(PERM_USER)
							.stream()
							.map(dy -> dy.getDynamicObject("fbasedataid"))
							.map(dy -> dy.getString("name"))
							.collect(Collectors.toList());
					MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge(
							"发布成功，报表定义编号：%1$s，报表定义名称：%2$s，授权角色：%3$s，授权用户：%4$s",
							"ReportPublishFormPlugin_2",
							"macc-faf-formplugin");
					// The four values fill %1$s to %4$s in order; an empty name list becomes an
					// empty string, and several names are joined with a full-width semicolon.
					String[] opDescArgs = new String[] {report.getString("number"), report.getString("name"),
							permRoleNames.isEmpty() ? ""
									: String.join("；", permRoleNames),
							permUserNames.isEmpty() ? ""
									: String.join("；", permUserNames)};
					OpLogProxy.create(getView().getEntityId())
							.setOpName("publish",
									new MultiLangEnumBridge("报表发布", "ReportPublishFormPlugin_1",
											"macc-faf-formplugin"))
							.setOpDesc(opDescBridge, opDescArgs)
							.saveLog();
					this.getView().close();
				} else {
					this.getView().showTipNotification(ResManager.loadKDString("请授权角色或用户。", "ReportPublishFormPlugin_6",
							"macc-faf-formplugin", new Object[] {}));
				}
			}
		} catch (Exception e) {
			// Any failure during save or logging is rethrown as a business exception through the
			// helper.
			PluginExceptionHelper.throwKDBizException(e);
		}
	}

	private void refreshParentForm() {
		IFormView parentView = this.getView().getParentView();
		// Only the management page is refreshed; a list parent gets just the success notification.
		if ("pa_publication_management".equals(this.sourceParentPageByShowFrom()))
			parentView.invokeOperation("refresh");
		parentView.showSuccessNotification(ResManager.loadKDString("发布成功。", "ReportPublishFormPlugin_0",
				"macc-faf-formplugin", new Object[] {}));
		// Sends the actions queued on the parent view, the refresh and the notification, to the
		// parent page.
		this.getView().sendFormAction(parentView);
	}

	private boolean permissionIsEmpty() {
		MulBasedataDynamicObjectCollection permRole = (MulBasedataDynamicObjectCollection) this.getModel()
				.getValue(PERM_ROLE);
		MulBasedataDynamicObjectCollection permUser = (MulBasedataDynamicObjectCollection) this.getModel()
				.getValue(PERM_USER);
		// Empty only when both fields are empty; one role with no users counts as non-empty.
		return CollectionUtils.isEmpty(permRole) && CollectionUtils.isEmpty(permUser);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		String operateKey = formOperate.getOperateKey();
		// Closing with changes opens a Yes/No prompt and cancels this close; confirmCallBack
		// closes the dialog if the user answers Yes.
		if ("close".equals(operateKey) && this.isChange()) {
			this.getView()
					.showConfirm(
							String.format(ResManager.loadKDString(
									"检测到您有更改内容，是否不保存直接退出？%1$s若不保存，将丢失这些更改。",
									"ReportPublishFormPlugin_3", "macc-faf-formplugin",
									new Object[] {}), "\n"),
							MessageBoxOptions.YesNo,
							new ConfirmCallBackListener("cancel_publish", this));
			// 取消窗口关闭
			args.setCancel(true);
		}
	}

	/**
	 * From the definition list the dialog starts empty, so any selection counts as a change. From
	 * the management page the saved and current basedata ids are compared by size and containment,
	 * so order does not matter: saved roles [1,2] against current [2,1] is unchanged, while
	 * against [1,3] it is changed. Any other parent returns false.
	 */
	private boolean isChange() {
		// 向报表定义的数据是否发生变化，返回true表示有变化
		String parentNumber = sourceParentPageByShowFrom();
		IDataModel model = this.getModel();
		MulBasedataDynamicObjectCollection permRole = (MulBasedataDynamicObjectCollection) model.getValue(PERM_ROLE);
		MulBasedataDynamicObjectCollection permUser = (MulBasedataDynamicObjectCollection) model.getValue(PERM_USER);
		if ("pa_reportdefinition".equals(parentNumber)
				|| "bos_list".equals(parentNumber))
			return permRole.size() != 0 || permUser.size() != 0;
		if ("pa_publication_management".equals(parentNumber)) {
			DynamicObject report = BusinessDataServiceHelper.loadSingleFromCache(this.getReportId(),
					"pa_reportdefinition");
			List<Object> savedPermRoleIds = report.getDynamicObjectCollection(PERM_ROLE)
					.stream()
					.map(baseData -> baseData.getDynamicObject("fbasedataid"))
					.map(dy -> dy.get("id"))
					.collect(Collectors.toList());

			List<Object> savedPermUserIds = report.getDynamicObjectCollection(PERM_USER)
					.stream()
					.map(baseData -> baseData.getDynamicObject("fbasedataid"))
					.map(dy -> dy.get("id"))
					.collect(Collectors.toList());
			List<Object> permRoleIds = permRole.stream()
					.map(baseData -> baseData.getDynamicObject("fbasedataid"))
					.map(dy -> dy.get("id"))
					.collect(Collectors.toList());
			List<Object> permUserIds = permUser.stream()
					.map(baseData -> baseData.getDynamicObject("fbasedataid"))
					.map(dy -> dy.get("id"))
					.collect(Collectors.toList());
			return !(savedPermRoleIds.size() == permRoleIds.size()
					&& savedPermRoleIds.containsAll(permRoleIds)
					&& savedPermUserIds.size() == permUserIds.size()
					&& savedPermUserIds.containsAll(permUserIds));
		}
		return false;
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// The flag is "true" only after a successful publish or a Yes in the prompt.
		String closeable = getPageCache().get("closeable");
		if (!"true".equals(closeable)) {
			if (this.isChange()) {
				this.getView()
						.showConfirm(
								String.format(
										ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？%s若不保存，将丢失这些更改。",
												"ReportPublishFormPlugin_4",
												"macc-faf-formplugin", new Object[] {}),
										"\n"),
								MessageBoxOptions.YesNo,
								new ConfirmCallBackListener("cancel_publish", this));
				getPageCache().put("closeable", null);
				// Keeps the dialog open while the prompt is shown; confirmCallBack does the actual
				// close.
				e.setCancel(true);
			}
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		String result = messageBoxClosedEvent.getResultValue();
		// Both prompts share this callback id; answering No leaves the dialog open with its edits.
		if ("cancel_publish".equals(callBackId) && MessageBoxResult.Yes.name().equals(result)) {
			// The flag is set before close so beforeClosed does not prompt a second time.
			getPageCache().put("closeable", "true");
			this.getView().close();
		}
	}

	private void saveOrUpdatePermission(Long reportId) {
		IDataModel model = this.getModel();
		DynamicObjectCollection roles = (DynamicObjectCollection) model.getValue(PERM_ROLE);
		DynamicObjectCollection users = (DynamicObjectCollection) model.getValue(PERM_USER);
		// Loads only the fields written here, so the save below stores the grants and publish
		// time.
		DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, "pa_reportdefinition",
				"id,perm_role,perm_user,publishtime");
		DynamicObjectCollection oldPermRoleList = report.getDynamicObjectCollection(PERM_ROLE);
		DynamicObjectCollection oldPermUserList = report.getDynamicObjectCollection(PERM_USER);
		switch (this.sourceParentPageByShowFrom()) {
		case "pa_reportdefinition":
		case "bos_list":
			// Append mode keeps the existing grants. Dialog rows whose basedata id is already
			// granted are dropped, and the rest are added. Role ids are compared as strings and
			// user ids as Long: saved roles A,B with dialog roles B,C store A,B,C.
			List<String> oldPermRoleIdList = oldPermRoleList.stream().map(dy -> dy.getString("fbasedataid_id"))
					.collect(Collectors.toList());
			List<Long> oldPermUserIdList = oldPermUserList.stream().map(dy -> dy.getLong("fbasedataid_id"))
					.collect(Collectors.toList());
			// removeIf changes the dialog model's own collections before they are appended.
			roles.removeIf(role -> oldPermRoleIdList.contains(role.getString("fbasedataid_id")));
			users.removeIf(user -> oldPermUserIdList.contains(user.getLong("fbasedataid_id")));
			oldPermRoleList.addAll(roles);
			oldPermUserList.addAll(users);
			report.set("publishtime", new Date());
			break;
		case "pa_publication_management":
			// Replace mode makes the dialog's set the whole grant, so any entry the user removed
			// is dropped from the report.
			report.set(PERM_ROLE, roles);
			report.set(PERM_USER, users);
			// A non-null publish time is what puts a report on the management page's list.
			report.set("publishtime", new Date());
			break;
		default:
			break;
		}
		SaveServiceHelper.save(new DynamicObject[] {report});
	}

	/**
	 * Returns the parent form's entity id; every switch in this class branches on it.
	 */
	private String sourceParentPageByShowFrom() {
		String sourceParentPageNumber = "";
		IFormView parentView = this.getView().getParentView();
		if (parentView != null) {
			sourceParentPageNumber = parentView.getEntityId();
		}
		return sourceParentPageNumber;
	}

	private Long getReportId() {
		// The cast expects the Long that jumpMe stores under "reportId".
		return (Long) this.getView().getFormShowParameter().getCustomParam("reportId");
	}

	/**
	 * 默认弹模态框，如果需要修改，自行修改方法
	 *
	 * @param view     parent form
	 * @param reportId 报表定义ID
	 */
	public static void jumpMe(IFormView view, Long reportId) {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("pa_publication");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		// Read back by getReportId when the dialog initialises and saves.
		formShowParameter.setCustomParam("reportId", reportId);
		view.showForm(formShowParameter);
	}
}
