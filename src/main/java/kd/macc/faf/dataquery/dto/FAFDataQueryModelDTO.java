/*
 * Turns a report query's filter items into everything needed to read one analysis model's data.
 * buildOf resolves the model, validates it and caches its dimension and measure layout; it is the
 * only way to create an instance. getQueryTableEntityNumber, getQueryFieldsInfo and getQueryFilter
 * then derive the entity, the selected field list and the QFilter array from that cached layout
 * and the stored query parameter. All accessors assume buildOf has completed, because it throws
 * before returning if the model or its data table is missing.
 */
package kd.macc.faf.dataquery.dto;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.enums.DataQueryTypeEnum;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.enums.DimensionTypeEnum;
import kd.macc.faf.helper.FAFAnalysisModelHelper;
import kd.macc.faf.util.AnalysisModelUtil;
import kd.macc.faf.util.DateUtil;
import kd.macc.faf.util.DimensionDyUtil;

/**
 * 数据查询的模型信息：由报表查询参数得到所查的分析模型、数据表、查询字段与过滤条件
 */
public class FAFDataQueryModelDTO {

    private static final String ANA_SYSTEM = "anasystem";
    private static final String ANA_MODEL = "anamodel";
    private static final String BD_PERIOD = "bdperiod";
    private static final String PA_PERIOD = "paperiod";
    private static final String DATE_RANGE_START = "startdate";
    private static final String DATE_RANGE_END = "enddate";
    private static final String ORG = "org";
    private static final String DATA_TYPE = "datatype";
    private static final String DETAIL_IDS = "detailids";
    // 无分析模型过滤项时（模型视图查询），自定义参数中的模型ID
    private static final String PARAM_MODEL_ID = "modelId";

    private ReportQueryParam queryParam;
    private DynamicObject anaModel;
    private Long anaSystemId;
    private DataQueryTypeEnum dataQueryTypeEnum;
    private Map<DimensionNecessityEnum, DynamicObject> necessaryDimensions;
    /**
     * The three maps below share the dimension number as key and are filled together in model
     * entry order; LinkedHashMap keeps that order for the query field list.
     */
    private final Map<String, List<String>> dimensionNumberFieldNumbersMap = new LinkedHashMap<>();
    private final Map<String, List<String>> dimensionNumberFieldNamesMap = new LinkedHashMap<>();
    private final Map<String, DimensionTypeEnum> dimensionTypeMap = new LinkedHashMap<>();
    private final List<String> measureNumbers = new ArrayList<>();

    /**
     * 由报表查询参数构建：过滤项 anamodel（或自定义参数 modelId）为分析模型，datatype 为查询类型（默认汇总）
     * @param queryParam 报表查询参数
     * @return 数据查询的模型信息
     */
    public static FAFDataQueryModelDTO buildOf(ReportQueryParam queryParam) {
        FAFDataQueryModelDTO dto = new FAFDataQueryModelDTO();
        dto.queryParam = queryParam;
        FilterInfo filter = queryParam.getFilter();
        // The model comes from the anamodel filter item first; only when that item is missing,
        // zero or blank is the modelId custom parameter tried, for a query started from a model
        // view.
        Object modelId = idOf(valueOf(filter, ANA_MODEL));
        if (modelId == null) {
            modelId = idOf(queryParam.getCustomParam().get(PARAM_MODEL_ID));
        }
        // No loader call is made without an id, so a missing id and an unloadable model both end
        // in the same "model cannot be empty" error.
        dto.anaModel = modelId == null ? null : FAFAnalysisModelHelper.loadAnalysisModel(modelId);
        if (dto.anaModel == null) {
            throw new KDBizException(ResManager.loadKDString("分析模型不能为空。", "FAFDataQueryModelDTO_0", "macc-faf-formplugin", new Object[0]));
        }
        // A model without a tablenumber has no data table to query, so building stops here rather
        // than failing later in getQueryTableEntityNumber.
        if (StringUtils.isBlank(dto.anaModel.getString("tablenumber"))) {
            throw new KDBizException(ResManager.loadKDString("该模型还没有数据表，请先建表。", "FAFDataQueryModelDTO_1", "macc-faf-formplugin", new Object[0]));
        }
        Object systemId = idOf(valueOf(filter, ANA_SYSTEM));
        // An analysis-system filter item wins; otherwise the system comes from the model's
        // analysis_system field.
        dto.anaSystemId = systemId != null ? (Long) systemId : (Long) idOf(dto.anaModel.get("analysis_system"));
        Object dataType = valueOf(filter, DATA_TYPE);
        DataQueryTypeEnum type = dataType == null ? null : DataQueryTypeEnum.getEnumByCode(dataType.toString());
        // A missing or unrecognized datatype falls back to SUMMARY, so dataQueryTypeEnum is never
        // null after buildOf.
        dto.dataQueryTypeEnum = type == null ? DataQueryTypeEnum.SUMMARY : type;
        // The mapper passed is the identity, so each map value is the dimension object itself.
        dto.necessaryDimensions = DimensionDyUtil.loopDoDimensionNecessity((Long) dto.anaModel.getPkValue(), dimension -> dimension);
        // Each dimension entry splits its comma-separated field keys and names into parallel
        // lists. For example, "number, name" gives ["number", "name"].
        for (DynamicObject entry : dto.anaModel.getDynamicObjectCollection("dimension_entry")) {
            DynamicObject dimension = entry.getDynamicObject("dimension");
            String number = dimension.getString("number");
            dto.dimensionTypeMap.put(number, DimensionTypeEnum.getEnum(dimension.getString("dimensiontype")));
            dto.dimensionNumberFieldNumbersMap.put(number, split(entry.getString("field_number_tag")));
            dto.dimensionNumberFieldNamesMap.put(number, split(entry.getString("field_name")));
        }
        for (DynamicObject entry : dto.anaModel.getDynamicObjectCollection("measure_entry")) {
            dto.measureNumbers.add(entry.getDynamicObject("measure").getString("number"));
        }
        return dto;
    }

