/*
 * Drives a report form that queries an analysis model's data as summary or detail rows. Opening
 * parameters, or the static open helper, seed the analysis system, model, period or date range,
 * organisations and data type. Changing the model clears those values, rebuilds the entry filter
 * grid from the model's dimensions and measures, picks a default period and switches which period
 * or date-range fields show. Lookups are narrowed by system, model, period dimension and org
 * permission. verifyQuery checks the required conditions and pushes a text summary to the custom
 * filter panel, and hyperlinks open the source bill, a detail report or a measure review form.
 */
package kd.macc.faf.dataquery.query;

import com.alibaba.fastjson.JSON;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.common.FAFUtils;
import kd.macc.faf.enums.DataQueryTypeEnum;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.enums.DimensionTypeEnum;
import kd.macc.faf.enums.ImportSystemSourceTypeEnum;
import kd.macc.faf.helper.FAFAnalysisModelHelper;
import kd.macc.faf.helper.FAFAnasystemSettingHelper;
import kd.macc.faf.helper.FAFDataQueryHelper;
import kd.macc.faf.helper.FAFDimensionHelper;
import kd.macc.faf.helper.OrgHelper;
import kd.macc.faf.util.AnalysisModelUtil;
import kd.macc.faf.util.DateUtil;
import kd.macc.faf.util.DimensionDyUtil;
import kd.macc.faf.util.LicenseUtil;
import kd.macc.faf.util.M;
import kd.macc.faf.util.ValidatorTipsUtil;

/**
 * Listens to its own form's F7 lookups, report-list hyperlinks and filter-grid lookups; the two
 * beforeF7Select overloads split basedata fields from filter-grid fields. Much of its logic asks
 * the model for its PERIOD necessity dimension and branches on that dimension's type.
 */
public class FAFDataQueryReviewFormPlugin  extends AbstractReportFormPlugin implements BeforeFilterF7SelectListener, HyperLinkClickListener, BeforeF7SelectListener {

	/**
	 * Field keys below double as filter item names in the report query parameter, so verifyQuery,
	 * open and the detail-review copy read and write filter items under these same keys.
	 */
	public static final String ANA_SYSTEM = "anasystem"; // 分析体系
	public static final String ANA_MODEL = "anamodel"; // 分析模型

	public static final String BD_PERIOD = "bdperiod"; // 期间
	public static final String PA_PERIOD = "paperiod"; // 分析期间

	/**
	 * Container of the start and end date fields, shown or hidden as one unit by
	 * setQueryControlVisible.
	 */
	public static final String DATE_RANGE = "daterange"; // 日期范围
	public static final String DATE_RANGE_START = "startdate"; // 日期范围-开始日期
	public static final String DATE_RANGE_END = "enddate"; // 日期范围-结束日期

	public static final String ORG = "org"; // 组织
	public static final String DATA_TYPE = "datatype"; // 数据类型,汇总或明细
	/**
	 * Filter item whose presence marks a detail review: getReportQueryParaByDetailReview fills it
	 * with a JSON id array, and setQueryControlVisible hides the custom filter panel when it is
	 * present.
	 */
	public static final String DETAIL_IDS = "detailids"; // 明细id

	// 度量过滤字段需移除的比较类型
	public static final String[] removeTypes = {"-1", "-2", "-3", "-4", "-5", "-6"};

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		// Toolbar clicks reach beforeItemClick, which can cancel export and refresh.
		this.addItemClickListeners("toolbarap");

		BasedataEdit anaModel = this.getView().getControl(ANA_MODEL);
		// The model, org and both period fields share one beforeF7Select handler, which tells them
		// apart by property name.
		anaModel.addBeforeF7SelectListener(this);

		BasedataEdit org = this.getView().getControl(ORG);
		org.addBeforeF7SelectListener(this);

		BasedataEdit bdPeriod = this.getView().getControl(BD_PERIOD);
		bdPeriod.addBeforeF7SelectListener(this);

		BasedataEdit paPeriod = this.getView().getControl(PA_PERIOD);
		paPeriod.addBeforeF7SelectListener(this);

		ReportList reportList = this.getView().getControl("reportlistap");
		reportList.addHyperClickListener(this);

