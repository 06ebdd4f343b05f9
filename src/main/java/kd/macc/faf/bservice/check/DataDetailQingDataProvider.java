/*
 * Supplies data-detail report rows to a light-analysis (Qing) form. getMeta reads the Base64
 * ReportQueryParam, runs the report plugin's queryAll, and maps enum dimension values to their
 * names. It caches that result as a DataSet with a 10-minute timeout and stores the cache id and
 * the Base64 QingMeta in the page cache. getData reads both back and slices one page from the
 * cached rows, so getMeta must run first on the same page. buildFsp opens the form with the query
 * param as a custom param.
 */
package kd.macc.faf.bservice.check;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.qing.Field;
import kd.bos.entity.qing.IQingDataProvider;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.entity.qing.QingMeta;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.macc.faf.dataquery.func.FAFQingAnalysisEnumDimensionMapFunction;
import kd.macc.faf.enums.DimensionTypeEnum;
import kd.macc.faf.helper.FAFAnalysisModelHelper;
import kd.macc.faf.helper.FAFDimensionHelper;

/**
 * 数据详情-轻分析数据提供插件
 */
public class DataDetailQingDataProvider extends AbstractFormPlugin implements IQingDataProvider {
    /**
     * The constants are the keys for the serialized query param, the cached result id and the
     * serialized meta, shared between getMeta and getData through the page cache.
     */
    public static final String PARAMS_QUERY_PARAM = "ReportQueryParam";
	//结果缓存的cacheId
	public static final String RESULT_CACHE_ID = "ResultCacheId";
    public static final String QING_META = "QingMeta";
  // 大写字母模式
	private static final Pattern humpPattern = Pattern.compile("[A-Z]");
	/**
	 * Saves the query param in the page cache, which getReportQueryParam falls back to when the
	 * form was opened without the custom param.
	 */
	public void setFilterParameter(String filterParameter) {
		getPageCache().put(PARAMS_QUERY_PARAM, filterParameter);
		getPageCache().saveChanges();
	}

	/**
	 * Reads the Base64 query param that buildFsp put on the show parameter.
	 */
	public String getFilterParameter() {
		return getView().getFormShowParameter().getCustomParam(PARAMS_QUERY_PARAM);
	}

    @Override
    public QingMeta getMeta(String pageId) {
	    ReportQueryParam reportQueryParam = getReportQueryParam();
        // 查询数据
	    DataDetailReportListDataPlugin reportListDataPlugin = new DataDetailReportListDataPlugin();
        // The query and its cache come before the meta is built, and the meta is cached before
        // returning, because getData relies on both entries.
        cacheDataSet(reportListDataPlugin, reportQueryParam);
        // 构造轻分析meta字段
        QingMeta qingMeta = buildQingMeta(reportListDataPlugin);
        getPageCache().put(QING_META, SerializationUtils.serializeToBase64(qingMeta));
        getPageCache().saveChanges();
        return qingMeta;
	}

    @Override
    public QingData getData(String pageId, int startRow, int limit) {
	    // No query runs here; this uses only the cache id and meta that getMeta stored, and it
	    // fails if getMeta has not run.
	    String cacheId = getPageCache().get(RESULT_CACHE_ID);
        QingMeta qingMeta = (QingMeta) SerializationUtils.deSerializeFromBase64(getPageCache().get(QING_META));
        return buildQingData(cacheId, qingMeta, startRow, limit);
    }
	private ReportQueryParam getReportQueryParam() {
		String parameter = getFilterParameter();
		// The show parameter is preferred, and the page cache serves as a fallback.
		if (parameter == null) {
			parameter = getPageCache().get(PARAMS_QUERY_PARAM);
		}

		ReportQueryParam reportQueryParam = (ReportQueryParam) SerializationUtils.deSerializeFromBase64(parameter);
		return reportQueryParam;
	}

