/*
 * Serves the row data and column layout for a drill-down report on an analysis model's query
 * table. In batch mode `queryBatchBy` selects only `id` under the full filter and sets the batch
 * size. `query` then reloads every query field for the ids in the current batch. `queryAll` does
 * both in one pass. Each query method rebuilds the shared `dataQueryModelDTO`, and `getColumns`
 * reads it, so one of them must run first on the same instance. When the account dimension comes
 * from `bd_accountview` and the user filter names it, account conditions are replaced by a
 * `masterid` "in" condition built from a first pass over the data.
 */
package kd.macc.faf.dataquery.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ComboReportColumn;
import kd.bos.entity.report.DecimalReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.IReportBatchQueryInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.TextReportColumn;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.dataquery.dto.FAFDataQueryModelDTO;
import kd.macc.faf.dataquery.func.FAFReportDateTimeFormatFunction;
import kd.macc.faf.dataquery.func.FAFReportQueryDetailCalMeasureMapFunction;
import kd.macc.faf.dataquery.func.FAFReportQueryReviewDetailMapFunction;
import kd.macc.faf.dataquery.func.FAFReportQuerySourceBillMapFunction;
import kd.macc.faf.enums.DataQueryTypeEnum;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.enums.DimensionTypeEnum;
import kd.macc.faf.enums.MeasureTypeEnum;
import kd.macc.faf.exception.StopRecursionException;
import kd.macc.faf.util.AnalysisModelUtil;

/**
 * @Description: 报表查询-联查明细查询获取数据集
 */
public class FAFDataQueryReviewListPlugin extends AbstractReportListDataPlugin {

	/**
	 * Shared state: it is overwritten by each query method and read by `getColumns` and every
	 * helper, so its contents always reflect the most recent request.
	 */
	private FAFDataQueryModelDTO dataQueryModelDTO;

