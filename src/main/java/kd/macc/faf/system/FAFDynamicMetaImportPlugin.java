/*
 * Validates spreadsheet rows imported into an analysis model's data table against that model's
 * dimension and measure setup. initImportData first calls initFieldAndFilterMap, which builds,
 * once per plugin instance, a map from lowercase field number to a tuple of source entity, field
 * category and type filter. It also records the organization, period and account field names and
 * the user's permitted organizations. beforeImportData and queryImportBasedata reuse this state
 * and return early while the map is null. The hooks check rows and template columns, narrow
 * ambiguous base-data matches, and finally run the model's data-check rules through a script
 * engine, caching rules and looked-up values in instance maps.
 */
package kd.macc.faf.system;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.plugin.Plugin;
import kd.bos.entity.property.DecimalProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.operate.imptapi.RowMapper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.faf.bservice.check.DataCheckBusinessHelper;
import kd.macc.faf.bservice.check.DataCheckRunModeEnum;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.enums.DimensionTypeEnum;
import kd.macc.faf.enums.EnableStatusEnum;
import kd.macc.faf.enums.ImportSystemSourceTypeEnum;
import kd.macc.faf.enums.MeasureTypeEnum;
import kd.macc.faf.service.PeriodServiceHelper;
import kd.macc.faf.service.bean.PeriodCtrlResult;
import kd.macc.faf.util.BusinessPermissionHelper;
import kd.macc.faf.util.DataAdjustUtils;
import kd.macc.faf.util.ScriptBuilder;
import kd.macc.faf.util.ScriptEngine;

/**
 * 根据动态元数据同步的信息，为导入数据做一些校验
 */
public class FAFDynamicMetaImportPlugin extends AbstractBasePlugIn{
	private static final Log logger = LogFactory.getLog(FAFDynamicMetaImportPlugin.class);
	// 维度或度量字段 和 必要维度及其映射的基础资料id,对应于模型配置的维度或度量
	private Map<String,ThreeTuple<String, String, QFilter>> fieldInfoMap;
	/**
	 * Lowercase numbers of dimensions whose system source is the EPM code. It stays null when the
	 * model has none, which is why every read checks for null first.
	 */
	private List<String>  epmColumnList;  //星瀚预算数据列
	/**
	 * Lowercase numbers of dimensions whose system source is the BCM code. Like epmColumnList, it
	 * is null when no such dimension exists.
	 */
	private List<String>  bcmColumnList;  //星瀚合并列
	/**
	 * Number of the dimension carrying the ORG necessity code. getMatchTypeBaseDataId limits
	 * lookups of this field to permissionOrgIds unless the user is a super user.
	 */
	private String orgField;
	/**
	 * Filled only for non-super users. When it is null or empty, organization lookups filter on id
	 * -1 instead of dropping the restriction.
	 */
	private List<Long> permissionOrgIds;
	/**
	 * Set once in initFieldAndFilterMap from PermissionServiceHelper. When true, organization
	 * lookups skip the permission filter.
	 */
	private boolean isSuperUser;
	/**
	 * Number of the dimension carrying the ACCOUNT necessity code. It is null when the model has
	 * none, and initImportData then skips all row checks.
	 */
	private String accountField;
	/**
	 * Number of the dimension carrying the PERIOD necessity code. It is also null when absent,
	 * with the same effect as accountField.
	 */
	private String periodField ;
	/**
	 * True only when the period dimension is database or period type and its source entity is
	 * bd_period or pa_analysisperiod. It gates the open-period check in initImportData.
	 */
	private boolean needCheckPeriod;
	// 期间维度是否是基础资料/期间，标识类型的期间
	private boolean isPeriodBaseData;
	// 期间维度是否是日期类型的期间，非企业级
	private boolean isPeriodDateType;
	/**
	 * Parsed from the first form plugin's script number. It identifies the model used for period
	 * status, adjustment-bill checks and data-check rule queries.
	 */
	private Long analysisModelId;

	/**
	 * Values stored as item2 of the fieldInfoMap tuples. "common" and "required" mark dimensions
	 * depending on whether necessity_dim is set; "ordinary" and "calculation" mark measures.
	 */
	private static final String commonDimension = "common";
	private static final String requiredDimension = "required";
	private static final String ordinaryMeasure = "ordinary";
	private static final String calculationMeasure = "calculation";
	
