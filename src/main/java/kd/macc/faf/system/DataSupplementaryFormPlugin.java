/*
 * Runs a page that lists enabled analysis models in a card entry and, when a row is clicked,
 * embeds that model's supplementary-data list in the listflex container. Opening the page fills
 * the entry and triggers a click on the first row; the search box refills it filtered by analysis
 * system name. Each click first brings the model's generated entity forms up to date, resaving
 * them when a base data display property changed, then opens the list with import-batch and
 * organisation permission filters. The page cache keeps the embedded list's page id so a later
 * click can close it.
 */
package kd.macc.faf.system;

import java.util.EventObject;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.helper.EntityMetaHelper;
import kd.macc.faf.helper.FAFAnalysisModelHelper;
import kd.macc.faf.util.AnalysisModelUtil;
import kd.macc.faf.util.BusinessPermissionHelper;
import kd.macc.faf.util.CustomizedDynamicFormBuilderUtil;
import kd.macc.faf.util.CustomizedFormBuilderInfo;
import kd.macc.faf.util.LicenseUtil;
import kd.macc.faf.util.ValidatorTipsUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 报表接口-补录数据-表单插件
 */
public class DataSupplementaryFormPlugin extends AbstractFormPlugin implements SearchEnterListener,
    RowClickEventListener {

  @Override
  public void initialize() {
    super.initialize();
    CardEntry cardEntry = this.getControl("entryentity");
    // Row clicks drive the rest of the page: entryRowClick repairs and reloads the list for the
    // clicked model.
    cardEntry.addRowClickListener(this);
  }

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    Search search = this.getControl("searchap");
    search.addEnterListener(this);
  }

  @Override
  public void afterCreateNewData(EventObject e) {
    // 加载分析模型列表
    this.initLabelEntry(null);

    // 选中第一行
    CardEntry cardEntry = this.getControl("entryentity");
    cardEntry.selectRows(0, true);
    // entryRowClick is invoked directly so the first model's list opens without a user click.
    cardEntry.entryRowClick(0);
  }

  private void initLabelEntry(String analysisSysName) {
    // Two steps: enabled system settings are read first, then only enabled models under one of
    // them whose tablenumber is not a single space are listed, since the embedded list is built
    // from tablenumber.
    QFilter enableFilter = new QFilter("enable", "=", "1");
    List<Object> systemIdList = QueryServiceHelper.queryPrimaryKeys("pa_anasystemsetting",
        enableFilter.toArray(), null, -1);
    QFilter filter = new QFilter("tablenumber", "!=", " ")
      .and(enableFilter)
      .and("analysis_system.id", "in", systemIdList);
    // A null or empty name lists every model; otherwise the system name must contain the text
    // anywhere.
    if (StringUtils.isNotEmpty(analysisSysName)) {
      filter.and("analysis_system.name", "like", "%" + analysisSysName + "%");
    }
    // Sorting by system id and then model id, both descending, keeps each system's models
    // together.
    DataSet dataSet = QueryServiceHelper.queryDataSet(
        "DataSupplementaryFormPlugin.initLabelEntry",
        "pa_analysismodel",
        "id,name,analysis_system.id,analysis_system.name", filter.toArray(),
        "analysis_system.id desc, id desc");

    if (dataSet != null) {
      IDataModel model = this.getModel();
      IFormView view = this.getView();
      // Old rows are removed first so a search replaces rather than appends; rows are filled
      // between beginInit and endInit and sent to the client once by updateView.
      model.deleteEntryData("entryentity");
      model.beginInit();
      while (dataSet.hasNext()) {
        Row row = dataSet.next();
        int entryIndex = model.createNewEntryRow("entryentity");
        model.setValue("systemid", row.get("analysis_system.id"), entryIndex);
        model.setValue("systemname", row.get("analysis_system.name"), entryIndex);
        model.setValue("modelid", row.get("id"), entryIndex);
        model.setValue("modelname", row.get("name"), entryIndex);
      }
      // The data set is closed before endInit, once every row has been copied into the model.
      dataSet.close();
      model.endInit();
      view.updateView("entryentity");
    }
  }

  @Override
  public void entryRowClick(RowClickEvent evt) {
    Control control = (Control) evt.getSource();
    String key = control.getKey();

    if ("entryentity".equals(key)) {
      // 模型行点击事件
      IDataModel model = this.getModel();
      Long modelId = (Long) model
          .getValue("modelid", model.getEntryCurrentRowIndex("entryentity"));
      // A row without a model id does nothing; otherwise the repair runs before the list opens,
      // because the list renders from the metadata it may resave.
      if (modelId != null) {
        // 先检查并修复基础资料字段的显示属性
        this.repairBaseDimensionDisProp(modelId);
        // 加载模型的数据补录实体表单
        this.showModelList();
      }
    }
  }

  /**
   * 修复基础资料字段的显示属性 根据字段引用的基础资料类型获取显示字段
   */
  private void repairBaseDimensionDisProp(Long modelId) {
    DynamicObject anaModelDY = BusinessDataServiceHelper.loadSingle(modelId,
        "pa_analysismodel");
    String tableNumber = anaModelDY.getString("tablenumber");
    String inputTableName = anaModelDY.getString("tablename");
    Boolean isNewFilter = anaModelDY.getBoolean("isnewlistfilter");
    // Models without a table number have no generated form and are left untouched.
    if (StringUtils.isNotEmpty(tableNumber)) {
      CustomizedFormBuilderInfo builderInfo = getCustomizedFormBuilderInfo(
          tableNumber, inputTableName, isNewFilter);
      // Metadata is rebuilt and saved only when a display property differed or the model is not
      // yet marked isnewlistfilter.
      if (builderInfo.isChanged()) {
        EntityMetaHelper.constructMetadataList(builderInfo, anaModelDY);
        // 保存实体页面并检查保存结果
        CustomizedDynamicFormBuilderUtil.checkDesignerDataSaveResult(builderInfo,
            CustomizedDynamicFormBuilderUtil.SaveEntityPage(builderInfo, false), true);
      }

      boolean isNewVersion = FAFAnalysisModelHelper.isModelNewVersion(anaModelDY);
      if (isNewVersion) {
        // New-version models also have a detail entity whose number and name carry the suffix _d;
        // it is repaired the same way.
        String tableNumber_dtl = tableNumber + "_d";
        String inputTableName_dtl = inputTableName + "_d";
        CustomizedFormBuilderInfo builderDetailInfo = getCustomizedFormBuilderInfo(
            tableNumber_dtl, inputTableName_dtl, isNewFilter);
        if (builderDetailInfo.isChanged()) {
          EntityMetaHelper.constructMetadataList(builderDetailInfo, anaModelDY);
          // 保存实体页面并检查保存结果
          CustomizedDynamicFormBuilderUtil.checkDesignerDataSaveResult(builderDetailInfo,
              CustomizedDynamicFormBuilderUtil.SaveEntityPage(builderDetailInfo, false), true);
        }
      }

      // Marking the model afterwards means the forced resave happens once per model; later clicks
      // save only when a display property has drifted.
      if (!isNewFilter){
        anaModelDY.set("isnewlistfilter", Boolean.TRUE);
        SaveServiceHelper.update(anaModelDY);
      }
    }
  }

  private CustomizedFormBuilderInfo getCustomizedFormBuilderInfo(String tableNumber,
      String inputTableName, Boolean isNewFilter) {
    CustomizedFormBuilderInfo builderInfo = CustomizedDynamicFormBuilderUtil.createCustomizedFormBuilderInfo(
        AnalysisModelUtil.buildEntityNumber(tableNumber), inputTableName, "2UK0B8T0A=WJ",
        "BaseFormModel");
    builderInfo.setBizUnitId("2XF5B1YXIBCY");
    builderInfo.setDbRoute("fias");

    // Each base data field's display property is aligned with the name property of the entity type
    // it references; when they differ the field is updated and the info is flagged changed.
    for (EntityItem<?> item : builderInfo.getEntityMeta().getItems()) {
      if (item instanceof BasedataField) {
        BasedataField field = (BasedataField) item;

        // A failure while resolving the referenced type is swallowed, leaving that field as it was
        // and flagging no change.
        try {
          String oldDisplayProp = field.getDisplayProp();
          String newDisplayProp = ((BasedataEntityType)EntityMetadataCache.getDataEntityTypeById(field.getBaseEntityId())).getNameProperty();
          if (!StringUtils.equals(oldDisplayProp, newDisplayProp)) {
            field.setDisplayProp(newDisplayProp);
            builderInfo.setChanged(true);
          }
        } catch (Exception ignored){
        }
      }
    }
    // A model not yet marked isnewlistfilter is always resaved, even with no display change.
    if (!isNewFilter) {
      builderInfo.setChanged(true);
    }
    return builderInfo;
  }

  private void showModelList() {
    IDataModel model = this.getModel();
    IFormView view = this.getView();

    int entryIndex = model.getEntryCurrentRowIndex("entryentity");
    Long systemId = (Long) model.getValue("systemid", entryIndex);
    Long modelId = (Long) model.getValue("modelid", entryIndex);
    String modelNewVersionMsg = ValidatorTipsUtil.isModelNewVersion(modelId);
    // A non-empty message means the model is not supported here: a tip is shown and any list
    // embedded by an earlier click is closed, so it does not keep showing another model's data.
    if (StringUtils.isNotEmpty(modelNewVersionMsg)) {
      // 升级模式不支持的功能直接提示
      view.showTipNotification(modelNewVersionMsg);
      // 关闭补录列表视图
      String listFlexPageId = this.getPageCache().get("listFlexPageId");
      if (listFlexPageId != null) {
        // Only a list still open under the cached page id is closed; sendFormAction pushes its
        // close action to the client through this view.
        IFormView listFlexView = view.getView(listFlexPageId);
        if (listFlexView != null) {
          listFlexView.invokeOperation("close");
          view.sendFormAction(listFlexView);
        }
      }
    } else {
      // 根据模型id查询出建表标识 然后构建列表表单的唯一标识用于列表弹出显示
      QFilter filter = new QFilter("id", "=", modelId);
      DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("pa_analysismodel",
          filter.toArray());
      String tableNumber = dynamicObject.getString("tablenumber");
      // The list targets the entity named by buildDetailEntityNumber, while the repair step uses
      // buildEntityNumber for the same table number.
      String entityNumber = AnalysisModelUtil.buildDetailEntityNumber(tableNumber);

      ListShowParameter lsp = new ListShowParameter();
      lsp.setBillFormId(entityNumber);
      lsp.setFormId("bos_list");
      lsp.setCaption(
          String.format(ResManager.loadKDString("%s数据补录列表", "DataSupplementaryFormPlugin_0", "macc-faf-formplugin", new Object[0]),
              dynamicObject.get("tablename")));

      // Custom parameters pass the selected system and model ids on to the opened list.
      lsp.getCustomParams().put("analysis_system", systemId);
      lsp.getCustomParams().put("analysis_model", modelId);

      // The list opens inside this page's listflex container, under the same app id, rather than
      // as a separate window.
      lsp.getOpenStyle().setShowType(ShowType.InContainer);
      lsp.setAppId(view.getFormShowParameter().getAppId());
      lsp.getOpenStyle().setTargetKey("listflex");
      List<QFilter> qFilters = lsp.getListFilterParameter().getQFilters();

      // Only rows whose importbatch is not a single space are listed.
      qFilters.add(new QFilter("importbatch", "!=", " "));
      // The page id is cached before the permission check, so it is stored even when the list ends
      // up not shown.
      this.getPageCache().put("listFlexPageId", lsp.getPageId());

      String orgField = null;

      // 前往维度获取核算组织字段名称
      DynamicObjectCollection dimensionCol = dynamicObject.getDynamicObjectCollection("dimension_entry");
      // The first dimension row with the ORG necessity code supplies the field name for the
      // organisation filter; rows with no dimension are skipped, and without such a row no
      // organisation filter is added.
      for (DynamicObject dimensionRow : dimensionCol) {
        DynamicObject dimension = dimensionRow.getDynamicObject("dimension");
        if (dimension == null) {
          continue;
        }

        String field = dimension.getString("number");
        String necessityDim = dimensionRow.getString("necessity_dim");
        if (DimensionNecessityEnum.ORG.getCode().equals(necessityDim) ) {
          orgField = field;
          break;
        }
      }

      if (orgField != null) {
        long currUserId = RequestContext.get().getCurrUserId();
        // Super users see every organisation; others are limited to the organisation ids returned
        // for pa_anasystemsetting and that permission item, and with none the tip replaces the
        // list.
        if (!PermissionServiceHelper.isSuperUser(currUserId)) {
          // 获取有权限的主体id
          List<Long> permissionOrgIds = BusinessPermissionHelper.getUnionAppPermissionList(currUserId,
              "pa_anasystemsetting", "3KAS06ROI392");
          if (permissionOrgIds == null || permissionOrgIds.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("您没有数据补录的查询权限，请联系管理员添加权限。",
                "DataSupplementaryFormPlugin_1", "macc-faf-formplugin", new Object[0]));
            return;
          }
          qFilters.add(new QFilter(orgField, "in", permissionOrgIds));
        }
      }

      view.showForm(lsp);
    }
  }

  @Override
  public void search(SearchEnterEvent searchEnterEvent) {
    // Each Enter rebuilds the entry; empty text restores the unfiltered list.
    String analysisSysName = searchEnterEvent.getText();
    this.initLabelEntry(analysisSysName);
  }

  @Override
  public void preOpenForm(PreOpenFormEventArgs e) {
    String bizAppId = ShowFormHelper.getBizAppId(e.getFormShowParameter());
    String formId = e.getFormShowParameter().getFormId();
    LicenseCheckResult checkResult = LicenseUtil.Check(bizAppId, formId);
    boolean hasLicense = checkResult.getHasLicense();
    // Without a license the form does not open; the check result's message and fallback form
    // parameter are passed to the event in either case.
    e.setCancel(!hasLicense);
    e.setCancelMessage(checkResult.getMsg());
    e.setCancelFormShowParameter(checkResult.getCancelFormShowParameter());
  }

}
