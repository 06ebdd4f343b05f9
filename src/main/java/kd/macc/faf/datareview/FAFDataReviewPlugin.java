/*
 * Backs a report for reviewing analysis-model data. The user picks an analysis system, then a
 * model limited to that system, a period or date range, and optionally orgs and accounts.
 * verifyQuery checks the required inputs and builds QFilters from the period, org permissions, the
 * chosen orgs and accounts, and any filter-grid rows. It puts them in the query parameter and
 * pushes a readable summary of the conditions to the client and the page cache. Property-change
 * and F7 handlers keep the fields consistent: changing the system clears the model, changing the
 * model updates account visibility, and dependent lookups are blocked until their prerequisite is
 * chosen.
 */
package kd.macc.faf.datareview;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterObject;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.IReportView;
import kd.bos.report.filter.ReportFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.FAFAbstactModelReport;
import kd.macc.faf.FAFReportDynFieldClass;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.enums.DimensionTypeEnum;
import kd.macc.faf.helper.OrgHelper;
import kd.macc.faf.util.AnalysisModelUtil;
import kd.macc.faf.util.DateUtil;
import kd.macc.faf.util.DimensionDyUtil;

import org.apache.commons.lang3.StringUtils;

public class FAFDataReviewPlugin extends FAFAbstactModelReport {
    protected static final String PERIOD = "period";
    protected static final String DATERANGE = "daterange";
    protected static final String ACCOUNT = "account";
    protected static final String ORG = "org";
    /**
     * Read only in afterCreateNewData, so setAutoSearch must be called before the new-data event
     * for it to have any effect.
     */
    private boolean autoSearch = false;