	/** 执行预导入方法接口（主要用于控制导入数据的合法性）
	 * 
	 */
	public void initImportData(InitImportDataEventArgs e) {
		//初始化模型信息（字段及基础资料过滤条件）
		initFieldAndFilterMap();
		// initFieldAndFilterMap leaves the map null when the form has no plugin script number or
		// the model cannot be loaded. In that case no row is checked here.
		if (fieldInfoMap == null) {
			return;
		}
		
		// A model without a period or account necessity dimension yields null tuples here, so the
		// whole batch passes through unchecked.
		ThreeTuple<String, String, QFilter> periodTuple = fieldInfoMap.get(periodField);
		ThreeTuple<String, String, QFilter> accountTuple = fieldInfoMap.get(accountField);
		if (periodTuple == null || accountTuple == null) {
			return;
		}
		
		List<Map<String, Object>> sourceDataList = e.getSourceDataList();
		// Each row is checked in the order organization, account, period, then other columns.
		// Cancel messages are keyed by the row's index in this batch. A failure at organization or
		// account ends that row through nesting; the period stage uses continue instead.
		for (int sourceDataIndex = 0; sourceDataIndex < sourceDataList.size(); sourceDataIndex++) {
			Map<String, Object> rowData = sourceDataList.get(sourceDataIndex);
			// atLeastOneOrdinaryMeasure is set by a scalar cell mapped to an ordinary measure.
			// existColumnIsUnQualified records that a base-data column was already rejected with
			// its own message, which suppresses the measure message below.
			boolean atLeastOneOrdinaryMeasure = false;
			boolean existColumnIsUnQualified  = false;
			
			// 检查组织
			Object orgValue = rowData.get(orgField);
			Long orgId = 0L;
			// Base-data cells arrive as a JSON object. Its "importprop" entry names the matching
			// property, and the entry under that name holds the cell text. The cast assumes the
			// organization column has this shape.
			JSONObject orgPropAndValue = (JSONObject) orgValue;
			// isAllowInputField adds its own message and returns false for a filled EPM or BCM
			// column. No further check is made on the row then.
			if (isAllowInputField(orgField, orgPropAndValue, sourceDataIndex, e)) {
				String orgFieldValue = orgPropAndValue.getString(orgPropAndValue.getString("importprop"));
				if (orgFieldValue == null || orgFieldValue.isEmpty()) {
					e.addCancelMessage(sourceDataIndex, 0, 0, String.format(ResManager.loadKDString("以下维度值为必填：%s", "FAFDynamicMetaImportPlugin_0", "macc-faf-formplugin", new Object[0]), orgField));
				} else {
					// Null covers both a value with no matching organization and one outside the
					// user's permitted organizations. Both cases are reported as a missing import
					// permission.
					Long currentOrgId = getMatchTypeBaseDataId(orgPropAndValue, orgField);
					if (currentOrgId == null) { 
						e.addCancelMessage(sourceDataIndex, 0, 0, String.format(ResManager.loadKDString("以下组织编号没有导入权限：%s，请联系管理员添加权限。", "FAFDynamicMetaImportPlugin_11", "macc-faf-formplugin", new Object[0]), orgFieldValue));
					} else {
						orgId = currentOrgId;
						
						// 检查科目
						Object accountValue = rowData.get(accountField);
						JSONObject accountPropAndValue = (JSONObject) accountValue;
						if (isAllowInputField(accountField, accountPropAndValue, sourceDataIndex, e)) {
							String accountFieldValue = accountPropAndValue.getString(accountPropAndValue.getString("importprop"));
							if (accountFieldValue == null || accountFieldValue.isEmpty()) {
								e.addCancelMessage(sourceDataIndex, 0, 0, String.format(ResManager.loadKDString("以下维度值为必填：%s", "FAFDynamicMetaImportPlugin_0", "macc-faf-formplugin", new Object[0]), accountField));
							} else {
								// 检查期间节点
								Object periodValue = rowData.get(periodField);
								// Stays 0 unless the period is base data, and is passed as 0 to
								// allowReCollectData for date-type or other periods.
								Long periodId = 0L;
								// For base-data periods the order is: resolve the period id,
								// validate the account against the period end date, then require
								// the period to be open. The first failure ends the row.
								if (isPeriodBaseData) {
									JSONObject periodPropAndValue = (JSONObject) periodValue;
									if (!isAllowInputField(periodField, periodPropAndValue, sourceDataIndex, e)) {
										continue;
									}
									String periodFieldValue = periodPropAndValue.getString(periodPropAndValue.getString("importprop"));
									if (periodFieldValue == null || periodFieldValue.isEmpty()) {
										e.addCancelMessage(sourceDataIndex, 0, 0, String.format(ResManager.loadKDString("以下维度值为必填：%s", "FAFDynamicMetaImportPlugin_0", "macc-faf-formplugin", new Object[0]), periodField));
										continue;
									}
									Long currentRowPeriodId = getMatchTypeBaseDataId(periodPropAndValue, periodField);
									if (currentRowPeriodId == null) {
										e.addCancelMessage(sourceDataIndex, 0, 0, String.format(ResManager.loadKDString("以下期间编号没有匹配的数据：%s", "FAFDynamicMetaImportPlugin_1", "macc-faf-formplugin", new Object[0]), periodFieldValue));
										continue;
									}
									DynamicObject periodObj = BusinessDataServiceHelper.loadSingleFromCache(currentRowPeriodId, periodTuple.item1, "enddate");
									// The account version check is skipped when the account
									// dimension's source entity is pa_account, or when the period
									// record cannot be loaded.
									if (periodObj != null && !"pa_account".equals(accountTuple.item1)) {
										Long matchVersionAccount = getVersionAccount(accountFieldValue, accountTuple.item3, currentOrgId, periodObj.getDate("enddate"));
										if (matchVersionAccount == null) {
											e.addCancelMessage(sourceDataIndex, 0, 0, String.format(ResManager.loadKDString("在会计期间：%1$s中找不到有效的会计科目编号：%2$s。", "FAFDynamicMetaImportPlugin_2", "macc-faf-formplugin", new Object[0]), periodFieldValue, accountFieldValue));
											continue;
										}
									}
									periodId = currentRowPeriodId;
									// The period is checked as a single organization-to-period
									// pair. A null result from PeriodServiceHelper is only logged
									// and treated as passing.
									if (needCheckPeriod) {
										List<Map<Long, Long>> orgAndPeriodList = new ArrayList<Map<Long, Long>>(1);
										Map<Long, Long> orgPeriodMap = new HashMap<Long, Long>(1);
										orgPeriodMap.put(currentOrgId, currentRowPeriodId);
										orgAndPeriodList.add(orgPeriodMap);
										PeriodCtrlResult periodCtrlResult = PeriodServiceHelper.checkPeriodOrgTuple(analysisModelId, orgAndPeriodList, true);
										logger.info(String.format("FAFDynamicMetaImportPlugin initImportData current period status : %s, current batch sourceDataIndex : %d", 
											periodCtrlResult != null ? JSON.toJSONString(periodCtrlResult) : "period manage is null",
											sourceDataIndex));
										if (periodCtrlResult != null && !periodCtrlResult.isSuccess()) {
											e.addCancelMessage(sourceDataIndex, 0, 0, ResManager.loadKDString("当前期间处于关闭状态，请到【基础设置】-【期间管理】打开期间", "FAFDynamicMetaImportPlugin_8", "macc-faf-formplugin", new Object[0]));
											continue;
										}
									}
								} else {
									// Date-type periods arrive as plain values parsed with the
									// yyyy-MM-dd HH:mm:ss pattern. A parse failure is only logged
									// and leaves the date null. The message then names the format
									// problem instead of the missing account.
									if (isPeriodDateType) {
										Object periodDate = rowData.get(periodField);
										if (periodDate == null) {
											e.addCancelMessage(sourceDataIndex, 0, 0, String.format(ResManager.loadKDString("以下维度值为必填：%s", "FAFDynamicMetaImportPlugin_0", "macc-faf-formplugin", new Object[0]), periodField));
											continue;
										} else {
											Date currentRowPeriodDate = null;
											try {
												currentRowPeriodDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(periodDate.toString());
											} catch (ParseException exc) {
												logger.error(String.format("FAFDynamicMetaImportPlugin initImportData current period %s, convert to date error", periodDate.toString()), exc);
											}
											Long matchVersionAccount = getVersionAccount(accountFieldValue, accountTuple.item3, currentOrgId, currentRowPeriodDate);
											// Unlike the base-data branch, getVersionAccount runs
											// even for pa_account. A null result is ignored in
											// that case.
											if (matchVersionAccount == null && !"pa_account".equals(accountTuple.item1)) {
												e.addCancelMessage(sourceDataIndex, 0, 0, currentRowPeriodDate == null
														? String.format(ResManager.loadKDString("期间日期%s不是yyyy-MM-dd HH:mm:ss格式。", "FAFDynamicMetaImportPlugin_15", "macc-faf-formplugin", new Object[0]), periodDate.toString())
														: String.format(ResManager.loadKDString("在会计期间：%1$s中找不到有效的会计科目编号：%2$s。", "FAFDynamicMetaImportPlugin_2", "macc-faf-formplugin", new Object[0]), periodDate.toString(), accountFieldValue));
												continue;
											}
										}
									}
								}
								// 其他维度
								for (Map.Entry<String, Object> entry : rowData.entrySet()) {
									String key = entry.getKey();
									key = key.trim().toLowerCase();
									if (key.equalsIgnoreCase(orgField) || key.equalsIgnoreCase(periodField)
											|| key.equalsIgnoreCase(accountField)) {
										continue;
									}
									Object value = entry.getValue();
									if ("rowNum".equalsIgnoreCase(key) || "_dindex_".equalsIgnoreCase(key)) {
										continue;
									}
									ThreeTuple<String, String, QFilter> threeTuple = fieldInfoMap.get(key);
									if (threeTuple == null) {
										logger.info("FAFDynamicMetaImportPlugin initImportData no match field, fieldInfoMap : %s, key : %s", JSON.toJSONString(fieldInfoMap), key);
										continue;
									}
									String fieldType = threeTuple.item2;
									// JSON-valued cells are base-data columns and only go through
									// the EPM/BCM check; the first rejected one stops the scan.
									// Scalar cells count toward the measure rule. For example, a
									// row with only a calculation measure filled gets the message
									// below.
									if (value instanceof JSONObject) {
										if (!isAllowInputField(key, (JSONObject) value, sourceDataIndex, e)) {
											existColumnIsUnQualified = true;
											break;
										}
									} else {
										logger.info("FAFDynamicMetaImportPlugin initImportData fieldType : %s, value : %s", fieldType, String.valueOf(value));
										if (ordinaryMeasure.equals(fieldType) && value != null) {
											atLeastOneOrdinaryMeasure = true;
										}
									}
								}
								if (!existColumnIsUnQualified && !atLeastOneOrdinaryMeasure) {
									e.addCancelMessage(sourceDataIndex, 0, 0, ResManager.loadKDString("至少需要指定一个普通型度量值", "FAFDynamicMetaImportPlugin_3", "macc-faf-formplugin", new Object[0]));
								}
								
								// A row reaching this point is also cancelled when DataAdjustUtils
								// reports unexecuted adjustment bills for this model, period and
								// organization. This check runs even if the measure message was
								// added.
								if (!DataAdjustUtils.allowReCollectData(analysisModelId, periodId, orgId)) {
									e.addCancelMessage(sourceDataIndex, 0, 0, 
											ResManager.loadKDString("存在流程中的未执行调整的调整单，不允许执行数据获取。", "FAFDynamicMetaImportPlugin_14",
													"macc-faf-formplugin", new Object[] {}));
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Returns false and adds a cancel message when the column is an EPM or BCM column and the cell
	 * holds a non-empty value. A JSON without importprop, or an empty cell, passes, so such
	 * columns may stay blank in the template.
	 */
	private boolean isAllowInputField(String key, JSONObject propAndValue, int sourceDataIndex, InitImportDataEventArgs e) {
		String importProp = propAndValue.getString("importprop");
		if (importProp != null) {
			Object excelInputValue = propAndValue.getString(importProp);
			if (epmColumnList != null && epmColumnList.contains(key) && excelInputValue != null && !String.valueOf(excelInputValue).isEmpty()) {
				e.addCancelMessage(sourceDataIndex, 0, 0, ResManager.loadKDString("分析模型不支持直接导入星瀚预算数据，请通过数据获取功能来获取数据。", "FAFDynamicMetaImportPlugin_9", "macc-faf-formplugin", new Object[0]));
				return false;
			}
			if (bcmColumnList != null && bcmColumnList.contains(key) && excelInputValue != null && !String.valueOf(excelInputValue).isEmpty()) {
				e.addCancelMessage(sourceDataIndex, 0, 0, ResManager.loadKDString("分析模型不支持直接导入星瀚合并数据，请通过数据获取功能来获取数据。", "FAFDynamicMetaImportPlugin_10", "macc-faf-formplugin", new Object[0]));
				return false;
			}
		}
		return true;		
	}

	/**
	 * 数据预导入方法接口(主要用于移除被删除的字段)
	 * 
	 */
	public void beforeImportData(BeforeImportDataEventArgs e) {
		// Checks the column set of the source data as a whole. Cancel messages here use index 0
		// rather than a row index.
		if (fieldInfoMap == null) {
			return;
		}
		
		//用户导入数据过程中再添加的
		Set<String> keySet = e.getSourceData().keySet();
		// A missing importbatch column cancels at once, before the other template checks run.
		if (!keySet.contains("importbatch")) {	//中间表前端表单标识字段（认领sheet页）
			e.addCancelMessage(0, 0, String.format(ResManager.loadKDString("以下模板字段不允许删除，请还原：%s", "FAFDynamicMetaImportPlugin_4", "macc-faf-formplugin", new Object[0]), "importbatch"));
			e.setCancel(true);
			return;
		}
		//后台字段：中间表后台字段
		List<String> backGroundColumnList = Arrays.asList("operationstatus", "datastatus", "del",
				"collectstatus", "situationtype", "offstatus",
				"createtime", "id",
				"summaryid", "sourceformid", "sourcebillid", "execlogid", "subexeclogid", "execparentbillid");
		StringBuilder addedBackGroundFieldBuilder = new StringBuilder();
		StringBuilder calculatedMeasureAddedBuilder = new StringBuilder();
		StringBuilder necessityDeletedBuilder = new StringBuilder();
		Set<String> calculatedMeasureSet = new HashSet<String>(1);
		// Scans the model config once. Calculation measures are collected for the column check,
		// and required dimensions absent from the key set are recorded. The match relies on
		// incoming keys being lowercase like the map keys.
		for (Map.Entry<String, ThreeTuple<String, String, QFilter>> entry : fieldInfoMap.entrySet()) {
			String field = entry.getKey();
			String type = entry.getValue().item2;
			//获取模型计算型度量字段
			if (calculationMeasure.equals(type)) {
				calculatedMeasureSet.add(field);
			}
			//获取模型必要维度
			if (requiredDimension.equals(type)) {
				boolean isContains = keySet.contains(field);
				if (!isContains) {
					necessityDeletedBuilder.append(',').append(field);
				}
			}
		}
		//遍历导入的字段
		for (String key : keySet) {
			//不允许添加的中间表后台字段
			if (backGroundColumnList.contains(key)) {
				// Every entry is prefixed with a comma, which substring(1) strips when the message
				// is built. For example, ",del,id" becomes "del,id".
				addedBackGroundFieldBuilder.append(',').append(key);
			}
			//不允许添加的计算型度量字段
			if (calculatedMeasureSet.contains(key)) {
				calculatedMeasureAddedBuilder.append(',').append(key);
			}
		}
		// All three kinds of problem are reported together before cancelling, so one attempt lists
		// every offending column.
		if (necessityDeletedBuilder.length() > 0 || addedBackGroundFieldBuilder.length() > 0 || calculatedMeasureAddedBuilder.length() > 0) {
			if (necessityDeletedBuilder.length() > 0) {
				e.addCancelMessage(0, 0, String.format(ResManager.loadKDString("以下维度为模型必要维度，请添加至模板中：%s", "FAFDynamicMetaImportPlugin_5", "macc-faf-formplugin", new Object[0]), necessityDeletedBuilder.substring(1)));
			}
			if (addedBackGroundFieldBuilder.length() > 0) {
				e.addCancelMessage(0, 0, String.format(ResManager.loadKDString("以下后台字段不允许指定，请修改：%s", "FAFDynamicMetaImportPlugin_6", "macc-faf-formplugin", new Object[0]), addedBackGroundFieldBuilder.substring(1)));
			}
			if (calculatedMeasureAddedBuilder.length() > 0) {
				e.addCancelMessage(0, 0, String.format(ResManager.loadKDString("以下计算型度量不允许指定，请修改：%s", "FAFDynamicMetaImportPlugin_7", "macc-faf-formplugin", new Object[0]), calculatedMeasureAddedBuilder.substring(1)));
			}
			e.setCancel(true);
		}
	}

	//获取到 名称/编号 转 id 后的结果，过滤集合，分成两组：
	//1、有效期间（包括启用和禁用），其他  2、错误的编号
	public void queryImportBasedata(QueryImportBasedataEventArgs e) {
		if (fieldInfoMap == null) {
			return;
		}
		// Maps each base-data field of the current row to the candidate ids found for its cell
		// value. The lists are narrowed in place, and an emptied list means no usable match.
		Map<BasedataItem,List<Object>> searchResult = e.getSearchResult();
		// Resolved lazily from the row's organization cell the first time a field has several
		// candidates, then reused for the row's later fields.
		Long orgId = null;
		ThreeTuple<String, String, QFilter> periodTuple = fieldInfoMap.get(periodField);
		
		for (Map.Entry<BasedataItem, List<Object>> entry : searchResult.entrySet()) {
			String fieldKey = entry.getKey().getFieldKey();
			// Organization, EPM and BCM columns keep the platform's candidates untouched.
			if (fieldKey.equals(orgField)
					|| epmColumnList != null && epmColumnList.contains(fieldKey)
					|| bcmColumnList != null && bcmColumnList.contains(fieldKey)) {
				continue;
			}
			List<Object> idList = entry.getValue();
			if (idList.isEmpty()) {
				continue;
			}
			ThreeTuple<String, String, QFilter> fieldAndFilterTuple = fieldInfoMap.get(fieldKey);
			if (fieldAndFilterTuple == null) {
				continue;
			}
			String entityNumber = fieldAndFilterTuple.item1;
			QFilter baseFilter = fieldAndFilterTuple.item3;
			// With a type filter: no matching candidate clears the list, and exactly one replaces
			// it. For example, ids [5,8,9] with only 8 matching become [8]. If 8 and 9 both match,
			// the original three stay for the organization step.
			if (baseFilter != null) {
				List<Object> objIdList = getIdByBaseFilter(entityNumber, idList, baseFilter);
				if (objIdList.isEmpty()) {
					idList.clear();
				} else if (objIdList.size() == 1) {
					idList.clear();
					idList.add(objIdList.get(0));
				}
			}
			//当查询出的id集合大于1时，通过导入字段所属的组织或者账簿，主科目及状态过滤
			//假设组织1和组织2下面有同名同编号的科目a，机会下面又存在一个同名同编号的版本类科目，功能上无法返回，只能当成错误的科目处理
			//如果只有主科目则取主科目id，否则不允许继续执行
			if (idList.size() > 1) {
				// If the organization cannot be resolved or is not permitted, orgId stays null and
				// the candidates are left as they are.
				if (orgId == null) {
					Object propAndValueObj = ((RowMapper) e.getSource()).getSourceObj().get(orgField);
					JSONObject orgpropAndValue = (JSONObject) propAndValueObj;
					orgId = getMatchTypeBaseDataId(orgpropAndValue, orgField);
				}
				if (orgId != null) {
					// Keeps only candidates visible to the organization under base-data control,
					// limited to enabled rows when the entity has an enable property. An empty
					// result leaves the list unchanged.
					MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
					String primaryKey = dataEntityType.getPrimaryKey().getName();
					QFilter filter = new QFilter(primaryKey, "in", idList);
					if (dataEntityType.getProperty("enable") != null) {
						filter.and(new QFilter("enable", "=", EnableStatusEnum.enable.getCodeString()));
					}
					Map<Object, DynamicObject> bsdMap = BaseDataServiceHelper.queryBaseDataFromCache(entityNumber, orgId, filter, primaryKey);
					if (bsdMap != null && bsdMap.size() > 0) {
						idList.clear();
						idList.addAll(bsdMap.keySet());
					}
					// 科目仍有多个时，按期间匹配有效的版本科目
					if (idList.size() > 1 && fieldKey.equals(accountField)) {
						// Accounts still ambiguous are resolved to the version valid at the period
						// end date, or at the parsed date for date periods. The list ends with
						// that single id or empty. A period of neither type also empties it.
						Long matchVersionAccount = null;
						Map<String, Object> sourceObj = ((RowMapper) e.getSource()).getSourceObj();
						JSONObject accountPropAndValue = (JSONObject) sourceObj.get(accountField);
						String accountNumber = accountPropAndValue.getString(accountPropAndValue.getString("importprop"));
						if (isPeriodBaseData) {
							JSONObject periodPropAndValue = (JSONObject) sourceObj.get(periodField);
							Long periodId = getMatchTypeBaseDataId(periodPropAndValue, periodField);
							if (periodId != null && periodTuple != null) {
								DynamicObject periodObj = BusinessDataServiceHelper.loadSingleFromCache(periodId, periodTuple.item1, "enddate");
								if (periodObj != null) {
									matchVersionAccount = getVersionAccount(accountNumber, baseFilter, orgId, periodObj.getDate("enddate"));
								}
							}
						} else if (isPeriodDateType) {
							String periodNumber = String.valueOf(sourceObj.get(periodField));
							Date periodDate = null;
							try {
								periodDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(periodNumber);
							} catch (ParseException exc) {
								logger.error(String.format("FAFDynamicMetaImportPlugin queryImportBaseData current period %s, convert to date error", periodNumber), exc);
							}
							matchVersionAccount = getVersionAccount(accountNumber, baseFilter, orgId, periodDate);
						}
						idList.clear();
						if (matchVersionAccount != null) {
							idList.add(matchVersionAccount);
						}
					}
				}
			}
		}
	}
	
	@Override
	public void afterImportData(ImportDataEventArgs eventArgs) {
		super.afterImportData(eventArgs);
		Tuple<Boolean, List<String>> checkResult;
		// Any failure while evaluating rules is rethrown as KDBizException with an empty error
		// code and the original message.
		try {
			checkResult = validatedByDataCheckRule((BillModel)eventArgs.getSource());
		}catch(Exception exception){
			throw new KDBizException(new ErrorCode("", exception.getMessage()), new Object[]{exception.getMessage(), exception});
		}
		// FALSE only when at least one rule failed. All collected messages are set at once along
		// with the cancel flag.
		if(Boolean.FALSE.equals(checkResult.item1)){
			eventArgs.setCancel(true);
			eventArgs.setCancelMessages(0,0, checkResult.item2);
		}
	}

	/**
	 * Returns (TRUE, null) when the row's organization has no rules or none fails. Otherwise it
	 * returns FALSE with one message per failing rule.
	 */
	private Tuple<Boolean, List<String>> validatedByDataCheckRule(BillModel model){
		List<DynamicObject> ruleList = getDataCheckRulesOfCurrentModel(model, orgField);
		if(!CollectionUtils.isEmpty(ruleList)){
			List<String> errorMessageList = new ArrayList<>(1);
			for(DynamicObject dataCheckRule : ruleList){
				Tuple<Boolean, String> checkResult = dataCheck(model, dataCheckRule);
				if(Boolean.FALSE.equals(checkResult.item1)){
					errorMessageList.add(checkResult.item2);
				}
			}
			if(!CollectionUtils.isEmpty(errorMessageList)){
				return new Tuple<>(Boolean.FALSE, errorMessageList);
			}
		}
		return new Tuple<>(Boolean.TRUE, null);
	}

	/**
	 * Scans a rule's condition entries in order and scripts only those that are checked with
	 * prompt mode "3". The filter condition becomes a script over the model entity. A TRUE result
	 * fails the rule at the first such entry, numbered from 1; for example, index 2 is reported as
	 * row 3.
	 */
	private Tuple<Boolean, String> dataCheck(BillModel model,  DynamicObject dataCheckRule){
		DynamicObjectCollection checkConditionEntry = dataCheckRule.getDynamicObjectCollection("entryentity");
		MainEntityType entityType = (MainEntityType) model.getDataEntity().getDataEntityType();
		for (int i = 0; i < checkConditionEntry.size(); i++) {
			DynamicObject checkCondition = checkConditionEntry.get(i);
			if (checkCondition.getBoolean("checked") && "3".equals(checkCondition.getString("promptmode"))) {
				FilterCondition filterCondition = SerializationUtils.fromJsonString(
						checkCondition.getString("checkcondition_tag"),
						FilterCondition.class);
				String script = new ScriptBuilder(entityType, filterCondition).buildScript().getValue();
				Object result = ScriptEngine.getEngine().runScript(script, buildScriptParameterMap(model, filterCondition));
				if(result instanceof Boolean && Boolean.TRUE.equals(result)){
					String tipsText = checkCondition.getString("tipstext");
					String errorMessage;
					if(StringUtils.isNotEmpty(tipsText)){
						errorMessage = String.format(ResManager.loadKDString("不满足校验规则:%1$s中的第%2$s行校验条件，提示信息：%3$s", "FAFDynamicMetaImportPlugin_13", "macc-faf-formplugin", new Object[0]), dataCheckRule.getString("number"), i+1, tipsText);
					} else {
						errorMessage = String.format(ResManager.loadKDString("不满足校验规则:%1$s中的第%2$s行校验条件", "FAFDynamicMetaImportPlugin_12", "macc-faf-formplugin", new Object[0]),dataCheckRule.getString("number"), i+1);
					}
					return new Tuple<>(Boolean.FALSE, errorMessage);
				}
			}
		}
		return new Tuple<>(Boolean.TRUE, "");
	}

	/**
	 * Supplies one script parameter per filter-row field. A dotted name "a.b" means property b of
	 * base-data field a: the id is read through a_id, then the value comes from fieldDataCache or
	 * a query on a's entity. Plain names are read from the model and converted.
	 */
	private Map<String, Object> buildScriptParameterMap(BillModel model, FilterCondition filterCondition) {
		Map<String,Object> parameterMap = new HashMap<>(2);
		List<SimpleFilterRow> filterRows = filterCondition.getFilterRow();
		for (SimpleFilterRow simpleFilterRow : filterRows) {
			String fieldName = simpleFilterRow.getFieldName();
			boolean isBaseData = fieldName.contains(".");
			ThreeTuple<String, String, QFilter> fieldInfo = fieldInfoMap.get(isBaseData ? fieldName.split("\\.")[0] : fieldName);
			Object value = null;
			if(isBaseData){
				Object pkId = model.getValue(fieldName.split("\\.")[0]+"_id");
				Map<Object, Object> fieldDataCacheMap = fieldDataCache.get(fieldName);
				if(fieldDataCacheMap != null){
					value = fieldDataCacheMap.get(pkId);
				}
				if(value == null){
					String varField = fieldName.substring(fieldName.indexOf(".") + 1);
					DynamicObject dynamicObject = QueryServiceHelper.queryOne(
							fieldInfo.item1,
							varField,
							new QFilter("id", "=", pkId).toArray());
					if(dynamicObject != null){
						value = dynamicObject.get(varField);
						if (fieldDataCacheMap == null) {
							// The inner map is created on first use, and putIfAbsent keeps the
							// first value per id. A query that finds nothing is not cached, so it
							// is repeated for later rows.
							fieldDataCache.put(fieldName, new HashMap<>());
							fieldDataCacheMap = fieldDataCache.get(fieldName);
						}
						fieldDataCacheMap.putIfAbsent(pkId, value);
					}
				}
			}else {
				value = model.getValue(fieldName);
				DataEntityPropertyCollection properties = model.getDataEntity().getDataEntityType().getProperties();
				value = convertValue(value, properties.get(fieldName));
			}
			parameterMap.put(fieldName, value);
		}
		return parameterMap;
	}

	/**
	 * An empty string becomes null even for decimal properties, because that check runs first. A
	 * null decimal becomes BigDecimal.ZERO so script comparisons see 0. All other values pass
	 * through.
	 */
	private Object convertValue(Object value, IDataEntityProperty iDataEntityProperty) {
		Object convertValue;
		if (value instanceof String &&  "".equals(value)) {
			convertValue = null;
		} else if(iDataEntityProperty instanceof DecimalProp && value == null){
			convertValue = BigDecimal.ZERO;
		} else {
			convertValue = value;
		}
		return convertValue;
	}

	/**
	 * Rules cached per organization id for the plugin instance. Organizations without rules are
	 * not stored, so they are queried again on every row.
	 */
	private  Map<Long, List<DynamicObject>> dataCheckRuleListGroupByOrgId = new HashMap<>(2);
	/**
	 * Keyed first by the dotted field name, then by the base-data id read from the model.
	 */
	private  Map<String, Map<Object,Object>> fieldDataCache = new HashMap<>(2);
	private List<DynamicObject> getDataCheckRulesOfCurrentModel(BillModel model, String orgField){
		// The organization is read as a base-data object from the model's organization field.
		Long orgId = ((DynamicObject) model.getValue(orgField)).getLong("id");
		if(!dataCheckRuleListGroupByOrgId.containsKey(orgId)){
			DynamicObject[] dataCheckRules =
					DataCheckBusinessHelper.queryCheckRuleDynamicObjectList(
							analysisModelId,
							 orgId,
							DataCheckRunModeEnum.AUTO_BY_REPLENISH_DATA.getCode());
			if(ArrayUtils.isNotEmpty(dataCheckRules)){
				dataCheckRuleListGroupByOrgId.put(orgId, Arrays.asList(dataCheckRules));
			}
		}
		return dataCheckRuleListGroupByOrgId.get(orgId);
	}

	/**
	 * Resolves a cell to one primary key by matching the importprop property to the cell text. It
	 * adds the field's type filter and, for the organization field and non-super users, the
	 * permission restriction. Returns null on a missing importprop, an empty value, an unknown
	 * field or no match.
	 */
	private Long getMatchTypeBaseDataId(JSONObject propAndValue, String field) {
		String fieldProp = propAndValue.getString("importprop");
		if (fieldProp == null || fieldProp.isEmpty()) {
			return null;
		}
		String fieldValue = propAndValue.getString(fieldProp);
		if (fieldValue == null || fieldValue.isEmpty()) {
			return null;
		}
		QFilter fieldFilter = new QFilter(fieldProp, "=", fieldValue);
		ThreeTuple<String,String,QFilter> fieldAndFilterTuple = fieldInfoMap.get(field);
		if (fieldAndFilterTuple == null) {
			return null;
		}
		String entity = fieldAndFilterTuple.item1;
		QFilter typeFilter = fieldAndFilterTuple.item3;
		if (typeFilter != null) {
			fieldFilter.and(typeFilter);
		}
		String primaryField = EntityMetadataCache.getDataEntityType(entity).getPrimaryKey().getName();
		if (field.equals(orgField) &&!isSuperUser) {
			if (permissionOrgIds != null && !permissionOrgIds.isEmpty()) {
				fieldFilter.and(primaryField, "in", permissionOrgIds);
			} else {
				fieldFilter.and(primaryField, "=", -1L);
			}
		}
		DynamicObject dynObj = BusinessDataServiceHelper.loadSingleFromCache(entity, primaryField, fieldFilter.toArray());
		if (dynObj != null) {
			return dynObj.getLong(primaryField);
		} else {
			return null;
		}
	}
	
	/**
	 * Returns the ids in idList that also satisfy baseFilter, via a primary-key query with no
	 * ordering and -1 passed as the limit.
	 */
	private List<Object> getIdByBaseFilter(String entityNumber, List<Object> idList, QFilter baseFilter) {
		QFilter filter = new QFilter("id", "in", idList).and(baseFilter);
		return QueryServiceHelper.queryPrimaryKeys(entityNumber, filter.toArray(), null, -1);
	}

	private void initFieldAndFilterMap() {
		// Runs once per instance. Later calls return at once, keeping the first batch's model
		// configuration and permissions.
		if (fieldInfoMap != null) {
			return;
		}
		List<Plugin> plugins = getView().getFormShowParameter().getFormConfig().getPlugins();
		if (plugins == null || plugins.isEmpty()) {
			return;
		}
		// The first plugin's script number holds the model id. Long.parseLong throws
		// NumberFormatException for a non-numeric value.
		String scriptNumber = plugins.get(0).getScriptNumber();
		if (scriptNumber == null || scriptNumber.isEmpty()) {
			return;
		}
		analysisModelId = Long.parseLong(scriptNumber);
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(analysisModelId, "pa_analysismodel");
		if (obj == null) {
			return;
		}
		DynamicObjectCollection dimensionCol = obj.getDynamicObjectCollection("dimension_entry");
		DynamicObjectCollection measureCol = obj.getDynamicObjectCollection("measure_entry");
		fieldInfoMap = new HashMap<String, ThreeTuple<String,String,QFilter>>(dimensionCol.size() + measureCol.size());
		for (DynamicObject dimensionRow : dimensionCol) {
			DynamicObject dimension = dimensionRow.getDynamicObject("dimension");
			if (dimension == null) {
				continue;
			}
			// 维度字段可能被导入程序转换成小写了
			String field = dimension.getString("number").trim().toLowerCase();
			String necessityDim = dimensionRow.getString("necessity_dim");
			DimensionTypeEnum dimensionType = DimensionTypeEnum.getEnum(dimension.getString("dimensiontype"));
			DynamicObject dimensionSource = (DynamicObject) dimension.get("dimensionsource");
			String entityNumber = dimensionSource != null ? dimensionSource.getString("number") : null;
			// A dimension counts as required whenever necessity_dim is set, whether its code is
			// organization, period, account or another value.
			String type = necessityDim == null || necessityDim.isEmpty() ? commonDimension : requiredDimension;
			if(ImportSystemSourceTypeEnum.EPM.getCode().equals(dimension.getString("systemsource"))){
				if(epmColumnList==null){
					epmColumnList = new ArrayList<>(1);
				}
				epmColumnList.add(field);
			}
			if(ImportSystemSourceTypeEnum.BCM.getCode().equals(dimension.getString("systemsource"))){
				if(bcmColumnList==null){
					bcmColumnList = new ArrayList<>(1);
				}
				bcmColumnList.add(field);
			}
			QFilter qfilter = null;
			// The necessity code assigns the organization, period or account field name. A later
			// dimension with the same code overwrites an earlier one.
			if (necessityDim != null && !necessityDim.isEmpty()) {
				if (DimensionNecessityEnum.ORG.getCode().equals(necessityDim)) {
					orgField = field;
				} else if (DimensionNecessityEnum.PERIOD.getCode().equals(necessityDim)) {
					periodField = field;
					//基础资料/期间，标识类型的期间都统称为基础资料期间
					if (DimensionTypeEnum.DATABASE == dimensionType || DimensionTypeEnum.PERIOD == dimensionType) {
						isPeriodBaseData = true;
						if ("bd_period".equals(entityNumber) || "pa_analysisperiod".equals(entityNumber)) {
							needCheckPeriod = true;
						}
					}
					if(DimensionTypeEnum.DATE == dimensionType){
						isPeriodDateType = true;
					}
				} else if (DimensionNecessityEnum.ACCOUNT.getCode().equals(necessityDim)) {
					accountField = field;
				}
			}
			// Database dimensions with a type field get the filter typefield = group_id.
			// Assistant-data dimensions switch entity to bos_assistantdata_detail with group =
			// assistantsource_id. Other types keep a null filter.
			if(DimensionTypeEnum.DATABASE == dimensionType){
				String typeField = dimension.getString("typefield");
				Object groupId = dimension.get("group_id");
				if(StringUtils.isNotEmpty(typeField)){
					qfilter = new QFilter(typeField, "=", groupId);
				}
			}else if(DimensionTypeEnum.ASSISTANTDATA == dimensionType){
				entityNumber = "bos_assistantdata_detail";
				Long groupId = (Long)dimension.get("assistantsource_id");
				qfilter = new QFilter("group", "=", groupId);
			}
			fieldInfoMap.put(field, new ThreeTuple<String,String,QFilter>(entityNumber, type, qfilter));
		}
		for (DynamicObject measureRow : measureCol) {
			DynamicObject measure = measureRow.getDynamicObject("measure");
			if (measure == null) {
				continue;
			}
			// Measures are keyed by lowercase number, with the measure object's entity type name
			// as item1 and no filter. Any measure type other than ORDINARY is treated as
			// calculation.
			String field = measure.getString("number").trim().toLowerCase();
			String measureType = measure.getString("measuretype");
			String type = String.valueOf(MeasureTypeEnum.ORDINARY.getCode()).equals(measureType) ? ordinaryMeasure : calculationMeasure;
			fieldInfoMap.put(field, new ThreeTuple<String,String,QFilter>(measure.getDataEntityType().getName(), type, null));
		}
		// Permitted organizations are loaded only for non-super users, through
		// BusinessPermissionHelper with the given entity and permission item.
		long currUserId = RequestContext.get().getCurrUserId();
		isSuperUser = PermissionServiceHelper.isSuperUser(currUserId);
		if (!isSuperUser) {
			permissionOrgIds = BusinessPermissionHelper.getUnionAppPermissionList(currUserId, "pa_anasystemsetting", "3KARYJAP3HYW");
		}
	}
	
	/**
	 * Finds a bd_accountview id with the given number that is visible to orgId and matches the
	 * account filter. Its startdate to enddate range must contain the given date. The first row
	 * wins, and query errors are logged and returned as null, the same as no match.
	 */
	private Long getVersionAccount(String accountNumber, QFilter accountTableFilter, Long orgId, Date periodEndDate) {
		QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);
		QFilter accountNumberFilter = new QFilter("number", "=", accountNumber);
		QFilter dateFilter = new QFilter("startdate", "<=", periodEndDate).and(new QFilter("enddate", ">=", periodEndDate));
		QFilter[] filters = new QFilter[] {orgFilter, accountTableFilter, accountNumberFilter, dateFilter};
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("FAFDynamicMetaImportPlugin.getVersionAccount", "bd_accountview", "id", filters, null)) {
			if (dataSet != null && dataSet.hasNext()) {
				return dataSet.next().getLong("id");
			}
		} catch (Exception ex) {
			logger.error("FAFDynamicMetaImportPlugin getVersionAccount error", ex);
		}
		return null;
	}
}