    /**
     * 报表查询参数
     */
    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    /**
     * 分析模型ID
     */
    public Long getAnaModelId() {
        return (Long) anaModel.getPkValue();
    }

    /**
     * 分析体系ID
     */
    public Long getAnaSystemId() {
        return anaSystemId;
    }

    /**
     * 模型的数据表编码
     */
    public String getTableNumber() {
        return anaModel.getString("tablenumber");
    }

    /**
     * 查询类型：汇总或明细
     */
    public DataQueryTypeEnum getDataQueryTypeEnum() {
        return dataQueryTypeEnum;
    }

    /**
     * 所查的实体：汇总查模型数据表，明细查模型明细表
     */
    public String getQueryTableEntityNumber() {
        // The same tablenumber yields both entity names: DETAIL reads the detail entity and every
        // other type reads the summary entity.
        return DataQueryTypeEnum.DETAIL == dataQueryTypeEnum ? AnalysisModelUtil.buildDetailEntityNumber(getTableNumber())
                : AnalysisModelUtil.buildEntityNumber(getTableNumber());
    }

    /**
     * 模型的必要维度
     * @param necessity 必要维度
     * @return 维度（pa_dimension）；模型没有该必要维度（如未设科目维度）时为空的维度（编码、维度来源为空）
     */
    public DynamicObject getNecessaryDimensionOfModel(DimensionNecessityEnum necessity) {
        DynamicObject dimension = necessaryDimensions.get(necessity);
        // A necessity absent from the model yields a fresh, empty pa_dimension. Callers then read
        // its number without a null check, instead of getting a NullPointerException.
        return dimension != null ? dimension : BusinessDataServiceHelper.newDynamicObject("pa_dimension");
    }

    /**
     * 维度编码 -> 模型中该维度所选的字段标识（field_number_tag），按模型分录顺序
     */
    public Map<String, List<String>> getDimensionNumberFieldNumbersMap() {
        return dimensionNumberFieldNumbersMap;
    }

    /**
     * 维度编码 -> 模型中该维度所选的字段名称（field_name），与字段标识一一对应
     */
    public Map<String, List<String>> getDimensionNumberFieldNamesMap() {
        return dimensionNumberFieldNamesMap;
    }

    /**
     * 模型的度量编码，按模型分录顺序
     */
    public List<String> getMeasureNumbers() {
        return measureNumbers;
    }

    /**
     * 查询字段：id，各维度（基础资料、辅助资料维度为“维度.字段”，其他为维度本身），各度量，createtime；
     * 明细另有 collectstatus、sourceformid、sourcebillid
     */
    public String getQueryFieldsInfo() {
        List<String> fields = new ArrayList<>();
        fields.add("id");
        // Dimension order follows the model entries, so the selected column order is stable across
        // calls.
        for (Map.Entry<String, List<String>> entry : dimensionNumberFieldNumbersMap.entrySet()) {
            DimensionTypeEnum type = dimensionTypeMap.get(entry.getKey());
            // Base-data and assistant-data dimensions are referenced, so each chosen sub-field is
            // selected separately. For example, dimension "material" with fields ["number",
            // "name"] adds "material.number" and "material.name"; blank field keys are skipped.
            // Other types select the dimension column itself.
            if (DimensionTypeEnum.DATABASE == type || DimensionTypeEnum.ASSISTANTDATA == type) {
                entry.getValue().stream().filter(StringUtils::isNotBlank).forEach(field -> fields.add(entry.getKey() + "." + field));
            } else {
                fields.add(entry.getKey());
            }
        }
        fields.addAll(measureNumbers);
        fields.add("createtime");
        // Source-tracing and collect-status columns are added only for detail queries.
        if (DataQueryTypeEnum.DETAIL == dataQueryTypeEnum) {
            fields.addAll(Arrays.asList("collectstatus", "sourceformid", "sourcebillid"));
        }
        return String.join(",", fields);
    }