		FilterGrid filterGrid = this.getView().getControl("filtergridap");
		// Filter-grid lookups call the BeforeFilterF7SelectEvent overload, whose field names use
		// the dotted form built in initFilterGrid.
		filterGrid.addBeforeF7SelectListener(this);
	}

	// 替换自定义过滤条件面板
	@Override
	public void initialize() {
		// Marks the filter panel as custom so that onGetControl gets the chance to swap in the
		// subclass.
		this.getView().addCustomControls(new String[]{"reportfilterap"});
	}

	@Override
	public void onGetControl(OnGetControlArgs e) {
		String key = e.getKey();
		if ("reportfilterap".equals(key)) {
			Control control = e.getControl();
			// The instanceof check keeps an already wrapped panel from being wrapped again on
			// later lookups.
			if (control != null && !(control instanceof FAFDataQueryReportFilter)) {
				e.setControl(FAFDataQueryReportFilter.create((ReportFilter) control));
			}
		}
	}

	// 根据打开参数初始化默认查询参数
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		// Runs after the base class has created the data, so the setValue calls below land on the
		// new model.
		InitByReportQueryParameters();
	}

	/**
	 * With a query parameter, every condition comes from its filter items; without one, only the
	 * data type can be preset through a custom parameter.
	 */
	private void InitByReportQueryParameters() {
		ReportShowParameter formShowParameter = (ReportShowParameter) this.getView().getFormShowParameter();
		ReportQueryParam reportQueryParam = formShowParameter.getReportQueryParam();
		IDataModel model = this.getModel();
		if (reportQueryParam != null) {
			// 通过查询过滤条件设置默认值
			FilterInfo filter = reportQueryParam.getFilter();
			if (filter != null) {
				// 分析体系
				FilterItemInfo anaSystemItem = filter.getFilterItem(ANA_SYSTEM);
				if (anaSystemItem != null) {
					// Each item is copied only when present, so an absent item leaves the field at
					// its default.
					this.getModel().setValue(ANA_SYSTEM, anaSystemItem.getValue());
				}

				// 分析模型
				FilterItemInfo anaModelItem = filter.getFilterItem(ANA_MODEL);
				if (anaModelItem != null) {
					// The model must be set before setPeriodOrDateRangeValue, because
					// getPeriodNumber reads the model field to choose between bdperiod and
					// paperiod.
					this.getModel().setValue(ANA_MODEL, anaModelItem.getValue());
				}

				setPeriodOrDateRangeValue(model, filter);

				// 组织
				FilterItemInfo orgItem = filter.getFilterItem(ORG);
				if (orgItem != null) {
					// The incoming orgs are reduced to those the user may see; an empty collection
					// gives null, which clears the field.
					this.getModel().setValue(ORG, getPermOrgOfUser((DynamicObjectCollection) orgItem.getValue()));
				}

				// 数据类型
				FilterItemInfo dataTypeItem = filter.getFilterItem(DATA_TYPE);
				if (dataTypeItem != null) {
					this.getModel().setValue(DATA_TYPE, dataTypeItem.getValue());
				}
			}
		} else {
			// 通过customParams设置默认值
			String dataType = (String) formShowParameter.getCustomParam(DATA_TYPE);
			if (StringUtils.isNotBlank(dataType)) {
				model.setValue(DATA_TYPE, dataType);
			}
		}
	}

	/**
	 * Copies either the one period item or the start and end date items, depending on the model's
	 * period dimension type; any other type raises a business exception. Nothing is copied when
	 * the filter has no model item.
	 */
	private void setPeriodOrDateRangeValue(IDataModel model, FilterInfo filterInfo) {
		FilterItemInfo anaModelItem = filterInfo.getFilterItem(ANA_MODEL);
		if (anaModelItem != null) {
			// The model filter item holds a DynamicObject, not an id, so the id is read from it
			// here.
			long anaModelId = ((DynamicObject) anaModelItem.getValue()).getLong("id");
			Map<DimensionNecessityEnum, DynamicObject> dimensionNecessityEnumDynamicObjectMap = DimensionDyUtil.loopDoDimensionNecessity(Long.valueOf(anaModelId), dimension -> dimension);
			DynamicObject periodDimension = dimensionNecessityEnumDynamicObjectMap.get(DimensionNecessityEnum.PERIOD);
			DimensionTypeEnum dimensionType = DimensionTypeEnum.getEnum(periodDimension.getString("dimensiontype"));
			switch (dimensionType) {
				case DATABASE:
				case PERIOD:
				case ASSISTANTDATA: {
					String periodNumber = getPeriodNumber();
					// The item key is the chosen period field: a model whose period source is
					// pa_analysisperiod reads the paperiod item, while any other database, period
					// or assistant-data case reads bdperiod.
					FilterItemInfo periodItem = filterInfo.getFilterItem(periodNumber);
					if (periodItem != null) {
						model.setValue(periodNumber, periodItem.getValue());
					}
				}
				break;
				case DATE: {
					FilterItemInfo dateStartItem = filterInfo.getFilterItem(DATE_RANGE_START);
					if (dateStartItem != null) {
						model.setValue(DATE_RANGE_START, dateStartItem.getValue());
					}

					FilterItemInfo dateEndItem = filterInfo.getFilterItem(DATE_RANGE_END);
					if (dateEndItem != null) {
						model.setValue(DATE_RANGE_END, dateEndItem.getValue());
					}
				}
				break;
				default:
					throw new KDBizException(ResManager.loadKDString("模型中标记的时间期间必要维度的类型目前只支持基础资料、期间维度、辅助资料、时间", "FAFDataQueryReviewFormPlugin_0", "macc-faf-formplugin"));
			}
		}
	}

	/**
	 * Example: orgs with ids 1, 2, 3 and a permitted set {2, 3} give [2, 3]; with all-org
	 * permission all three ids are kept. Permission is looked up with this form's entity name and
	 * app id.
	 */
	private Object[] getPermOrgOfUser(DynamicObjectCollection orgDys) {
		if (CollectionUtils.isEmpty(orgDys)) {
			return null;
		}

		OrgHelper.PermOrgResult permOrgResult = OrgHelper.getPermOrgSet(this.getModel().getDataEntityType().getName(), this.getView().getFormShowParameter().getAppId());
		if (permOrgResult.hasAllOrgPerm()) {
			return orgDys.stream().map(dy -> dy.getLong("id")).toArray();
		} else {
			Set<Long> permOrgSet = permOrgResult.getPermOrgs();
			return orgDys.stream().map(dy -> dy.getLong("id")).filter(permOrgSet::contains).toArray();
		}
	}

	// 在分录过滤条件面板上，根据分析模型设置可以过滤的字段，其字段来源于分析模型的维度和度量参照的元数据字段
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);

		// Passes false so filter values already in the grid survive binding; only the column set
		// is rebuilt for the current model.
		initFilterGrid((Long) this.getModel().getValue("anamodel_id"), false);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Runs after binding so the visibility reflects the model value loaded or set during
		// creation.
		setQueryControlVisible();
	}

	// 查询条件根据模型标记的时间期间类型控制可见性
	private void setQueryControlVisible() {
		IReportView view = this.getView();
		// An empty model field reads as 0 here, which the check treats the same as null.
		Long modelId = (Long) this.getModel().getValue("anamodel_id");
		if (modelId != null && modelId != 0) {
			Map<DimensionNecessityEnum, DynamicObject> dimensionNecessityEnumDynamicObjectMap = DimensionDyUtil.loopDoDimensionNecessity(modelId, dimension -> dimension);
			DynamicObject periodDimension = dimensionNecessityEnumDynamicObjectMap.get(DimensionNecessityEnum.PERIOD);
			DimensionTypeEnum dimensionType = DimensionTypeEnum.getEnum(periodDimension.getString("dimensiontype"));
			switch (dimensionType) {
				case DATABASE:
				case PERIOD:
				case ASSISTANTDATA: {
					String periodNumber = getPeriodNumber();
					view.setVisible(Boolean.TRUE, new String[]{periodNumber});
					// Only one of the two period fields is shown, the one returned by
					// getPeriodNumber; the other is hidden together with the date range.
					view.setVisible(Boolean.FALSE, new String[]{DATE_RANGE, periodNumber.equals(BD_PERIOD) ? PA_PERIOD : BD_PERIOD});
				}
				break;
				case DATE: {
					view.setVisible(Boolean.TRUE, new String[]{DATE_RANGE});
					// A date-type period dimension uses the date range, so both period lookups are
					// hidden.
					view.setVisible(Boolean.FALSE, new String[]{PA_PERIOD, BD_PERIOD});
				}
				break;
				default:
					throw new KDBizException(ResManager.loadKDString("模型中标记的时间期间必要维度的类型目前只支持基础资料、期间维度、辅助资料、时间", "FAFDataQueryReviewFormPlugin_0", "macc-faf-formplugin"));
			}

			view.setVisible(Boolean.TRUE, new String[]{"filtergridap"});
		} else {
			view.setVisible(Boolean.TRUE, new String[]{BD_PERIOD});
			// With no model the period type is unknown, so bdperiod is shown by default and the
			// filter grid, which has no columns yet, is hidden.
			view.setVisible(Boolean.FALSE, new String[]{DATE_RANGE, PA_PERIOD, "filtergridap"});
		}

		// 联查明细时，隐藏自定义过滤条件面板
		ReportQueryParam reportQueryParam = ((ReportShowParameter) this.getView().getFormShowParameter()).getReportQueryParam();
		if (reportQueryParam != null) {
			// A query carrying a detailids item is one opened from a summary row's detail link.
			boolean isDetailReview = reportQueryParam.getFilter().getFilterItems().stream().anyMatch(filterItem -> DETAIL_IDS.equals(filterItem.getPropName()));
			if (isDetailReview) {
				this.getView().setVisible(Boolean.FALSE, new String[]{"reportfilterap"});
			}
		}
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);

		String itemKey = evt.getItemKey();
		// Both actions run a query, so they are stopped before it starts when the model has no
		// table.
		if ("exportexcel".equals(itemKey) || "refresh".equals(itemKey)) {
			// 模型还没有数据表时取消操作
			if (!validateModelTable()) {
				evt.setCancel(true);
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);

		FormOperate operateInfo = (FormOperate) args.getSource();
		String keyName = operateInfo.getOperateKey();
		// Qing analysis is checked here as an operation rather than as a toolbar item;
		// afterDoOperation opens its form only when this check passed and the operation succeeded.
		if ("qinganalysis".equals(keyName)) {
			// 模型还没有数据表时取消操作
			if (!validateModelTable()) {
				args.setCancel(true);
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		if ("qinganalysis".equals(args.getOperateKey())) {

			if (args.getOperationResult().isSuccess()) {
				// The Qing form parameter is built from the report's current query parameter, so
				// it uses the conditions of the last query.
				this.getView().showForm(FAFDataQueryQingDataProvider.buildFsp(this.getQueryParam()));
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);

		String fieldKey = e.getProperty().getName();
		switch (fieldKey) {
			case ANA_SYSTEM:
				// 清空模型字段，以方便根据分析体系过滤模型
				this.getModel().setValue(ANA_MODEL, null);
				break;
			case ANA_MODEL: {
				// 根据模型更新查询条件及清空查询参数
				Long modelId = (Long) this.getModel().getValue("anamodel_id");
				// The version check runs first; when it fails the old model is restored and none
				// of the clearing below happens.
				boolean isValidated = validateModelVersion(modelId, e);
				if (isValidated) {
					clearQueryParamValueByModel(modelId);
					// Passes true because the old model's filter values may name fields the new
					// model lacks.
					initFilterGrid(modelId, true);

					// 模型改变时，根据期间类型，设置期间的默认值
					if (modelId != 0) {
						initPeriodDefaultValue(modelId);
					}

					// Runs last so it sees the new model and the default period set just above.
					setQueryControlVisible();
				}
			}
			break;
		}
	}

	/**
	 * Only database-type period dimensions get a default; other types clear both period fields. A
	 * database source other than the two named tables sets nothing, which leaves the values
	 * cleared earlier by clearQueryParamValueByModel.
	 */
	private void initPeriodDefaultValue(Long modelId) {
		Map<DimensionNecessityEnum, DynamicObject> dimensionNecessityEnumDynamicObjectMap = DimensionDyUtil.loopDoDimensionNecessity(modelId, dimension -> dimension);
		DynamicObject periodDimension = dimensionNecessityEnumDynamicObjectMap.get(DimensionNecessityEnum.PERIOD);
		DimensionTypeEnum dimensionTypeEnum = DimensionTypeEnum.getEnum(periodDimension.getString("dimensiontype"));
		if (DimensionTypeEnum.DATABASE == dimensionTypeEnum) {
			String dimensionSourceNumber = periodDimension.getDynamicObject("dimensionsource").getString("number");
			if ("bd_period".equals(dimensionSourceNumber)) {
				Date now = DateUtil.getDataFormat(new Date(), true);
				// Selects a bd_period row whose begin and end dates enclose today.
				QFilter dateFilter = new QFilter("begindate", "<=", now).and(new QFilter("enddate", ">=", now));
				QFilter adjustFilter = new QFilter("isadjustperiod", "!=", "1");
				QFilter groupFilter = null;
				String typeField = periodDimension.getString("typefield");
				Object group = periodDimension.get("group_id");
				// A group filter is added only when both the type field name and the group value
				// are set; otherwise a null entry stays in the filter array below.
				if (StringUtils.isNotBlank(typeField) && group != null) {
					groupFilter = new QFilter(typeField, "=", group);
				}

				// Asks for at most one primary key, so when several periods match, only the first
				// returned is used.
				List<Object> objectList = QueryServiceHelper.queryPrimaryKeys(dimensionSourceNumber, new QFilter[]{dateFilter, adjustFilter, groupFilter}, null, 1);
				if (!CollectionUtils.isEmpty(objectList)) {
					this.getModel().setValue(BD_PERIOD, objectList.get(0));
				}
			} else if ("pa_analysisperiod".equals(dimensionSourceNumber)) {
				LocalDate now = LocalDate.now();
				// For analysis periods the current one must be a leaf, not an adjustment period,
				// and enabled.
				QFilter filter = new QFilter("startdate", "<=", now).and("enddate", ">=", now).and("isleaf", "=", true).and("isadjust", "=", false).and("enable", "=", "1");
				List<Object> objectList = QueryServiceHelper.queryPrimaryKeys(dimensionSourceNumber, new QFilter[]{filter}, null, 1);
				if (!CollectionUtils.isEmpty(objectList)) {
					this.getModel().setValue(PA_PERIOD, objectList.get(0));
				}
			}
		} else {
			this.getModel().setValue(BD_PERIOD, null);
			this.getModel().setValue(PA_PERIOD, null);
		}
	}

	// 校验查询条件，并更新过滤面板上显示的查询条件摘要
	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		// Checks the system, the model, then the period or date range in that order, stopping at
		// the first gap with a tip and false; org is optional. The summary passed to the panel is
		// built in that same order.
		IReportView view = this.getView();

		FilterInfo filter = queryParam.getFilter();
		StringBuilder sb = new StringBuilder();

		DynamicObject anaSystem = (DynamicObject) filter.getFilterItem(ANA_SYSTEM).getValue();
		if (anaSystem == null) {
			view.showTipNotification(ResManager.loadKDString("分析体系不能为空。", "FAFDataQueryReviewFormPlugin_5", "macc-faf-formplugin"));
			return false;
		} else {
			// Each part has the form label, full-width colon, name, then a full-width semicolon
			// and two spaces, e.g. "分析体系：<name>；  分析模型：<name>；  ".
			sb.append(new LocaleString(ResManager.loadKDString("分析体系", "FAFDataQueryReviewFormPlugin_6", "macc-faf-formplugin"))).append('：').append(anaSystem.getString("name")).append("；  ");
		}

		DynamicObject anaModel = (DynamicObject) filter.getFilterItem(ANA_MODEL).getValue();
		if (anaModel == null) {
			view.showTipNotification(ResManager.loadKDString("分析模型不能为空。", "FAFDataQueryReviewFormPlugin_7", "macc-faf-formplugin"));
			return false;
		} else {
			sb.append(new LocaleString(ResManager.loadKDString("分析模型", "FAFDataQueryReviewFormPlugin_8", "macc-faf-formplugin"))).append('：').append(anaModel.getString("name")).append("；  ");
		}

		// Callers that set the custom parameter needNotPeriod to "1" skip the period and
		// date-range check and leave it out of the summary.
		boolean needNotPeriod = "1".equals(this.getView().getFormShowParameter().getCustomParam("needNotPeriod"));
		if (!needNotPeriod) {
			String periodNumber = getPeriodNumber();
			// 通过模型获取期间维度类型
			Map<DimensionNecessityEnum, DynamicObject> dimensionNecessityEnumDynamicObjectMap = DimensionDyUtil.loopDoDimensionNecessity(Long.valueOf(anaModel.getLong("id")), dimension -> dimension);
			DynamicObject periodDimension = dimensionNecessityEnumDynamicObjectMap.get(DimensionNecessityEnum.PERIOD);
			DimensionTypeEnum periodDimensionTypeEnum = DimensionTypeEnum.getEnum(periodDimension.getString("dimensiontype"));
			switch (periodDimensionTypeEnum) {
				case PERIOD:
				case ASSISTANTDATA:
				case DATABASE: {
					// The period item key follows getPeriodNumber, so a paperiod model reads and
					// checks the paperiod item.
					DynamicObject period = (DynamicObject) filter.getFilterItem(periodNumber).getValue();
					if (period == null) {
						view.showTipNotification(ResManager.loadKDString("期间不能为空。", "FAFDataQueryReviewFormPlugin_9", "macc-faf-formplugin"));
						return false;
					} else {
						sb.append(new LocaleString(ResManager.loadKDString("期间", "FAFDataQueryReviewFormPlugin_10", "macc-faf-formplugin"))).append('：').append(period.getString("name")).append("；  ");
					}
				}
				break;
				case DATE: {
					Date startDate = (Date) queryParam.getFilter().getFilterItem(DATE_RANGE_START).getValue();
					Date endDate = (Date) queryParam.getFilter().getFilterItem(DATE_RANGE_END).getValue();

					// Both ends are required; a range with only a start or only an end is
					// rejected.
					if (startDate == null || endDate == null) {
						view.showTipNotification(ResManager.loadKDString("日期范围不能为空。", "FAFDataQueryReviewFormPlugin_11", "macc-faf-formplugin"));
						return false;
					}

					// Dates are shown as year-month-day joined by " ~ ".
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
					sb.append(new LocaleString(ResManager.loadKDString("日期范围", "FAFDataQueryReviewFormPlugin_12", "macc-faf-formplugin"))).append('：').append(simpleDateFormat.format(startDate)).
							append(" ~ ").append(simpleDateFormat.format(endDate)).append("；  ");
				}
				break;
			}
		}

		DynamicObjectCollection orgs = (DynamicObjectCollection) filter.getFilterItem(ORG).getValue();
		if (!CollectionUtils.isEmpty(orgs)) {
			sb.append(new LocaleString(ResManager.loadKDString("组织", "FAFDataQueryReviewFormPlugin_13", "macc-faf-formplugin"))).append('：').
					append(orgs.stream().map(p -> p.getString("name")).collect(Collectors.joining("，"))).append("；  ");
		}

		IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
		// Sends the summary text to the client-side filter panel's updateSearchCondition method.
		clientViewProxy.preInvokeControlMethod("reportfilterap", "updateSearchCondition", new Object[]{sb.toString()});

		// The base check runs only after every condition here has passed.
		return super.verifyQuery(queryParam);
	}

	// 校验模型是否为最新版本，不是则恢复原模型并提示，返回是否校验通过
	private boolean validateModelVersion(Long modelId, PropertyChangedArgs e) {
		// A zero id means the model was cleared, which needs no version check.
		if (modelId != 0) {
			String modelNewVersionMsg = ValidatorTipsUtil.isModelNewVersion(modelId);
			if (StringUtils.isNotBlank(modelNewVersionMsg)) {
				// The old value comes from the first change-set entry, the model field's previous
				// value.
				Object oldValue = e.getChangeSet()[0].getOldValue();
				// The restore is wrapped in beginInit and endInit so it is applied as an
				// initialisation write rather than as a fresh user change of the model field.
				this.getModel().beginInit();
				this.getModel().setValue(ANA_MODEL, oldValue);
				this.getModel().endInit();

				this.getView().showTipNotification(modelNewVersionMsg);
				return false;
			}
		}

		return true;
	}

	// 清空期间、日期范围和组织的值
	private void clearQueryParamValueByModel(Long modelId) {
		this.getModel().setValue(BD_PERIOD, null);
		this.getModel().setValue(PA_PERIOD, null);

		this.getModel().setValue(DATE_RANGE_START, null);
		this.getModel().setValue(DATE_RANGE_END, null);

		this.getModel().setValue(ORG, null);
	}

	// 初始化过滤面板
	private void initFilterGrid(Long modelId, boolean isClearValue) {
		DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache(modelId, "pa_analysismodel");
		// No model loaded from the cache, for example id 0, leaves an empty grid with no entity or
		// columns.
		if (model == null) {
			FilterGrid filterGrid = getControl("filtergridap");
			filterGrid.setEntityNumber(null);
			filterGrid.setFilterColumns(new ArrayList<>(1));
			filterGrid.SetValue(new FilterCondition());
			this.getView().updateView("filtergridap");
			return;
		}

		// A model without a data table has no entity to filter on, so the grid is emptied and a
		// tip is shown.
		if (StringUtils.isBlank(model.getString("tablenumber"))) {
			this.getView().showTipNotification(ResManager.loadKDString("该模型还没有数据表，请先建表。", "FAFDataQueryReviewFormPlugin_14", "macc-faf-formplugin"));

			FilterGrid filterGrid = getControl("filtergridap");
			filterGrid.setEntityNumber(null);
			filterGrid.setFilterColumns(new ArrayList<>(1));
			filterGrid.SetValue(new FilterCondition());
			this.getView().updateView("filtergridap");
			return;
		}

		String entityNumber;
		DataQueryTypeEnum dataQueryTypeEnum = DataQueryTypeEnum.getEnumByCode((String) this.getModel().getValue(DATA_TYPE));
		// Summary and detail data live in different entities built from the same table number.
		switch (dataQueryTypeEnum) {
			case SUMMARY:
				entityNumber = AnalysisModelUtil.buildEntityNumber(model.getString("tablenumber"));
				break;
			case DETAIL:
				entityNumber = AnalysisModelUtil.buildDetailEntityNumber(model.getString("tablenumber"));
				break;
			default:
				// An unknown data type returns without touching or refreshing the grid.
				return;
		}

		Map<DimensionNecessityEnum, DynamicObject> necessityDimMap = DimensionDyUtil.loopDoDimensionNecessity(modelId, dimension -> dimension);
		List<String> filterFieldKeys = new ArrayList<>();
		for (DynamicObject dimensionEntry : model.getDynamicObjectCollection("dimension_entry")) {
			String dimensionNumber = dimensionEntry.getDynamicObject("dimension").getString("number");
			String fieldNumbers = dimensionEntry.getString("field_number_tag");
			// 时间与组织
			if (necessityDimMap.get(DimensionNecessityEnum.ORG).getString("number").equals(dimensionNumber)
					|| necessityDimMap.get(DimensionNecessityEnum.PERIOD).getString("number").equals(dimensionNumber)) {
				continue;
			}

			if (StringUtils.isNotBlank(fieldNumbers)) {
				// 辅助资料或其它基础资料的子过滤条件
				String[] fieldNumberSplit = fieldNumbers.split(",");
				for (String fieldNumber : fieldNumberSplit) {
					filterFieldKeys.add(String.format("%1$s.%2$s", dimensionNumber, fieldNumber));
				}
			} else {
				filterFieldKeys.add(dimensionNumber);
			}
		}
		for (DynamicObject measureEntry : model.getDynamicObjectCollection("measure_entry")) {
			// Measures are added by their own number, and getFilterColumns detects them again by
			// that number.
			filterFieldKeys.add(measureEntry.getDynamicObject("measure").getString("number"));
		}

		FilterGrid filterGrid = getControl("filtergridap");
		filterGrid.setEntityNumber(entityNumber);

		// Columns are set on every call, while values are reset only when isClearValue is true.
		filterGrid.setFilterColumns(getFilterColumns(model, entityNumber, filterFieldKeys));
		if (isClearValue) {
			// 更新过滤面板的值
			filterGrid.SetValue(new FilterCondition());
		}

		this.getView().updateView("filtergridap");
	}

	/**
	 * Keeps only the entity's metadata filter columns whose field name is in the requested keys,
	 * in metadata order; a key with no matching column is dropped.
	 */
	private List<Map<String, Object>> getFilterColumns(DynamicObject model, String entityNumber, List<String> filterFieldKeys) {
		MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityNumber);
		List<Map<String, Object>> allFilterColumns = new EntityTypeUtil().getFilterColumns(entityType);
		List<Map<String, Object>> filterColumns = new ArrayList<>(8);
		List<String> measureNumberList = model.getDynamicObjectCollection("measure_entry").stream().map(measureEntry -> measureEntry.getDynamicObject("measure").getString("number")).collect(Collectors.toList());
		for (Map<String, Object> allFilterColumn : allFilterColumns) {
			String fieldName = (String) allFilterColumn.get("fieldName");
			if (filterFieldKeys.contains(fieldName)) {
				if (measureNumberList.contains(fieldName)) {
					// 度量过滤字段移除removeTypes中的比较类型
					List<CompareTypeDto> compareTypeDtos = FAFUtils.cast(allFilterColumn.get("compareTypes"));
					// Strips the listed compare types from the column's compareTypes list in
					// place, before the column map is added to the result.
					compareTypeDtos.removeIf(dto -> ArrayUtils.contains(removeTypes, dto.getId()));
				}

				filterColumns.add(allFilterColumn);
			}
		}

		return filterColumns;
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
		// Every link type needs the model's data table, so all are blocked when it is missing.
		if (!validateModelTable()) {
			return;
		}

		String fieldName = hyperLinkClickEvent.getFieldName();
		DynamicObject rowData = hyperLinkClickEvent.getRowData();

		if ("field_review_source".equals(fieldName)) {
			// Opens the bill this row came from, in view mode, using the form id and bill id
			// stored on the row.
			BillShowParameter billShowParameter = new BillShowParameter();
			billShowParameter.setBillStatus(BillOperationStatus.VIEW);
			billShowParameter.setStatus(OperationStatus.VIEW);
			billShowParameter.setFormId(rowData.getString("sourceformid"));
			billShowParameter.setPkId(rowData.getLong("sourcebillid"));
			billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			this.getView().showForm(billShowParameter);
		} else if ("field_review_detail".equals(fieldName)) {
			ReportQueryParam reportQueryParaByDetailReview = getReportQueryParaByDetailReview(rowData);
			// A missing detailids item means no detail ids were found for this row, or the query
			// carried no such item, so the detail report is not opened.
			if (reportQueryParaByDetailReview.getFilter().getFilterItem("detailids") == null) {
				this.getView().showTipNotification(ResManager.loadKDString("系统自动生成的计算型度量数据，不支持联查明细。", "FAFDataQueryReviewFormPlugin_4", "macc-faf-formplugin"));
				return;
			}

			ReportShowParameter reportShowParameter = new ReportShowParameter();
			// The detail report receives a copy of the current conditions with the data type
			// switched to detail.
			reportShowParameter.setFormId("faf_dataquery_d");
			reportShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			reportShowParameter.setQueryParam(reportQueryParaByDetailReview);
			this.getView().showForm(reportShowParameter);
		} else {
			// Any other link field is taken to be a measure: its field name is passed as the
			// measure number together with the model id and this row's id.
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId("pa_data_review");
			formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			formShowParameter.setCustomParam("modelId", ((DynamicObject) this.getQueryParam().getFilter().getFilterItem(ANA_MODEL).getValue()).getLong("id"));
			formShowParameter.setCustomParam("summaryId", rowData.getLong("id"));
			formShowParameter.setCustomParam("measureNumber", fieldName);
			this.getView().showForm(formShowParameter);
		}
	}

	/**
	 * Reads the model from the report's query parameter, not from the form field, and returns true
	 * when that parameter has no model item or no model value.
	 */
	private boolean validateModelTable() {
		FilterItemInfo anaModelItem = this.getQueryParam().getFilter().getFilterItem(ANA_MODEL);
		if (anaModelItem != null) {
			DynamicObject anaModelOfQueryParam = (DynamicObject) anaModelItem.getValue();
			if (anaModelOfQueryParam != null) {
				DynamicObject currentAnaModel = BusinessDataServiceHelper.loadSingleFromCache(anaModelOfQueryParam.getLong("id"), "pa_analysismodel");
				if (StringUtils.isBlank(currentAnaModel.getString("tablenumber"))) {
					this.getView().showTipNotification(ResManager.loadKDString("该模型还没有数据表，请先建表。", "FAFDataQueryReviewFormPlugin_14", "macc-faf-formplugin"));
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Opens the summary query report with system, model, orgs and data type preset as filter
	 * items, all with the same compare type code, which afterCreateNewData of the opened form
	 * copies into its fields. analysisModelId must be a Long, since it is cast for the
	 * period-dimension lookup.
	 */
	public static void open(AbstractFormPlugin formPlugin, Object systemId, Object analysisModelId, Collection<Long> orgIds, Object periodId) {
		ReportQueryParam reportQueryPara = new ReportQueryParam();
		FilterInfo filterInfo = reportQueryPara.getFilter();

		filterInfo.addFilterItem(ANA_SYSTEM, FAFAnasystemSettingHelper.getAnasystemSettingById(systemId), "67");
		filterInfo.addFilterItem(ANA_MODEL, FAFAnalysisModelHelper.loadAnalysisModel(analysisModelId), "67");
		// Orgs are queried with only their id column, which is enough for getPermOrgOfUser on the
		// opened form.
		filterInfo.addFilterItem(ORG, QueryServiceHelper.query("bos_org", "id", new QFilter("id", "in", orgIds).toArray()), "67");
		filterInfo.addFilterItem(DATA_TYPE, DataQueryTypeEnum.SUMMARY.getCode(), "67");

		DynamicObject period = null;
		DynamicObject periodDimension = DimensionDyUtil.loopDoDimensionNecessity((Long) analysisModelId, dimension -> dimension).get(DimensionNecessityEnum.PERIOD);
		DimensionTypeEnum dimensionType = DimensionTypeEnum.getEnum(periodDimension.getString("dimensiontype"));
		// A period item is added only for database-type period dimensions; for other types the
		// opened form gets no period or date range.
		if (DimensionTypeEnum.DATABASE == dimensionType) {
			String periodSourceNumber = periodDimension.getDynamicObject("dimensionsource").getString("number");

			if (periodId != null) {
				// A null periodId still adds the period item, with a null value, which verifyQuery
				// then reports as an empty period unless needNotPeriod is set.
				period = BusinessDataServiceHelper.loadSingleFromCache(periodId, periodSourceNumber);
			}

			String periodNumber;
			switch (periodSourceNumber) {
				case "bd_period":
					periodNumber = BD_PERIOD;
					break;
				case "pa_analysisperiod":
					periodNumber = PA_PERIOD;
					break;
				default:
					// Only bd_period and pa_analysisperiod sources map to a period field; any
					// other source stops the open with an exception.
					throw new KDBizException("period type error");
			}
			filterInfo.addFilterItem(periodNumber, period, "67");
		}

		ReportShowParameter reportShowParameter = new ReportShowParameter();
		reportShowParameter.setFormId("faf_data_query");
		reportShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		reportShowParameter.setQueryParam(reportQueryPara);
		formPlugin.getView().showForm(reportShowParameter);
	}

	/**
	 * Copies each current filter item with its compare type, changing only the data type and the
	 * detail ids; the detailids item is produced only when the current query already carries one.
	 */
	private ReportQueryParam getReportQueryParaByDetailReview(DynamicObject rowData) {
		ReportQueryParam reportQueryParam = new ReportQueryParam();
		FilterInfo filterInfo = reportQueryParam.getFilter();

		FilterInfo currentQueryFilterInfo = this.getQueryParam().getFilter();
		for (FilterItemInfo filterItem : currentQueryFilterInfo.getFilterItems()) {
			String propName = filterItem.getPropName();
			String compareType = filterItem.getCompareType();
			Object value;

			// 查询类型改为明细
			if (DATA_TYPE.equals(propName)) {
				value = DataQueryTypeEnum.DETAIL.getCode();
			} else if (DETAIL_IDS.equals(propName)) {
				// 获取明细id集合
				long anaModelId = ((DynamicObject) currentQueryFilterInfo.getFilterItem(ANA_MODEL).getValue()).getLong("id");
				// Detail ids are looked up from the clicked summary row's id and the query's
				// model.
				Object[] ids = FAFDataQueryHelper.getDetailIdsBySummaryId(rowData.getLong("id"), anaModelId);
				if (ArrayUtils.isEmpty(ids)) {
					// With no detail ids the item is dropped, which the caller detects as a
					// missing detailids item.
					continue;
				} else {
					// Example: ids 5 and 9 become the string "[5,9]".
					value = JSON.toJSONString(ids);
				}
			} else {
				value = filterItem.getValue();
			}

			filterInfo.addFilterItem(propName, value, compareType);
		}

		return reportQueryParam;
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String fieldKey = beforeF7SelectEvent.getProperty().getName();
		String periodNumber = getPeriodNumber();

		// Only the period field that matches the model's period source gets this handling; the
		// other period field falls through with no filter.
		if (ORG.equals(fieldKey) || periodNumber.equals(fieldKey)) {
			Long anaModelId = (Long) this.getModel().getValue("anamodel_id");
			// The model id reads 0 when no model is chosen, so lookups on org or period are
			// refused until one is.
			if (anaModelId == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择分析模型。", "FAFDataQueryReviewFormPlugin_2", "macc-faf-formplugin"));
				beforeF7SelectEvent.setCancel(true);
				return;
			} else {
				Map<DimensionNecessityEnum, DynamicObject> dimensionNecessityEnumDynamicObjectMap = DimensionDyUtil.loopDoDimensionNecessity(anaModelId, dimension1 -> dimension1);

				QFilter qfilter;
				if (fieldKey.equals(ORG)) {
					// Org permission here uses the fixed form id faf_data_query and app id faf,
					// whereas getPermOrgOfUser uses the current form's entity name and app id.
					OrgHelper.PermOrgResult permOrgResult = OrgHelper.getPermOrgSet("faf_data_query", "faf");
					if (permOrgResult.hasAllOrgPerm()) {
						// Full org permission adds an always-true filter so that a filter is
						// always added below.
						qfilter = QFilter.of("1=1");
					} else {
						qfilter = new QFilter("id", "in", permOrgResult.getPermOrgs());
					}
				} else {
					DynamicObject dimension = dimensionNecessityEnumDynamicObjectMap.get(DimensionNecessityEnum.PERIOD);
					// The period lookup is narrowed by the model's period dimension settings.
					qfilter = FAFDataQueryHelper.getDimensionF7SelectQFilter(dimension);
				}

				beforeF7SelectEvent.getCustomQFilters().add(qfilter);
			}
		} else if (ANA_MODEL.equals(fieldKey)) {
			DynamicObject anaSystem = (DynamicObject) this.getModel().getValue(ANA_SYSTEM);
			if(anaSystem == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择分析体系。", "FAFDataQueryReviewFormPlugin_15", "macc-faf-formplugin"));
				beforeF7SelectEvent.setCancel(true);
				return;
			}

			// 过滤出当前分析体系中对接了数据表的分析模型
			QFilter systemFilter = new QFilter("analysis_system", "=", anaSystem.getLong("id"));
			QFilter tableFilter = new QFilter("tablenumber", "!=", "");
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			// Replaces the list filter with system and non-blank table number, so only models with
			// a data table in the chosen system can be picked.
			showParameter.getListFilterParameter().setFilter(systemFilter.and(tableFilter));
		}
	}

	@Override
	public void beforeF7Select(BeforeFilterF7SelectEvent beforeFilterF7SelectEvent) {
		// Only dotted names of the form dimension.field built in initFilterGrid get a filter;
		// plain dimension and measure names are left alone.
		String[] fieldNameSplit = beforeFilterF7SelectEvent.getFieldName().split("\\.");
		if (fieldNameSplit.length == 2) {
			// The dimension is found by its number within the analysis system currently on the
			// form.
			DynamicObject dimension = BusinessDataServiceHelper.loadSingleFromCache("pa_dimension", new QFilter[]{
					new QFilter("number", "=", fieldNameSplit[0]),
					new QFilter("system", "=", this.getModel().getValue("anasystem_id"))
			});

			QFilter filter = null;
			ImportSystemSourceTypeEnum systemSourceTypeEnum = ImportSystemSourceTypeEnum.getEnumByCode(dimension.getString("systemsource"));
			switch (systemSourceTypeEnum) {
				case BCM:
				case EPM:
					//获取维度映射
					DynamicObjectCollection dimensionMappings = FAFDimensionHelper.queryDimensionMappingByDimensionIds(M.objectArraylist(dimension.getLong("id")), systemSourceTypeEnum);
					if (!CollectionUtils.isEmpty(dimensionMappings)) {
						filter = new QFilter("model.id", "=", dimensionMappings.get(0).getLong("immodel"))
								.and(new QFilter("dimension", "=", dimensionMappings.get(0).getLong("imdimension")));
					}
					break;
				case NEW:
					// Dimensions of source type NEW use the same dimension filter helper as the
					// period lookup; other source types leave the filter null.
					filter = FAFDataQueryHelper.getDimensionF7SelectQFilter(dimension);
					break;
			}

			beforeFilterF7SelectEvent.getCustomQFilters().add(filter);
		}
	}

	// 获取期间维度的编号，值为bdperiod或paperiod，数据类型为字符串
	private String getPeriodNumber() {
		String periodNumber = BD_PERIOD;

		DynamicObject anaModel = (DynamicObject) this.getModel().getValue(ANA_MODEL);
		if(anaModel == null) {
			return periodNumber;
		} else {
			DynamicObject periodDimension = DimensionDyUtil.loopDoDimensionNecessity(Long.valueOf(anaModel.getLong("id")), dimension -> dimension).get(DimensionNecessityEnum.PERIOD);
			DimensionTypeEnum dimensionType = DimensionTypeEnum.getEnum(periodDimension.getString("dimensiontype"));
			if (DimensionTypeEnum.DATABASE == dimensionType) {
				String periodSourceNumber = periodDimension.getDynamicObject("dimensionsource").getString("number");
				switch (periodSourceNumber) {
					case "bd_period":
						periodNumber = BD_PERIOD;
						break;
					case "pa_analysisperiod":
						periodNumber = PA_PERIOD;
						break;
					default:
						throw new KDBizException("period type error");
				}
			}

			return periodNumber;
		}
	}

	/**
	 * 根据许可校验结果控制是否打开页面
	 * @param e 打开事件参数
	 */
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		// The check uses the business app id and form id of the form being opened.
		String bizAppId = ShowFormHelper.getBizAppId(e.getFormShowParameter());
		String formId = e.getFormShowParameter().getFormId();
		LicenseCheckResult checkResult = LicenseUtil.Check(bizAppId, formId);
		boolean hasLicense = checkResult.getHasLicense();
		// Cancels the open only when there is no licence; the message and the fallback form
		// parameter from the check are set either way.
		e.setCancel(!hasLicense);
		e.setCancelMessage(checkResult.getMsg());
		e.setCancelFormShowParameter(checkResult.getCancelFormShowParameter());
	}
}