	/**
	 * Loads full rows for one batch only. The ids come from the batch rows, which carry just `id`
	 * because `queryBatchBy` selected no other field. The account filter rewrite is not repeated
	 * here, since those ids were already chosen under the rewritten filter.
	 */
	@Override
	public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
		try {
			dataQueryModelDTO = FAFDataQueryModelDTO.buildOf(reportQueryParam);

			ORM orm = ORM.create();

			// The org dimension number also names a field of the query table, so it is used as the
			// first sort key. This sort matches the one in `queryBatchBy`, so rows within a batch
			// keep the same order.
			String dimensionNumberOfOrg = dataQueryModelDTO.getNecessaryDimensionOfModel(DimensionNecessityEnum.ORG).getString("number");
			String queryFieldsInfo = dataQueryModelDTO.getQueryFieldsInfo();

			IReportBatchQueryInfo byBatchInfo = reportQueryParam.byBatchInfo();
			// Each batch row is mapped to its `id` value. An empty batch gives an empty list for
			// the "in" filter below.
			List<Long> currentBatchRows = byBatchInfo.getCurrentBatchRows().stream().map(row -> row.getLong("id")).collect(Collectors.toList());
			DataSet dataSet = orm.queryDataSet("kd.macc.faf.dataquery.query.FAFDataQueryReviewListPlugin", dataQueryModelDTO.getQueryTableEntityNumber(), queryFieldsInfo, new QFilter("id", "in", currentBatchRows).toArray(),
					String.format("%s,createtime desc", dimensionNumberOfOrg));

			return processReportQueryDataSetForDisplay(dataSet, dataQueryModelDTO);
		} catch (Exception exception) {
			// Any failure, including a missing necessary dimension, is rethrown as a report query
			// error carrying the original message.
			throw new KDBizException(exception, BosErrorCode.reportQueryError, String.format(ResManager.loadKDString("数据查询失败：%s",
					"FAFDataQueryReviewListPlugin_4", "macc-faf-formplugin"), exception.getMessage()));
		}
	}

	/**
	 * Selects only `id` under the full, possibly rewritten filter. The batch info then gets 300
	 * rows per batch and at most 100000 cached rows. The ids returned here are what `query` later
	 * reads back through `getCurrentBatchRows`.
	 */
	@Override
	public DataSet queryBatchBy(ReportQueryParam reportQueryParam) {
		try {
			dataQueryModelDTO = FAFDataQueryModelDTO.buildOf(reportQueryParam);
			ORM orm = ORM.create();
			String dimensionNumberOfOrg = dataQueryModelDTO.getNecessaryDimensionOfModel(DimensionNecessityEnum.ORG).getString("number");
			String dimensionNumberOfAccount = dataQueryModelDTO.getNecessaryDimensionOfModel(DimensionNecessityEnum.ACCOUNT).getString("number");

			QFilter[] queryFilter = dataQueryModelDTO.getQueryFilter();

			DataSet dataSet = orm.queryDataSet("kd.macc.faf.dataquery.query.FAFDataQueryReviewListPlugin",
					dataQueryModelDTO.getQueryTableEntityNumber(), "id", getDataSetQueryFilter(orm, queryFilter, dimensionNumberOfAccount),
					String.format("%s,createtime desc", dimensionNumberOfOrg));

			IReportBatchQueryInfo byBatchInfo = reportQueryParam.byBatchInfo();
			byBatchInfo.setCountPerBatch(300);
			byBatchInfo.setMaxRowCountCached(100000);
			return dataSet;
		} catch (Exception exception) {
			throw new KDBizException(exception, BosErrorCode.reportQueryError,
					String.format(ResManager.loadKDString("数据查询失败：%s", "FAFDataQueryReviewListPlugin_4", "macc-faf-formplugin"), exception.getMessage()));
		}
	}

	/**
	 * Same filter and sort as `queryBatchBy`, but it selects all query fields and applies the
	 * display mapping to the whole result, with no batching.
	 */
	@Override
	public DataSet queryAll(ReportQueryParam reportQueryParam, Object o) {
		try {
			dataQueryModelDTO = FAFDataQueryModelDTO.buildOf(reportQueryParam);

			ORM orm = ORM.create();

			String dimensionNumberOfOrg = dataQueryModelDTO.getNecessaryDimensionOfModel(DimensionNecessityEnum.ORG).getString("number");
			String dimensionNumberOfAccount = dataQueryModelDTO.getNecessaryDimensionOfModel(DimensionNecessityEnum.ACCOUNT).getString("number");

			QFilter[] queryFilter = dataQueryModelDTO.getQueryFilter();

			String queryFieldsInfo = dataQueryModelDTO.getQueryFieldsInfo();
			DataSet dataSet = orm.queryDataSet("kd.macc.faf.dataquery.query.FAFDataQueryReviewListPlugin",
					dataQueryModelDTO.getQueryTableEntityNumber(), queryFieldsInfo, getDataSetQueryFilter(orm, queryFilter, dimensionNumberOfAccount),
					String.format("%s,createtime desc", dimensionNumberOfOrg));

			return processReportQueryDataSetForDisplay(dataSet, dataQueryModelDTO);
		} catch (Exception exception) {
			throw new KDBizException(exception, BosErrorCode.reportQueryError, String.format(ResManager.loadKDString("数据查询失败：%s",
					"FAFDataQueryReviewListPlugin_4", "macc-faf-formplugin"), exception.getMessage()));
		}
	}

	/**
	 * Returns the original array unchanged unless `isShouldBeVersioned` holds. In that case it
	 * runs an extra query to collect account master ids and then rebuilds every filter.
	 */
	private QFilter[] getDataSetQueryFilter(ORM orm, QFilter[] queryFilter, String dimensionNumberOfAccount) {
		QFilter[] filter;
		if (isShouldBeVersioned()) {
			Set<Long> masterIdsOfAccount = getMasterIdsOfAccountByDataSet(orm, queryFilter, dimensionNumberOfAccount);
			filter = getAccountVersionQueryFilter(queryFilter, masterIdsOfAccount);
		} else {
			filter = queryFilter;
		}
		return filter;
	}

	/**
	 * Runs the original filters against the query table and collects the distinct account master
	 * ids. For example, matched rows with master ids 10, 10 and 12 yield {10, 12}. No matching
	 * rows yield an empty set. Try-with-resources closes the data set.
	 */
	private Set<Long> getMasterIdsOfAccountByDataSet(ORM orm, QFilter[] queryFilter, String dimensionNumberOfAccount) {
		String accountMasterIdField = String.format("%s.masterid", dimensionNumberOfAccount);
		Set<Long> masterIdsOfAccount = new HashSet<>();
		try (DataSet dataSet = orm.queryDataSet("kd.macc.faf.dataquery.query.FAFDataQueryReviewListPlugin",
				dataQueryModelDTO.getQueryTableEntityNumber(), String.format("id,%s", accountMasterIdField), queryFilter, null)) {
			for (Row row : dataSet) {
				masterIdsOfAccount.add(row.getLong(accountMasterIdField));
			}
		}
		return masterIdsOfAccount;
	}

	/**
	 * For DETAIL it first adds a hyperlink column plus hidden `sourceformid` and `sourcebillid`.
	 * For SUMMARY it adds a different hyperlink key. Both then get a hidden `id`, the dimension
	 * columns and the measure columns, appended in that order. It needs `dataQueryModelDTO` from
	 * an earlier query call.
	 */
	@Override
	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> allColumns) throws Throwable {
		try {
			if (DataQueryTypeEnum.DETAIL == dataQueryModelDTO.getDataQueryTypeEnum()) {
				allColumns.add(createTextColumn("field_review_source", ResManager.loadKDString("联查",
						"FAFDataQueryReviewListPlugin_3", "macc-faf-formplugin"), true, false));
				allColumns.add(createTextColumn("sourceformid", "sourceformid", false, true));
				allColumns.add(createTextColumn("sourcebillid", "sourcebillid", false, true));
			}
			if (DataQueryTypeEnum.SUMMARY == dataQueryModelDTO.getDataQueryTypeEnum()) {
				allColumns.add(createTextColumn("field_review_detail", ResManager.loadKDString("联查",
						"FAFDataQueryReviewListPlugin_3", "macc-faf-formplugin"), true, false));
			}

			allColumns.add(createTextColumn("id", "id", false, true));
			allColumns.addAll(createDimensionReportColumn());
			allColumns.addAll(createMeasureReportColumn());
			return super.getColumns(allColumns);
		} catch (Exception exception) {
			throw new KDBizException(exception, BosErrorCode.reportQueryError, String.format(ResManager.loadKDString("数据查询列构建失败：%s",
					"FAFDataQueryReviewListPlugin_5", "macc-faf-formplugin"), exception.getMessage()));
		}
	}

	/**
	 * True only when three things hold: the account dimension has a source, that source's number
	 * is `bd_accountview`, and the common filter for this table's entity number contains a
	 * condition on the account dimension. An empty common filter map, or no entry for the entity,
	 * gives false.
	 */
	private boolean isShouldBeVersioned() {
		DynamicObject accountDimension = dataQueryModelDTO.getNecessaryDimensionOfModel(DimensionNecessityEnum.ACCOUNT);
		DynamicObject accountDy = accountDimension.getDynamicObject("dimensionsource");
		if (accountDy == null) {
			return false;
		}
		if (!"bd_accountview".equals(accountDy.getString("number"))) {
			return false;
		}
		FilterInfo filterInfo = dataQueryModelDTO.getQueryParam().getFilter();
		Map<String, QFilter> commFilterMap = filterInfo.getCommFilter();
		boolean flag = false;
		if (!CollectionUtils.isEmpty(commFilterMap)) {
			// The map key is the entity number derived from the model's table number. A missing
			// key yields null, which `checkAccountItemInFilter` treats as "no account item".
			QFilter commFilter = commFilterMap.get(AnalysisModelUtil.buildEntityNumber(dataQueryModelDTO.getTableNumber()));
			try {
				checkAccountItemInFilter(commFilter, accountDimension);
			} catch (StopRecursionException existAccountItem) {
				flag = true;
			}
		}
		return flag;
	}

	/**
	 * 校验通用过滤器中是否存在科目筛选项
	 *
	 * @param oldFilter        旧的过滤器
	 * @param accountDimension 科目维度
	 */
	private void checkAccountItemInFilter(QFilter oldFilter, DynamicObject accountDimension) {
		// Recursive depth-first search. A condition matches when the first dot segment of its
		// property equals the account dimension number. For example, "account.number" matches
		// dimension "account". A match throws at once; otherwise every nested filter is checked in
		// turn.
		if (oldFilter != null) {
			String property = oldFilter.getProperty();
			String accountDimensionNumber = accountDimension.getString("number");
			if (property.split("\\.")[0].equals(accountDimensionNumber)) {
				throw new StopRecursionException("exist account item");
			}
			List<QFilter.QFilterNest> oldFilterNests = oldFilter.getNests(false);
			if (!CollectionUtils.isEmpty(oldFilterNests)) {
				for (QFilter.QFilterNest oldFilterNest : oldFilterNests) {
					checkAccountItemInFilter(oldFilterNest.getFilter(), accountDimension);
				}
			}
		}
	}

	/**
	 * Rebuilds each top-level filter in order and returns null when the input array is empty. A
	 * null element maps to a null entry rather than being dropped.
	 */
	private QFilter[] getAccountVersionQueryFilter(QFilter[] queryFilter, Set<Long> masterIdsOfAccount) {
		List<QFilter> queryFilters = new ArrayList<>(queryFilter.length);
		DynamicObject accountDimensionOfModel = dataQueryModelDTO.getNecessaryDimensionOfModel(DimensionNecessityEnum.ACCOUNT);
		for (QFilter filter : queryFilter) {
			queryFilters.add(getAccountVersionedItemFilter(filter, accountDimensionOfModel, masterIdsOfAccount));
		}
		return CollectionUtils.isEmpty(queryFilters) ? null : queryFilters.toArray(new QFilter[0]);
	}

	/**
	 * Copies one filter tree. A node rooted at the account dimension becomes "<account>.masterid
	 * in masterIds"; every other node keeps its property, operator and value. For example,
	 * "account.number = 1001 and org.id = 5" becomes "account.masterid in {…} and org.id = 5".
	 */
	private QFilter getAccountVersionedItemFilter(QFilter oldFilter, DynamicObject accountDimensionOfModel, Set<Long> masterIdsOfAccount) {
		QFilter newFilter = null;
		if (oldFilter != null) {
			String property = oldFilter.getProperty();
			String accountDimensionNumber = accountDimensionOfModel.getString("number");
			if (property.split("\\.")[0].equals(accountDimensionNumber)) {
				newFilter = new QFilter(String.format("%s.masterid", accountDimensionNumber), "in", masterIdsOfAccount);
			} else {
				newFilter = new QFilter(oldFilter.getProperty(), oldFilter.getCP(), oldFilter.getValue());
			}
			List<QFilter.QFilterNest> oldFilterNests = oldFilter.getNests(false);
			if (!CollectionUtils.isEmpty(oldFilterNests)) {
				replaceAccountVersionFilter(newFilter, oldFilterNests, accountDimensionOfModel, masterIdsOfAccount);
			}
		}
		return newFilter;
	}

	/**
	 * Walks the original nests in order. Each node is rebuilt with the same account rule and
	 * joined to `newFilter` with AND or OR, taken from the nest. Its own nests are then rebuilt
	 * onto the new node, so the original nesting depth and connectives are kept.
	 */
	private void replaceAccountVersionFilter(QFilter newFilter, List<QFilter.QFilterNest> oldFilterNests,
											 DynamicObject accountDimension, Set<Long> masterIdsOfAccount) {
		String accountDimensionNumber = accountDimension.getString("number");
		for (QFilter.QFilterNest nest : oldFilterNests) {
			QFilter filter = nest.getFilter();
			QFilter tmpFilter;
			if (filter.getProperty().split("\\.")[0].equals(accountDimensionNumber)) {
				tmpFilter = new QFilter(String.format("%s.masterid", accountDimensionNumber), "in", masterIdsOfAccount);
			} else {
				tmpFilter = new QFilter(filter.getProperty(), filter.getCP(), filter.getValue());
			}
			if (nest.isAnd()) {
				newFilter.and(tmpFilter);
			} else {
				newFilter.or(tmpFilter);
			}
			List<QFilter.QFilterNest> filterNests = filter.getNests(false);
			if (!CollectionUtils.isEmpty(filterNests)) {
				replaceAccountVersionFilter(tmpFilter, filterNests, accountDimension, masterIdsOfAccount);
			}
		}
	}

	/**
	 * For DETAIL it loads the analysis model from cache and gathers the numbers of its
	 * calculation-type measures. It then chains the source-bill, calculated-measure and date-time
	 * map functions. SUMMARY chains the review-detail and date-time functions. Any other query
	 * type returns the data set unchanged.
	 */
	private DataSet processReportQueryDataSetForDisplay(DataSet dataSet, FAFDataQueryModelDTO dataQueryModelDTO) {
		DataQueryTypeEnum dataQueryTypeEnum = dataQueryModelDTO.getDataQueryTypeEnum();
		switch (dataQueryTypeEnum) {
			case DETAIL:
				DynamicObject anaModel = BusinessDataServiceHelper.loadSingleFromCache(dataQueryModelDTO.getAnaModelId(), "pa_analysismodel");
				List<String> calMeasureNumberList = anaModel.getDynamicObjectCollection("measure_entry")
						.stream()
						.filter(measureEntry -> MeasureTypeEnum.CALCULATION == MeasureTypeEnum.getEnum(measureEntry.getDynamicObject("measure").getString("measuretype")))
						.map(measureEntry -> measureEntry.getDynamicObject("measure").getString("number"))
						.collect(Collectors.toList());
				// Each function is built from the row meta of the data set just produced. The
				// reassignment order therefore matters: every step sees the columns left by the
				// step before it.
				dataSet = dataSet.map(new FAFReportQuerySourceBillMapFunction(dataSet.getRowMeta()));
				dataSet = dataSet.map(new FAFReportQueryDetailCalMeasureMapFunction(dataSet.getRowMeta(), calMeasureNumberList));
				dataSet = dataSet.map(new FAFReportDateTimeFormatFunction(dataSet.getRowMeta()));
				break;
			case SUMMARY:
				dataSet = dataSet.map(new FAFReportQueryReviewDetailMapFunction(dataSet.getRowMeta()));
				dataSet = dataSet.map(new FAFReportDateTimeFormatFunction(dataSet.getRowMeta()));
				break;
		}
		return dataSet;
	}

	/**
	 * Loads all needed dimensions of the model's system in one cached query, then turns each
	 * dimension entry into columns. DATABASE and ASSISTANTDATA dimensions yield one column per
	 * non-blank field. DENUMS yields one combo column, and any other type yields one text column;
	 * both of these are keyed by the dimension number.
	 */
	private List<AbstractReportColumn> createDimensionReportColumn() {
		List<AbstractReportColumn> dimensionReportColumns = new ArrayList<>(8);
		Map<String, List<String>> dimensionNumberFieldNumbersMap = dataQueryModelDTO.getDimensionNumberFieldNumbersMap();
		Map<String, List<String>> dimensionNumberFieldNamesMap = dataQueryModelDTO.getDimensionNumberFieldNamesMap();

		// 按维度编码从所属体系中查询维度
		QFilter systemFilter = new QFilter("system", "=", dataQueryModelDTO.getAnaSystemId());
		QFilter numberFilter = new QFilter("number", "in", dimensionNumberFieldNumbersMap.keySet());
		Collection<DynamicObject> dimensionDys = BusinessDataServiceHelper.loadFromCache("pa_dimension",
				new QFilter[]{systemFilter, numberFilter}).values();
		for (Map.Entry<String, List<String>> dimensionEntry : dimensionNumberFieldNumbersMap.entrySet()) {
			String dimensionNumber = dimensionEntry.getKey();
			// A dimension number missing from the system stops column building with a business
			// error naming that dimension.
			DynamicObject dimension = dimensionDys.stream()
					.filter(dy -> dimensionNumber.equals(dy.getString("number")))
					.findFirst()
					.orElseThrow(() -> new KDBizException(String.format(
							ResManager.loadKDString("[报表查询失败] : 维度%s不存在", "FAFDataQueryReviewListPlugin_6",
									"macc-faf-formplugin"), dimensionNumber)));
			MainEntityType fieldEntityType = null;
			DimensionTypeEnum dimensionTypeEnum = DimensionTypeEnum.getEnum(dimension.getString("dimensiontype"));
			switch (dimensionTypeEnum) {
				case DATABASE:
					String dimensionSourceNumber = dimension.getDynamicObject("dimensionsource").getString("number");
					fieldEntityType = EntityMetadataCache.getDataEntityType(dimensionSourceNumber);
					break;
				case ASSISTANTDATA:
					break;
				case DENUMS:
					String dimensionReportNumberOfCombo = dimension.getString("number");
					String dimensionReportNameOfCombo = dimension.getString("name");

					// Combo items are built from the dimension's enum entries, taking value and
					// title. Their order follows the entry order.
					List<ValueMapItem> comboItems = dimension.getDynamicObjectCollection("entryentityenums")
							.stream()
							.map(dy -> new ValueMapItem(null, dy.getString("value"), new LocaleString(dy.getString("title"))))
							.collect(Collectors.toList());
					dimensionReportColumns.add(createComboColumn(dimensionReportNumberOfCombo, dimensionReportNameOfCombo, comboItems));
					// `continue` skips the per-field loop, so an enum dimension contributes
					// exactly this one combo column.
					continue;
				default:
					String dimensionReportNumberOfText = dimension.getString("number");
					String dimensionReportNameOfText = dimension.getString("name");

					dimensionReportColumns.add(createTextColumn(dimensionReportNumberOfText, dimensionReportNameOfText, false, false));
					continue;
			}
			// ASSISTANTDATA leaves the type null, so its fields are resolved against the
			// `bos_assistantdata_detail` entity.
			if (fieldEntityType == null) {
				fieldEntityType = EntityMetadataCache.getDataEntityType("bos_assistantdata_detail");
			}
			List<String> dimensionFieldNumberList = dimensionEntry.getValue();
			for (String dimensionFieldNumber : dimensionFieldNumberList) {
				if (StringUtils.isBlank(dimensionFieldNumber)) {
					continue;
				}
				// A dotted field path is walked hop by hop. Every segment but the last must be a
				// basedata property, and each hop switches to the referenced entity. For
				// "customer.group.name", both `customer` and `group` must be basedata, and `name`
				// is then looked up on group's entity. A non-basedata segment throws.
				String[] shortFieldNumbers = dimensionFieldNumber.split("\\.");
				MainEntityType tmpEntityType = fieldEntityType;
				for (int i = 0; i < shortFieldNumbers.length - 1; i++) {
					DynamicProperty property = tmpEntityType.getProperty(shortFieldNumbers[i]);
					if (property instanceof BasedataProp) {
						String baseEntityId = ((BasedataProp) property).getBaseEntityId();
						tmpEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
					} else if (i != shortFieldNumbers.length - 1) {
						throw new KDBizException(String.format(
								ResManager.loadKDString("[报表查询失败] : 创建基础资料类型维度的报表列失败,维度为{%1$s},维度字段为{%2$s}",
										"FAFDataQueryReviewListPlugin_7", "macc-faf-formplugin"), dimensionNumber, dimensionFieldNumber));
					}
				}

				// 报表列编码为维度编码 + 维度字段编码
				String dimensionReportNumber = String.format("%1$s.%2$s", dimension.getString("number"), dimensionFieldNumber);
				// The caption joins the dimension name with the field name at the same index in
				// the names list. `indexOf` returns the first occurrence, so a repeated field
				// number takes the first one's name.
				String dimensionReportName = String.format("%1$s.%2$s", dimension.getString("name"),
						dimensionNumberFieldNamesMap.get(dimensionNumber).get(dimensionFieldNumberList.indexOf(dimensionFieldNumber)));
				// The last segment's property type chooses the column. A combo gets its items, a
				// decimal gets scale 2, and date-time and all other types become text.
				DynamicProperty property = tmpEntityType.getProperty(shortFieldNumbers[shortFieldNumbers.length - 1]);
				if (property instanceof ComboProp) {
					List<ValueMapItem> comboItems = ((ComboProp) property).getComboItems();
					dimensionReportColumns.add(createComboColumn(dimensionReportNumber, dimensionReportName, comboItems));
				} else if (property instanceof DateTimeProp) {
					dimensionReportColumns.add(createTextColumn(dimensionReportNumber, dimensionReportName, false, false));
				} else if (property instanceof DecimalProp) {
					dimensionReportColumns.add(createDecimalColumn(dimensionReportNumber, dimensionReportName, false, 2));
				} else {
					dimensionReportColumns.add(createTextColumn(dimensionReportNumber, dimensionReportName, false, false));
				}
			}
		}
		return dimensionReportColumns;
	}

	/**
	 * Loads every measure of the system in one cached query. Scale starts at 2. ORDINARY measures
	 * use their own precision; other types use the precision of their referenced measure, or keep
	 * 2 if there is none. DETAIL shows non-ordinary measures as text. SUMMARY shows every measure
	 * as a decimal, with a hyperlink only on ordinary ones.
	 */
	private List<AbstractReportColumn> createMeasureReportColumn() {
		List<AbstractReportColumn> measureReportColumns = new ArrayList<>(8);
		List<String> measureNumbers = dataQueryModelDTO.getMeasureNumbers();

		// 按度量编码从所属体系中查询度量
		QFilter systemFilter = new QFilter("system", "=", dataQueryModelDTO.getAnaSystemId());
		QFilter numberFilter = new QFilter("number", "in", measureNumbers);
		Collection<DynamicObject> measureDys = BusinessDataServiceHelper.loadFromCache("pa_measure",
				new QFilter[]{systemFilter, numberFilter}).values();
		for (String measureNumber : measureNumbers) {
			// A measure number not found in the system stops column building with a business error
			// naming it.
			DynamicObject measure = measureDys.stream()
					.filter(dy -> measureNumber.equals(dy.getString("number")))
					.findFirst()
					.orElseThrow(() -> new KDBizException(String.format(
							ResManager.loadKDString("[报表查询失败] : 度量%s不存在", "FAFDataQueryReviewListPlugin_8", "macc-faf-formplugin"), measureNumber)));
			int scale = 2;
			boolean isCommonMeasure = MeasureTypeEnum.ORDINARY == MeasureTypeEnum.getEnum(measure.getString("measuretype"));
			if (isCommonMeasure) {
				scale = measure.getInt("precision");
			} else if (measure.getDynamicObject("measure") != null) {
				scale = measure.getDynamicObject("measure").getInt("precision");
			}
			switch (dataQueryModelDTO.getDataQueryTypeEnum()) {
				case DETAIL:
					if (isCommonMeasure) {
						measureReportColumns.add(createDecimalColumn(measure.getString("number"), measure.getString("name"), false, scale));
					} else {
						measureReportColumns.add(createTextColumn(measure.getString("number"), measure.getString("name"), false, false));
					}
					break;
				case SUMMARY:
					measureReportColumns.add(createDecimalColumn(measure.getString("number"), measure.getString("name"), isCommonMeasure, scale));
					break;
			}
		}
		return measureReportColumns;
	}

	/**
	 * Builds a text column. `isHide` keeps a column in the data without showing it, as done for
	 * `id` and the source-bill keys.
	 */
	private AbstractReportColumn createTextColumn(String columnKey, String columnCaption, boolean isHyperlink, boolean isHide) {
		TextReportColumn textReportColumn = new TextReportColumn();
		textReportColumn.setFieldKey(columnKey);
		textReportColumn.setCaption(new LocaleString(columnCaption));
		textReportColumn.setFieldType("text");
		textReportColumn.setHyperlink(isHyperlink);
		textReportColumn.setHide(isHide);
		return textReportColumn;
	}

	/**
	 * Builds a decimal column. Zero values are shown and trailing zeros of the scale are kept, so
	 * a scale of 2 renders 0 as "0.00".
	 */
	private AbstractReportColumn createDecimalColumn(String columnKey, String columnCaption, boolean isHyperlink, int scale) {
		DecimalReportColumn decimalReportColumn = new DecimalReportColumn();
		decimalReportColumn.setFieldKey(columnKey);
		decimalReportColumn.setCaption(new LocaleString(columnCaption));
		decimalReportColumn.setFieldType("decimal");
		decimalReportColumn.setHyperlink(isHyperlink);
		decimalReportColumn.setScale(scale);
		decimalReportColumn.setNoDisplayScaleZero(false);
		decimalReportColumn.setZeroShow(true);
		decimalReportColumn.setNeedFormat(true);
		return decimalReportColumn;
	}

	/**
	 * Builds a combo column. A null or empty item list leaves the column's combo items unset
	 * instead of assigning an empty list.
	 */
	private AbstractReportColumn createComboColumn(String columnKey, String columnCaption, List<ValueMapItem> comboItems) {
		ComboReportColumn comboReportColumn = new ComboReportColumn();
		comboReportColumn.setFieldKey(columnKey);
		comboReportColumn.setCaption(new LocaleString(columnCaption));
		comboReportColumn.setFieldType("combofield");
		if (!CollectionUtils.isEmpty(comboItems)) {
			comboReportColumn.setComboItems(comboItems);
		}
		return comboReportColumn;
	}
}