    /**
     * 查询条件：联查的明细ID，组织，期间（基础资料期间）或日期范围（日期期间），及查询参数中的过滤条件
     */
    public QFilter[] getQueryFilter() {
        FilterInfo filter = queryParam.getFilter();
        List<QFilter> filters = new ArrayList<>();
        Object detailIds = valueOf(filter, DETAIL_IDS);
        // detailids is expected as a JSON array text such as "[1,2]"; a blank value adds no id
        // filter.
        if (detailIds != null && StringUtils.isNotBlank(detailIds.toString())) {
            filters.add(new QFilter("id", "in", JSON.parseArray(detailIds.toString(), Long.class)));
        }
        // Organizations may come as one value, a collection of ids, or multi-select rows holding
        // fbasedataid; null and zero ids are dropped, and an empty result adds no organization
        // filter.
        List<Object> orgIds = idsOf(valueOf(filter, ORG));
        if (!orgIds.isEmpty()) {
            filters.add(new QFilter(getNecessaryDimensionOfModel(DimensionNecessityEnum.ORG).getString("number"), "in", orgIds));
        }
        String periodNumber = getNecessaryDimensionOfModel(DimensionNecessityEnum.PERIOD).getString("number");
        // A base-data period takes precedence, and the planning period is used only when bdperiod
        // is absent or zero; both compare against the model's period dimension column.
        Object periodId = idOf(valueOf(filter, BD_PERIOD));
        if (periodId == null) {
            periodId = idOf(valueOf(filter, PA_PERIOD));
        }
        if (periodId != null) {
            filters.add(new QFilter(periodNumber, "=", periodId));
        }
        // Start and end dates are checked separately, so a range open on either side filters on
        // one bound only.
        Date startDate = toDate(valueOf(filter, DATE_RANGE_START));
        if (startDate != null) {
            filters.add(new QFilter(periodNumber, ">=", DateUtil.getDataFormat(startDate, true)));
        }
        Date endDate = toDate(valueOf(filter, DATE_RANGE_END));
        if (endDate != null) {
            filters.add(new QFilter(periodNumber, "<=", DateUtil.getDataFormat(endDate, false)));
        }
        // Filters already carried by the query parameter and the common filters are appended after
        // the built ones; null entries are skipped.
        filter.getQFilters().stream().filter(f -> f != null).forEach(filters::add);
        filter.getCommFilter().values().stream().filter(f -> f != null).forEach(filters::add);
        return filters.toArray(new QFilter[0]);
    }

    private static Object valueOf(FilterInfo filter, String propName) {
        FilterItemInfo item = filter.getFilterItem(propName);
        return item == null ? null : item.getValue();
    }

    // 基础资料取其主键，数值为Long；空值、0、空文本为null
    private static Object idOf(Object value) {
        // Any Number is returned as a Long, so Integer 5 becomes 5L, and 0 becomes null, so an
        // unset base-data value counts as absent. Other values are returned unchanged unless null
        // or blank.
        Object id = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        if (id instanceof Number) {
            return ((Number) id).longValue() == 0L ? null : ((Number) id).longValue();
        }
        return id == null || StringUtils.isBlank(id.toString()) ? null : id;
    }

    private static List<Object> idsOf(Object value) {
        if (value instanceof Collection) {
            // A multi-select row holds its base data under fbasedataid, so that value is
            // unwrapped; other items go through idOf directly.
            return ((Collection<?>) value).stream().map(item -> item instanceof DynamicObject && ((DynamicObject) item).containsProperty("fbasedataid")
                    ? idOf(((DynamicObject) item).get("fbasedataid")) : idOf(item)).filter(id -> id != null).collect(Collectors.toList());
        }
        Object id = idOf(value);
        return id == null ? Collections.emptyList() : Collections.singletonList(id);
    }

    private static Date toDate(Object value) {
        // A Number is taken as epoch milliseconds, so 0 gives 1970-01-01T00:00Z; null stays null,
        // and any other type must already be a Date.
        return value instanceof Number ? new Date(((Number) value).longValue()) : (Date) value;
    }

    private static List<String> split(String text) {
        // Blank text gives an empty, mutable list, so a dimension entry without fields still gets
        // a key in the maps.
        return StringUtils.isBlank(text) ? new ArrayList<>() : Arrays.stream(text.split(",")).map(String::trim).collect(Collectors.toList());
    }
}
