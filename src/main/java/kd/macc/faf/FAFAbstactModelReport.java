/*
 * Switches a model report's period input, and filters its F7 lookups, to match whichever analysis
 * model is selected. When the model field changes, propertyChanged calls initModelPeriod. That
 * method loads the model, caches its table number and calls buildPeriod, which shows either the
 * date range or the period field and caches the period dimension type code.
 * getCurrentDimensionType later rebuilds the period object from that cached code. beforeF7Select
 * builds dimension member filters for the org, account and period fields, and for org also the
 * permitted-org filter, then hands them to the subclass. verifyQuery refuses to query until the
 * model's table entity exists.
 */
package kd.macc.faf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.enums.DimensionTypeEnum;
import kd.macc.faf.helper.OrgHelper;
import kd.macc.faf.util.AnalysisModelUtil;
import kd.macc.faf.util.DimensionDyUtil;

/**
 * 分析模型报表的表单插件基类：期间的录入方式随所选分析模型的期间维度类型切换（基础资料或日期范围），
 * 期间、组织、科目的选择按模型的必要维度及组织权限过滤，查询前校验模型数据表已创建
 */
public abstract class FAFAbstactModelReport extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    // 当前期间维度类型编码的页面缓存键
    private static final String CACHE_DIMENSION_TYPE = "CurrentDimensionTypeCache";
    /**
     * Page cache key for the model's table number; initModelPeriod writes it and stores null when
     * no model is loaded.
     */
    private static final String CACHE_TABLE_NUMBER = "tablenumber";
    /**
     * Key of the report filter control that onGetControl lets a subclass replace.
     */
    private static final String REPORT_FILTER = "reportfilterap";

    private final String modelKey;
    private final String orgKey;
    private final String accountKey;
    private final String periodKey;
    private final String dateRangeKey;
    /**
     * Starts as true, so the org F7 is limited to the user's permitted orgs unless a subclass
     * turns this off.
     */
    private boolean orgNeedAuthority = true;
    private boolean notLoadDefaultScheme;

    /**
     * @param modelKey 选择分析模型（或引用分析模型的资料）的字段
     * @param orgKey 组织字段
     * @param accountKey 科目字段，没有时为null
     * @param periodKey 期间字段
     * @param dateRangeKey 日期范围控件
     */
    public FAFAbstactModelReport(String modelKey, String orgKey, String accountKey, String periodKey, String dateRangeKey) {
        this.modelKey = modelKey;
        this.orgKey = orgKey;
        this.accountKey = accountKey;
        this.periodKey = periodKey;
        this.dateRangeKey = dateRangeKey;
    }

    /**
     * 当前所选分析模型的ID，未选时为null
     */
    public abstract Long getModelPkID();

    /**
     * 当前所选分析体系的ID，未选时为null
     */
    public abstract Long getSystemId();

    /**
     * 选择期间、组织或科目前调用
     * @param fieldKey 字段
     * @param map 字段 -> 按模型维度（及组织权限）的成员过滤条件；未选模型时为空
     * @param evt 选择事件
     */
    public abstract void beforeSelectPeriodOrOrgOrAccount(String fieldKey, Map<String, QFilter[]> map, BeforeF7SelectEvent evt);

    /**
     * 当前分析模型的数据表编码
     */
    protected abstract String getModelTableNumber();

    /**
     * 报表过滤控件，子类可替换为自定义过滤控件
     * @param control 平台的过滤控件
     */
    public ReportFilter getPaCustomReportFilter(ReportFilter control) {
        return control;
    }

    /**
     * 期间默认值，为null时不设默认值
     */
    public FAFReportDynFieldClass.IDefaultValueSet getIDefaultValueSet() {
        return null;
    }

    /**
     * 选择组织时是否按组织权限过滤，默认是
     */
    public void setOrgNeedAuthority(boolean orgNeedAuthority) {
        this.orgNeedAuthority = orgNeedAuthority;
    }

    /**
     * 设置是否不加载默认过滤方案（由其他界面带参数打开时不加载）
     */
    public void setNotLoadDefaultScheme(boolean notLoadDefaultScheme) {
        this.notLoadDefaultScheme = notLoadDefaultScheme;
    }

    /**
     * 是否不加载默认过滤方案
     */
    public boolean isNotLoadDefaultScheme() {
        return notLoadDefaultScheme;
    }

    /**
     * 选择分析模型（或引用分析模型的资料）的字段
     */
    public String getModelKey() {
        return modelKey;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The account field is optional, so null keys are skipped; every key that is given must be
        // a BasedataEdit, or the cast fails.
        for (String key : new String[]{orgKey, accountKey, periodKey}) {
            if (key != null) {
                ((BasedataEdit) getControl(key)).addBeforeF7SelectListener(this);
            }
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        // Only the report filter control is replaced; every other control passes through
        // unchanged.
        if (REPORT_FILTER.equals(e.getKey()) && e.getControl() instanceof ReportFilter) {
            e.setControl(getPaCustomReportFilter((ReportFilter) e.getControl()));
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        // When accountKey is null, equals returns false, so a form without an account field never
        // takes the account branch.
        if (fieldKey.equals(orgKey) || fieldKey.equals(accountKey) || fieldKey.equals(periodKey)) {
            Map<String, QFilter[]> map = new HashMap<>(2);
            Long modelId = getModelPkID();
            // With no model selected the map stays empty but the subclass is still called, so it
            // must cope with a missing entry for fieldKey.
            if (modelId != null) {
                map.put(fieldKey, getMemberFilters(fieldKey, modelId));
            }
            beforeSelectPeriodOrOrgOrAccount(fieldKey, map, evt);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Switching models always resets the period, because the old value may belong to a
        // different member entity or input mode.
        if (modelKey.equals(e.getProperty().getName())) {
            initModelPeriod(getModelPkID(), true);
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // Returning false stops the query. The check uses the subclass's getModelTableNumber, not
        // the cached table number.
        return checkModelTable();
    }

    /**
     * 按期间维度类型切换期间的录入方式，类型记入页面缓存
     * @param dimensionType 期间维度类型，日期类型以日期范围录入，其他以期间字段录入
     * @return 期间
     */
    public FAFReportDynFieldClass.AbstractPeriod<?> buildPeriod(DimensionTypeEnum dimensionType) {
        boolean isDate = dimensionType == DimensionTypeEnum.DATE;
        // Stores the type code so that getCurrentDimensionType can rebuild the same kind of period
        // later without reloading the model.
        getPageCache().put(CACHE_DIMENSION_TYPE, dimensionType == null ? null : dimensionType.getCode());
        // Exactly one of the date range control and the period field is visible at a time.
        getView().setVisible(isDate, dateRangeKey);
        getView().setVisible(!isDate, periodKey);
        return createPeriod(dimensionType);
    }

    /**
     * 按页面缓存的期间维度类型取当前期间
     */
    public FAFReportDynFieldClass.AbstractPeriod<?> getCurrentDimensionType() {
        return createPeriod(DimensionTypeEnum.getEnum(getPageCache().get(CACHE_DIMENSION_TYPE)));
    }

    /**
     * 按分析模型的期间维度切换期间录入方式，并缓存模型数据表编码
     * @param analysisModelId 分析模型ID，为null时按基础资料期间
     * @param resetValue 是否清空期间并按期间维度成员实体重设默认期间
     */
    public void initModelPeriod(Long analysisModelId, boolean resetValue) {
        // A null model ID skips loading, and every later step treats that the same as a model with
        // no period dimension.
        DynamicObject analysisModel = analysisModelId == null ? null : BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel");
        getPageCache().put(CACHE_TABLE_NUMBER, analysisModel == null ? null : analysisModel.getString("tablenumber"));
        DynamicObject periodDimension = analysisModel == null ? null
                : DimensionDyUtil.loopDoDimensionNecessity(analysisModelId, dimension -> dimension).get(DimensionNecessityEnum.PERIOD);
        FAFReportDynFieldClass.AbstractPeriod<?> period = buildPeriod(periodDimension == null ? null
                : DimensionTypeEnum.getEnum(periodDimension.getString("dimensiontype")));
        // Without a reset, only visibility and the caches are refreshed, and the values already
        // entered are kept.
        if (!resetValue) {
            return;
        }
        // t1 of the source is the period member entity and t2 is its member filters; both feed the
        // period type field and the default lookup.
        Tuple2<String, QFilter[]> source = periodDimension == null ? null : DimensionDyUtil.getDimensionSourceNumberFromDimension(periodDimension);
        // The old value is cleared before periodtype is switched, so the field never holds a value
        // from the previous entity.
        period.setValue(null);
        getModel().setValue(FAFReportDynFieldClass.PERIOD_TYPE, source == null ? null : source.t1);
        FAFReportDynFieldClass.IDefaultValueSet defaultValueSet = getIDefaultValueSet();
        // A default is applied only when the model has a period source and the subclass supplies a
        // provider; otherwise the period stays empty.
        if (source != null && defaultValueSet != null) {
            period.setValue(defaultValueSet.periodDefaultSet(source.t1, source.t2));
        }
    }

    /**
     * 校验当前分析模型已创建数据表，未创建时提示
     */
    public boolean checkModelTable() {
        String tableNumber = getModelTableNumber();
        // A model that has no table number fails this check, and so does one whose built entity
        // number is not registered in metadata.
        if (StringUtils.isEmpty(tableNumber) || !MetadataDao.checkNumber(AnalysisModelUtil.buildEntityNumber(tableNumber))) {
            getView().showTipNotification(ResManager.loadKDString("请先为该模型创建数据表。", "FAFAbstactModelReport_0", "macc-faf-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    private FAFReportDynFieldClass.AbstractPeriod<?> createPeriod(DimensionTypeEnum dimensionType) {
        // Any type other than DATE, including null, falls back to the basedata period on
        // periodKey.
        return dimensionType == DimensionTypeEnum.DATE ? new FAFReportDynFieldClass.DateRangePeriod(getModel())
                : new FAFReportDynFieldClass.BasedataPeriod(getModel(), periodKey);
    }

    // 期间、组织、科目按模型对应必要维度的成员过滤，组织另按权限过滤
    private QFilter[] getMemberFilters(String fieldKey, Long modelId) {
        // Any field that is neither org nor period is treated as the account dimension.
        DimensionNecessityEnum necessity = fieldKey.equals(orgKey) ? DimensionNecessityEnum.ORG
                : fieldKey.equals(periodKey) ? DimensionNecessityEnum.PERIOD : DimensionNecessityEnum.ACCOUNT;
        DynamicObject dimension = DimensionDyUtil.loopDoDimensionNecessity(modelId, d -> d).get(necessity);
        Tuple2<String, QFilter[]> source = dimension == null ? null : DimensionDyUtil.getDimensionSourceNumberFromDimension(dimension);
        List<QFilter> filters = new ArrayList<>(4);
        if (source != null) {
            // The dimension's own member filters come first; with no matching dimension this step
            // adds nothing.
            filters.addAll(Arrays.asList(source.t2));
        }
        if (necessity == DimensionNecessityEnum.ORG && orgNeedAuthority) {
            OrgHelper.PermOrgResult permOrgResult = OrgHelper.getPermOrgSet(getModel().getDataEntityType().getName(), getView().getFormShowParameter().getAppId());
            // A user with permission on all orgs gets no id filter; anyone else is limited to the
            // ids in their permitted-org set.
            if (!permOrgResult.hasAllOrgPerm()) {
                filters.add(new QFilter("id", "in", permOrgResult.getPermOrgs()));
            }
        }
        // The result can be an empty array when the model has no such dimension and the org filter
        // adds nothing.
        return filters.toArray(new QFilter[0]);
    }
}