    /**
     * 构造轻分析字段
     */
    private QingMeta buildQingMeta(DataDetailReportListDataPlugin reportListDataPlugin) {
        QingMeta qingMeta = new QingMeta();
        List<AbstractReportColumn> columns = null;
        try {
            // Every column is cast to ReportColumn; any failure, a failed cast included, is
            // rethrown as a KDBizException carrying only the message.
            columns = reportListDataPlugin.getColumns(new ArrayList<>());
            for (AbstractReportColumn reportColumn : columns) {
                ReportColumn column = (ReportColumn) reportColumn;
                qingMeta.addColumn(createField(column));
            }
        } catch (Throwable throwable) {
            throw new KDBizException(throwable.getMessage());
        }
        return qingMeta;
    }

	/**
	 * 构建轻分析的单个字段
	 */
	private Field createField(ReportColumn column) {
		Field field = new Field();
		// Keys go through compatibilityFieldKey, and buildQingData lowercases them again when it
		// builds the data index.
		field.setKey(compatibilityFieldKey(column.getFieldKey()));
		field.setName(column.getCaption());
		field.setFieldType(getQingType(column.getFieldType()));
		field.setEntity(column.getEntityId());
		field.setRefEntity(column.getEntityId());
		return field;
	}

	private int getQingType(String fieldType) {
		// Money, quantity and decimal types become Number, "integer" becomes Int and "date"
		// becomes Date; "text", "basedata" and any other type become String.
		switch (fieldType) {
			case "price":
			case "qty":
			case "amount":
			case "decimal":
				return QingFieldType.Number.toNumber();
			case "integer":
				return QingFieldType.Int.toNumber();
			case "date":
				return QingFieldType.Date.toNumber();
      case "text":
			case "basedata":
			default:
				return QingFieldType.String.toNumber();
		}
	}

    /**
	 * 将驼峰字段名转换为下划线形式，如 biId 转换为 _bi_id
	 */
	public static String compatibilityFieldKey(String fieldKey) {
		// Each capital becomes an underscore followed by its lowercase letter. For example,
		// "orgName" becomes "org_name" and then "_org_name"; "amount" has no capital and comes
		// back unchanged.
		Matcher matcher = humpPattern.matcher(fieldKey);
		StringBuffer sb = new StringBuffer();
		boolean match = false;
		while (matcher.find()) {
			match = true;
			matcher.appendReplacement(sb, "_" + matcher.group(0).toLowerCase());
		}
		matcher.appendTail(sb);
		if (match) {
			// The leading underscore is added only when at least one capital was replaced.
			sb.insert(0, "_");
		}
		return sb.toString().toLowerCase();
	}

	private void cacheDataSet(DataDetailReportListDataPlugin reportListDataPlugin, ReportQueryParam reportQueryParam) {
		DataSet queryDataSet = null;

		try {
			// 查询所有数据
			queryDataSet = reportListDataPlugin.queryAll(reportQueryParam);
			// 添加枚举字段映射
			DataSet resultDataSet = queryDataSet.map(new FAFQingAnalysisEnumDimensionMapFunction(
					queryDataSet.getRowMeta(), getEnumDimensionItemDataMap(reportQueryParam)));
			// 缓存有效期10分钟
			CacheHint cacheHint = CacheHint.getDefault();
			cacheHint.setTimeout(600000, TimeUnit.MILLISECONDS);
			// cache() stores the mapped rows under the timeout and returns the id that getData
			// later passes to Algo.getCacheDataSet.
			String cacheId = resultDataSet.cache(cacheHint).getCacheId();

			// 构造缓存ID
			getPageCache().put(RESULT_CACHE_ID, cacheId);
		} catch (Throwable throwable) {
			// On any failure the query DataSet is closed and the error is rethrown as a
			// KDBizException with the original message.
			if (queryDataSet != null) {
				queryDataSet.close();
			}
			throw new KDBizException(throwable.getMessage());
		}
	}