    public FAFDataReviewPlugin() {
        // Hands the base report class the key of the analysis-model field, followed by the org,
        // account, period and date-range field keys.
        super("analysis_model", ORG, ACCOUNT, PERIOD, DATERANGE);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Fires the filter panel's own search once the new data exists, so the report opens
        // already queried instead of waiting for the user.
        if (isAutoSearch()) {
            ReportFilter reportFilter = this.getView().getControl("reportfilterap");
            reportFilter.search();
        }

    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        IDataModel model = getModel();
        IReportView view = getView();
        List<QFilter> filterList = new ArrayList<>(3);

        Long analysisSystemId = (Long)model.getValue("analysis_system_id");
        DynamicObject analysisModelObj = (DynamicObject)model.getValue("analysis_model");

        List<String> nullFilter = new ArrayList<>(3);
        // An id of 0 is treated the same as an unset system.
        if (analysisSystemId == null || analysisSystemId == 0L) {
            nullFilter.add(ResManager.loadKDString("\"分析体系\"", "FAFDataReviewPlugin_0", "macc-faf-formplugin", new Object[0]));
        }

        if (analysisModelObj == null) {
            nullFilter.add(ResManager.loadKDString("\"分析模型\"", "FAFDataReviewPlugin_1", "macc-faf-formplugin", new Object[0]));
        }

        // The wrapper for whichever period or date-range field is in use. Its value may be null,
        // and that is only an error when the wrapper reports the input as mandatory.
        FAFReportDynFieldClass.AbstractPeriod<?> abstractPeriod = getCurrentDimensionType();
        Object value = abstractPeriod.getValue();
        if (null == value && abstractPeriod.isMustInput()) {
            nullFilter.add("\"" + abstractPeriod.getControlName() + "\"");
        }

        if (!CollectionUtils.isEmpty(nullFilter)) {
            String msg = String.format(ResManager.loadKDString("请按要求填写%s。", "FAFDataReviewPlugin_2", "macc-faf-formplugin", new Object[0]), StringUtils.join(nullFilter, "、"));
            view.showTipNotification(msg);
            return false;
        } else {
            // The base class's checks must also pass before any filter is built.
            if (super.verifyQuery(queryParam)) {
                if (analysisSystemId != null && analysisSystemId != 0L && analysisModelObj != null && (value != null || !abstractPeriod.isMustInput())) {
                    queryParam.setSortInfo(analysisModelObj.get("id").toString());
                    // Finds the model's dimension entry marked with period necessity and uses that
                    // dimension's number as the column to filter on. The result is null if the
                    // model has no such entry.
                    String periodNumber = analysisModelObj.getDynamicObjectCollection("dimension_entry").stream().filter((p) -> {
                        return DimensionNecessityEnum.PERIOD.getCode().equals(p.getString("necessity_dim"));
                    }).map((p) -> {
                        return p.getDynamicObject("dimension").getString("number");
                    }).findFirst().orElse(null);
                    filterList.add(abstractPeriod.getQFilter(periodNumber));

                    DynamicObjectCollection orgCol = (DynamicObjectCollection)model.getValue("org");
                    // Same lookup for the org-necessity dimension; its number is the column used
                    // by both org filters below.
                    String orgNumber = analysisModelObj.getDynamicObjectCollection("dimension_entry").stream().filter((p) -> DimensionNecessityEnum.ORG.getCode().equals(p.getString("necessity_dim"))).map((p) -> p.getDynamicObject("dimension").getString("number")).findFirst().orElse(null);
                    // 增加组织权限
                    OrgHelper.PermOrgResult permOrgResult = OrgHelper.getPermOrgSet(getModel().getDataEntityType().getName(), getView().getFormShowParameter().getAppId());
                    // The permission filter goes into the list next to the user's chosen-org
                    // filter rather than replacing it.
                    if (!permOrgResult.hasAllOrgPerm()) {
                        filterList.add(new QFilter(orgNumber, "in", permOrgResult.getPermOrgs()));
                    }
                    if (!orgCol.isEmpty()) {
                        Set<Long> orgIdSet = new HashSet<>(orgCol.size());
                        orgCol.forEach((obj) -> {
                            // Each multi-select row keeps its basedata object at index 1. Only
                            // that object's id is collected.
                            orgIdSet.add((Long)((DynamicObject)obj.get(1)).get("id"));
                        });

                        filterList.add(new QFilter(orgNumber, "in", orgIdSet));
                    }

                    DynamicObjectCollection accountCol = (DynamicObjectCollection)model.getValue("account");
                    if (!accountCol.isEmpty()) {
                        Set<Long> accountIdSet = new HashSet<>(accountCol.size());
                        accountCol.forEach((obj) -> {
                            accountIdSet.add((Long)((DynamicObject)obj.get(1)).get("id"));
                        });
                        // The account dimension's column is only looked up when accounts were
                        // actually chosen.
                        String accountNumber = analysisModelObj.getDynamicObjectCollection("dimension_entry").stream().filter((p) -> DimensionNecessityEnum.ACCOUNT.getCode().equals(p.getString("necessity_dim"))).map((p) -> p.getDynamicObject("dimension").getString("number")).findFirst().orElse(null);
                        filterList.add(new QFilter(accountNumber, "in", accountIdSet));
                    }

                    // Grid rows are turned into a filter against the model's own data entity,
                    // whose number is built from the model's table number. The built filter text
                    // is written back into the grid condition before its QFilter is added.
                    FilterGrid filterGrid = this.getControl("filtergridap");
                    if (filterGrid != null) {
                        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
                        FilterCondition fc = filterGridState.getFilterCondition();
                        List<SimpleFilterRow> filterRow = fc.getFilterRow();
                        if (filterRow != null && !filterRow.isEmpty()) {
                            String entityName = AnalysisModelUtil.buildEntityNumber(analysisModelObj.getString("tablenumber"));
                            MainEntityType dataType = EntityMetadataCache.getDataEntityType(entityName);
                            FilterBuilder filterBuilder = new FilterBuilder(dataType, fc, model);
                            filterBuilder.buildFilter(false);
                            FilterObject fo = filterBuilder.getFilterObject();
                            fc.setFilter(fo.getFilter());
                            filterList.add(filterBuilder.getQFilter());
                        }
                    }

                    FilterInfo filterInfo = new FilterInfo();
                    filterInfo.setQFilters(filterList);
                    queryParam.setFilter(filterInfo);
                    // Builds the summary as label：value；  segments for system, model, the period
                    // if set, and then orgs and accounts if any are chosen. For example, picking
                    // orgs A and B adds 组织：A，B；  .
                    StringBuilder sb = new StringBuilder();
                    sb.append((new LocaleString(ResManager.loadKDString("分析体系", "FAFDataReviewPlugin_4", "macc-faf-formplugin", new Object[0]))).toString()).append("：").append(((DynamicObject)model.getValue("analysis_system")).getString("name")).append("；  ").append((new LocaleString(ResManager.loadKDString("分析模型", "FAFDataReviewPlugin_5", "macc-faf-formplugin", new Object[0]))).toString()).append("：").append(((DynamicObject)model.getValue("analysis_model")).getString("name")).append("；  ");
                    if (abstractPeriod.getValue() != null) {
                        sb.append(abstractPeriod.getControlName()).append("：").append(abstractPeriod.getQFilterShowMessage()).append("；  ");
                    }

                    // The same org rows as above, here read by their fbasedataid property to get
                    // display names.
                    String selectedNames = ((DynamicObjectCollection)model.getValue("org")).stream().map((p) -> {
                        return (DynamicObject)p.get("fbasedataid");
                    }).map((p) -> {
                        return p.getString("name");
                    }).collect(Collectors.joining("，"));
                    if (StringUtils.isNotEmpty(selectedNames)) {
                        sb.append((new LocaleString(ResManager.loadKDString("组织", "FAFDataReviewPlugin_6", "macc-faf-formplugin", new Object[0]))).toString()).append("：").append(selectedNames).append("；  ");
                    }

                    selectedNames = ((DynamicObjectCollection)model.getValue("account")).stream().map((p) -> {
                        return (DynamicObject)p.get("fbasedataid");
                    }).map((p) -> {
                        return p.getString("name");
                    }).collect(Collectors.joining("，"));
                    if (StringUtils.isNotEmpty(selectedNames)) {
                        sb.append((new LocaleString(ResManager.loadKDString("科目", "FAFDataReviewPlugin_7", "macc-faf-formplugin", new Object[0]))).toString()).append("：").append(selectedNames).append("；  ");
                    }

                    String msg = sb.toString();
                    IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
                    // The summary is kept in the page cache under searchCondition and also sent to
                    // the filter panel's updateSearchCondition method.
                    view.getPageCache().put("searchCondition", msg);
                    clientViewProxy.preInvokeControlMethod("reportfilterap", "updateSearchCondition", new Object[]{msg});
                    return true;
                }

                return false;
            } else {
                return false;
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        switch (name) {
            case "analysis_system":
                // The model list is filtered by system in selectAnalysismodel, so a model chosen
                // under the old system is discarded.
                this.getModel().setValue("analysis_model", null);
                break;
            case "analysis_model":
                // When the model is cleared, getModelPkID returns null and account visibility is
                // left as it was.
                Long modelPKId = getModelPkID();
                if(modelPKId != null){
                    setAccountVisible(modelPKId);
                }
                break;
        }
    }

    @Override
    public ReportFilter getPaCustomReportFilter(ReportFilter control) {
        // Wraps the filter control so that every model object passing through the callback also
        // refreshes account visibility. The object is returned unchanged.
        return new FAFCustomReportFilter(this, control, dynamicObject -> {
            if(dynamicObject != null){
                setAccountVisible(dynamicObject.getLong("id"));
            }
            return dynamicObject;
        });
    }

    private void setAccountVisible(Long id) {
        if(id != null){
            // Loads the model from the cache by id. The account field is shown only when the model
            // has a dimension with account necessity, and hidden otherwise.
            DynamicObject analysisModel = BusinessDataServiceHelper.loadSingleFromCache(id, "pa_analysismodel");
            DimensionTypeEnum dimensionTypeCodeFromNess = DimensionDyUtil.getDimensionTypeCodeFromNess(analysisModel, DimensionNecessityEnum.ACCOUNT);
            getView().setVisible(dimensionTypeCodeFromNess != null, ACCOUNT);
        }
    }

    @Override
    public FAFReportDynFieldClass.IDefaultValueSet getIDefaultValueSet() {
        return new FAFReportDynFieldClass.IDefaultValueSet() {
            @Override
            public Object periodDefaultSet(String entity, QFilter[] f7Filters) {
                if("bd_period".equals(entity) && f7Filters != null){
                    Date date = new Date();
                    // 处理掉时分秒
                    date = DateUtil.getDataFormat(date, true);
                    QFilter and = new QFilter("begindate", "<=", date).and(new QFilter("enddate", ">=", date)).and(new QFilter("isadjustperiod", "!=", "1"));
                    // Copies the caller's filters and appends the date filter at the end. For
                    // example, 2 incoming filters give an array of 3 with the date filter at index
                    // 2.
                    QFilter[] qFilters = new QFilter[f7Filters.length + 1];
                    System.arraycopy(f7Filters, 0, qFilters, 0, f7Filters.length);
                    qFilters[qFilters.length - 1] = and;
                    // A limit of 1 means at most one key comes back, so the first match is used
                    // when periods overlap.
                    List<Object> objectList = QueryServiceHelper.queryPrimaryKeys(entity, qFilters, null, 1);
                    if (!CollectionUtils.isEmpty(objectList)){
                        return objectList.get(0);
                    }
                }
                return null;
            }
        };
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        // Only the model field is handled in this class's beforeF7Select. The system field's F7 is
        // handled by the base class alone.
        super.registerListener(e);
        IReportView view = this.getView();
        BasedataEdit analysisSystem = view.getControl("analysis_system");
        analysisSystem.addBeforeF7SelectListener(this);
        BasedataEdit analysisModel = this.getView().getControl("analysis_model");
        analysisModel.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
        String fieldKey = evt.getProperty().getName();
        if ("analysis_model".equals(fieldKey)) {
            this.selectAnalysismodel(evt);
        }
    }

    @Override
    public Long getModelPkID() {

        DynamicObject model = (DynamicObject)this.getModel().getValue("analysis_model");
        if (model == null) {
            return null;
        }
        return model.getLong("id");
    }

    @Override
    public Long getSystemId() {

        DynamicObject analysis_system = (DynamicObject)this.getModel().getValue("analysis_system");
        if (analysis_system == null) {
            return null;
        }
        return analysis_system.getLong("id");
    }


    @Override
    public void beforeSelectPeriodOrOrgOrAccount(String fieldKey, Map<String, QFilter[]> map, BeforeF7SelectEvent evt) {
        DynamicObject model = (DynamicObject)this.getModel().getValue("analysis_model");
        if (model == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择分析模型。", "FAFDataReviewPlugin_8", "macc-faf-formplugin", new Object[0]));
            evt.setCancel(true);
        } else {
            BasedataEdit basedataEdit = (BasedataEdit)evt.getSource();
            String name = basedataEdit.getKey();
            QFilter[] qFilters = map.get(name);
            if (qFilters != null) {
                ListFilterParameter listFilterParameter = ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter();
                for (QFilter qFilter : qFilters) {
                    listFilterParameter.getQFilters().add(qFilter);
                }
            }

        }
    }

    @Override
    protected String getModelTableNumber() {
        DynamicObject analysis_model = (DynamicObject)getModel().getValue("analysis_model");
        if (analysis_model == null) {
            return null;
        }
        return analysis_model.getString("tablenumber");
    }

    /**
     * Lists only models of the chosen system that have a non-empty table number. setFilter
     * replaces any earlier list filter. Without a system, the lookup is cancelled with a tip.
     */
    private void selectAnalysismodel(BeforeF7SelectEvent evt) {
        DynamicObject analysisSystem = (DynamicObject)this.getModel().getValue("analysis_system");
        if (analysisSystem != null) {
            long id = analysisSystem.getLong("id");
            ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
            QFilter qFilter = (new QFilter("analysis_system", "=", id)).and(new QFilter("tablenumber", "!=", ""));
            showParameter.getListFilterParameter().setFilter(qFilter);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择分析体系。", "FAFDataReviewPlugin_9", "macc-faf-formplugin", new Object[0]));
            evt.setCancel(true);
        }

    }

    /**
     * Must be set before afterCreateNewData runs to trigger the automatic search.
     */
    public void setAutoSearch(boolean autoSearch) {
        this.autoSearch = autoSearch;
    }

    public boolean isAutoSearch() {
        return autoSearch;
    }
}