	/**
	 * Needs the "anamodel" filter item to hold a model object, and throws otherwise. The result
	 * maps each enum-type dimension's number to a value-to-name map. Collectors.toMap throws if
	 * one dimension has two items with the same value.
	 */
	private Map<String, Map<Object, String>> getEnumDimensionItemDataMap(ReportQueryParam reportQueryParam) {
		FilterInfo filterInfo = reportQueryParam.getFilter();
		FilterItemInfo anaModelItem = filterInfo.getFilterItem("anamodel");
		if (anaModelItem != null && anaModelItem.getValue() != null) {
			long anaModelId = ((DynamicObject) anaModelItem.getValue()).getLong("id");
			Map<String, Map<Object, String>> enumDimensionItemDataMap = new LinkedHashMap<>(4);
			// 获取分析模型
			DynamicObject analysisModel = FAFAnalysisModelHelper.loadAnalysisModel(anaModelId);
			
			// 模型维度
			DynamicObjectCollection entryDim = analysisModel.getDynamicObjectCollection("dimension_entry");
			for (DynamicObject dimensionEntry : entryDim) {
				DynamicObject dimension = dimensionEntry.getDynamicObject("dimension");
				DimensionTypeEnum dimensionTypeEnum = DimensionTypeEnum.getEnum(dimension.getString("dimensiontype"));
				// 枚举维度
				if (DimensionTypeEnum.DENUMS == dimensionTypeEnum) {
					Map<Object, String> enumItemMap = (Map<Object, String>) FAFDimensionHelper
							.getValueMapItems(dimension).stream().collect(
									Collectors.toMap(item -> (Object) item.getValue(), item -> item.getName().toString()));
					enumDimensionItemDataMap.put(dimension.getString("number"), enumItemMap);
				}
			}

			return enumDimensionItemDataMap;
		} else {
			throw new KDBizException("query param of analysis model can not be null");
		}
	}

    private QingData buildQingData(String cacheId, QingMeta qingMeta, int startRow, int length) {
        CachedDataSet cacheDataSet = Algo.getCacheDataSet(cacheId);
        // startRow is treated as 1-based: startRow 1 with limit 100 asks getList for rows from
        // index 0, 100 rows long.
        List<Object[]> objects = cacheDataSet.getList(startRow - 1, length).stream().map(row -> ((AbstractRow) row).values()).collect(Collectors.toList());

        // Maps each lowercased field key to a column position. A repeated key keeps its first
        // position and uses no number, so keys a, b, a, c map to 0, 1 and 2.
        Map<String, Integer> dataIndexMap = new LinkedHashMap<>(qingMeta.getColumns().size());
        int columnSeqNo = 0;
        for (Field field : qingMeta.getColumns()) {
            if (!dataIndexMap.containsKey(field.getKey().toLowerCase())) {
                dataIndexMap.put(field.getKey().toLowerCase(), columnSeqNo++);
            }
        }
        QingData qingData = new QingData();
        qingData.setRows(objects);
        qingData.setDataindex(dataIndexMap);
        return qingData;
    }

    @Override
    public String getSchemaAdditionalTag(String pageId) {
        // Returns whatever the interface's default implementation gives.
        return IQingDataProvider.super.getSchemaAdditionalTag(pageId);
    }

    /**
     * 构建表单参数
     */
    public static FormShowParameter buildFsp(ReportQueryParam queryParam) {
        // Opens "faf_datadetail_qing" as a modal form. The query param is serialized to Base64
        // under PARAMS_QUERY_PARAM, which getFilterParameter reads back.
        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setFormId("faf_datadetail_qing");
        fsp.setCaption(ResManager.loadKDString("数据详情轻分析", "DataDetailQingDataProvider_0", "macc-faf-formplugin"));
        fsp.setCustomParam(DataDetailQingDataProvider.PARAMS_QUERY_PARAM, SerializationUtils.serializeToBase64(queryParam));
        return fsp;
    }

}
