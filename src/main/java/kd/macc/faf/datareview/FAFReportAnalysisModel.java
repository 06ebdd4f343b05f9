/*
 * Reads an analysis model record and turns its dimension and measure entries into an ordered list
 * of report columns. It also builds the SQL select expressions and per-measure precisions that
 * queries against the model's detail and summary tables need. Both constructors run init, which
 * fills every field once; the getters then return the same internal lists and maps without
 * copying. Columns are stored in a fixed order: three system columns, then one or two columns per
 * dimension, then all measures, so measureNumberIndex marks where the measure block starts.
 * getSelectFields2String joins these columns into a select list, using an aliased path expression
 * wherever one was registered.
 */
package kd.macc.faf.datareview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.enums.DimensionTypeEnum;
import kd.macc.faf.util.AnalysisModelUtil;

import org.apache.commons.lang3.StringUtils;

public class FAFReportAnalysisModel {

    private static final Log logger = LogFactory.getLog(FAFReportAnalysisModel.class);
    /**
     * Entity number of the model's detail data table, derived from the model's tablenumber and
     * checked to exist in metadata during init.
     */
    private String tableNumber;
    /**
     * Entity number of the summary table, derived from the same tablenumber.
     */
    private String summaryTableNumber;
    private List<Measure> measureList;

    /**
     * 指标编码与精度
     */
    private Map<String, Integer> precisionOfMeasure;
    /**
     * Ordered report columns shared by every getter; positions here line up with the row arrays
     * callers build, so the order of additions in init matters.
     */
    private List<Field> columnNumbers = new ArrayList<>(16);

    // 列编码与查询字段表达式的映射
    private Map<String, String> sqlColumnsMap;

    /**
     * Position of the first measure in columnNumbers, equal to the count of system and dimension
     * columns; e.g. 3 system columns plus 2 reference dimensions shown with numbers (4 columns)
     * gives 7.
     */
    private int measureNumberIndex = 0;


    /**
     * Throws a business exception when the model has no tablenumber or its detail entity is not
     * registered in metadata; otherwise appends columns as id, collectstatus, datastatus,
     * dimensions, measures.
     */
    private void init(DynamicObject analysisModel, boolean needNumber) {
        String tableNumber = analysisModel.getString("tablenumber");
        if (StringUtils.isEmpty(tableNumber)) {
            throw new KDBizException(ResManager.loadKDString("请先为该模型创建数据表", "FAFReportAnalysisModel_0", "macc-faf-formplugin", new Object[0]));
        }
        this.tableNumber = AnalysisModelUtil.buildDetailEntityNumber(tableNumber);
        this.summaryTableNumber = AnalysisModelUtil.buildEntityNumber(tableNumber);
        if (!MetadataDao.checkNumber(this.tableNumber)) {
            throw new KDBizException(ResManager.loadKDString("请先为该模型创建数据表", "FAFReportAnalysisModel_0", "macc-faf-formplugin", new Object[0]));
        }
        DynamicObjectCollection dimensionEntry = analysisModel.getDynamicObjectCollection("dimension_entry");
        DynamicObjectCollection measureEntry = analysisModel.getDynamicObjectCollection("measure_entry");
        sqlColumnsMap = new HashMap<>(4);
        // 汇总数据表的字段

        columnNumbers.add(new Field(ResManager.loadKDString("主键", "FAFReportAnalysisModel_1", "macc-faf-formplugin", new Object[0]), "id"));
        columnNumbers.add(new Field(ResManager.loadKDString("汇总状态", "FAFReportAnalysisModel_2", "macc-faf-formplugin", new Object[0]), "collectstatus"));
        columnNumbers.add(new Field(ResManager.loadKDString("数据状态", "FAFReportAnalysisModel_3", "macc-faf-formplugin", new Object[0]), "datastatus"));
        for (DynamicObject row : dimensionEntry) {
            DynamicObject dimension = row.getDynamicObject("dimension");
            DimensionTypeEnum dimensionType = DimensionTypeEnum.getEnum(dimension.getString("dimensiontype"));
            String number = dimension.getString("number");
            String name = dimension.getString("name");
            logger.info("dimension name == > " + name);

            String columnNumber = null;
            // 前置维度
            String necessityDim = row.getString("necessity_dim");
            DimensionNecessityEnum necessity = DimensionNecessityEnum.getEnum(necessityDim);

            // Base data, period and assistant data dimensions are shown through a path on the
            // referenced record; a necessity of ORG, PERIOD or ACCOUNT renames the column to a
            // fixed report_ alias, otherwise the dimension number is used.
            if (dimensionType == DimensionTypeEnum.DATABASE
                    || dimensionType == DimensionTypeEnum.PERIOD
                    || dimensionType == DimensionTypeEnum.ASSISTANTDATA) {
                // 标识的前置维度
                if (necessity == DimensionNecessityEnum.ORG) {
                    columnNumber = "report_org";
                } else if (necessity == DimensionNecessityEnum.PERIOD) {
                    columnNumber = "report_period";
                } else if (necessity == DimensionNecessityEnum.ACCOUNT) {
                    columnNumber = "report_account";
                }
                if (columnNumber == null) {
                    columnNumber = number;
                }

                // 名称显示逻辑
                boolean hasName = checkDataEntityProperties(dimensionType, dimension, propertyName -> "name".equals(propertyName));

                // 如果包含名称属性字段 就查询这个字段
                String nameProperity = "name";
                if (!hasName) {
                    nameProperity = "id";
                }
                // Example: dimension number org with necessity ORG yields org.name as
                // report_org_name; if the source entity has no aliased name property it becomes
                // org.id as report_org_name.
                String nameSuffix = number + "." + nameProperity;
                String columnNumberName = columnNumber + "_name";
                sqlColumnsMap.put(columnNumberName, nameSuffix + " as " + columnNumberName);
                // The column number equals the alias, so a lookup in sqlColumnsMap by column
                // number finds this expression.
                columnNumbers.add(new Dimension(name, columnNumberName, dimensionType, row));

                // 是否显示编号
                if (needNumber) {
                    // 编码字段显示逻辑
                    boolean hasNumber = checkDataEntityProperties(dimensionType, dimension, propertyName -> "number".equals(propertyName));
                    // 默认的编码字段
                    String numberProperity = "number";
                    if (!hasNumber) {
                        numberProperity = "id";
                    }

                    String numberSuffix = number + "." + numberProperity;
                    String columnNumberNumber = columnNumber + "_number";
                    sqlColumnsMap.put(columnNumberNumber, numberSuffix + " as " + columnNumberNumber);
                    // The header of the number column is the dimension name with the localized
                    // suffix appended.
                    columnNumbers.add(new Dimension(name + new LocaleString(ResManager.loadKDString("编号", "FAFReportAnalysisModel_4", "macc-faf-formplugin", new Object[0])).toString(), columnNumberNumber, dimensionType, row));
                }
            } else if (dimensionType == DimensionTypeEnum.DATE && necessity != null) {
                columnNumber = "report_daterange";
                sqlColumnsMap.put(columnNumber, number + " as " + columnNumber);
                columnNumbers.add(new Dimension(name, columnNumber, dimensionType, row));
            } else {
                columnNumber = number;
                columnNumbers.add(new Dimension(name, columnNumber, dimensionType, row));
            }
        }

        // 指标
        measureList = new ArrayList<>(measureEntry.size());
        // Each measure gets a consecutive index starting here, matching the position it takes in
        // columnNumbers once appended.
        measureNumberIndex = columnNumbers.size();
        int measureIndex = measureNumberIndex;
        precisionOfMeasure = new HashMap<>(measureEntry.size());
        for (DynamicObject row : measureEntry) {
            DynamicObject measureDy = row.getDynamicObject("measure");
            String number = measureDy.getString("number");
            String name = measureDy.getString("name");
            String measuretype = measureDy.getString("measuretype");
            Measure measure = new Measure(name, number, measureIndex++, measuretype);

            // 获取指标设置的精度
            int precision = 2;
            if (measureDy.getDataEntityType().getProperties().get("precision") != null) {
                // Measure type 2 takes its precision from the referenced measure record loaded
                // from the pa_measure cache instead of from itself.
                if (!measuretype.equals("2")) {
                    precision = measureDy.getInt("precision");
                } else {

                    DynamicObject normalMeasureDy = measureDy.getDynamicObject("measure");
                    normalMeasureDy = BusinessDataServiceHelper.loadSingleFromCache(normalMeasureDy.getPkValue(), "pa_measure");
                    precision = normalMeasureDy.getInt("precision");
                }
            }
            measure.setPrecision(precision);
            precisionOfMeasure.put(number, precision);
            measureList.add(measure);
        }
        // Appending measures last keeps them at indices measureNumberIndex onward, which the
        // detail list relies on when formatting.
        columnNumbers.addAll(measureList);
    }

    /**
     * 校验是否包含对应的属性 name和number
     */
    private boolean checkDataEntityProperties(DimensionTypeEnum dimensionType, DynamicObject dimension, Function<String, Boolean> function) {
        // Only base data and period dimensions are checked; every other type is treated as having
        // the property.
        if (DimensionTypeEnum.DATABASE != dimensionType && DimensionTypeEnum.PERIOD != dimensionType) {
            return true;
        }
        // Loads the metadata of the dimension's source entity by its number.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(dimension.getDynamicObject("dimensionsource").getString("number"));
        DataEntityPropertyCollection properties = dataEntityType.getProperties();

        Optional<IDataEntityProperty> any = properties.stream().filter(p -> function.apply(p.getName())).findAny();
        if (!any.isPresent()) {
            return false;
        }
        IDataEntityProperty iDataEntityProperty = any.get();
        // A matching property counts only when its alias is non-empty.
        return !StringUtils.isEmpty(iDataEntityProperty.getAlias());
    }

    /**
     * 初始化
     *
     * @param modelId 分析模型id
     */
    private void init(Long modelId, boolean needNumber) {
        // Loads the model from the business data cache as entity pa_analysismodel, then builds the
        // columns from it.
        DynamicObject analysisModel = BusinessDataServiceHelper.loadSingleFromCache(modelId, "pa_analysismodel");
        init(analysisModel, needNumber);
    }

    public FAFReportAnalysisModel(Long modelId, boolean needNumber) {
        init(modelId, needNumber);
    }

    public FAFReportAnalysisModel(DynamicObject analysisModel, boolean needNumber) {
        init(analysisModel, needNumber);
    }

    public String getTableNumber() {
        return tableNumber;
    }

    public String getSummaryTableNumber() {
        return summaryTableNumber;
    }

    /**
     * Each column contributes its registered expression if any, else its plain number, e.g.
     * id,collectstatus,datastatus,org.name as report_org_name; the leading comma is dropped and
     * null is returned only for an empty column list.
     */
    public String getSelectFields2String() {
        StringBuilder sbd = new StringBuilder();
        for (Field column : columnNumbers) {
            sbd.append(',');
            String columnSql;
            if ((sqlColumnsMap != null) && ((columnSql = sqlColumnsMap.get(column.getNumber())) != null)) {
                sbd.append(columnSql);
            } else {
                sbd.append(column.getNumber());
            }
        }
        return sbd.length() > 0 ? sbd.substring(1) : null;
    }

    /**
     * Returns column numbers (the aliases for name and number columns, not their path expressions)
     * followed by any extra names passed in.
     */
    public String[] getSelectFields(String ...exNum) {
        List<String> list = getSelectFields2List().stream().map(Field::getNumber).collect(Collectors.toList());
        if (exNum != null && exNum.length > 0) {
            list.addAll(Arrays.asList(exNum));
        }
        return list.toArray(new String[0]);
    }

    public List<Field> getSelectFields2List() {
        // Returns the internal list itself, so changes made by callers affect this model.
        return columnNumbers;
    }

    /**
     * Renames each measure with a _clq suffix, e.g. amount as amount_clq,qty as qty_clq; gives an
     * empty string when there are no measures.
     */
    public String getSelectMeasureFieldString() {
        return this.measureList.stream().map(p -> {
            return new StringBuilder().append(p.getNumber()).append(" as ").append(p.getNumber()).append("_clq").toString();
        }).collect(Collectors.joining(","));
    }

    /**
     * Returns only the suffixed aliases in measure order, e.g. amount_clq, qty_clq.
     */
    public String[] getSelectMeasureField() {
        return this.measureList.stream().map(p -> {
            return new StringBuilder().append(p.getNumber()).append("_clq").toString();
        }).toArray(i -> new String[i]);
    }

    public List<Measure> getMeasureList() {
        return measureList;
    }

    public Map<String, Integer> getPrecisionOfMeasure() {
        return precisionOfMeasure;
    }

    public List<Field> getColumnNumbers() {
        return columnNumbers;
    }

    public int getMeasureNumberIndex() {
        return measureNumberIndex;
    }

    /**
     * 字段
     */
    public static class Field {

        String name;
        String number;
        /**
         * Set only by the Measure constructors; plain fields and dimensions keep 0.
         */
        int index;

        public Field(String name, String number) {
            this.name = name;
            this.number = number;
        }

        public String getName() {
            return this.name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getNumber() {
            return this.number;
        }

        public void setNumber(String number) {
            this.number = number;
        }
    }

    /**
     * 指标列表
     */
    public static class Measure extends Field {

        /**
         * Decimal places used when formatting this measure; init sets it through setPrecision.
         */
        private int precision;
        /**
         * Type code; type 2 takes its precision from a referenced measure and is shown as a dash
         * by the detail list.
         */
        String measuretype;

        public Measure(String name, String number, int index, String measuretype) {
            super(name, number);
            this.measuretype = measuretype;
            this.index = index;
        }

        public Measure(String name, String number, int index, String measuretype, int precision) {
            super(name, number);
            this.measuretype = measuretype;
            this.precision = precision;
            this.index = index;
        }

        public String getMeasuretype() {
            return this.measuretype;
        }

        public void setMeasuretype(String measuretype) {
            this.measuretype = measuretype;
        }

        public void setPrecision(int precision) {
            this.precision = precision;
        }

        public int getPrecision() {
            return this.precision;
        }
    }

    /**
     * 维度
     */
    public static class Dimension extends Field {

        DimensionTypeEnum dimensionTypeEnum;
        /**
         * Enum options of a DENUMS dimension; stays an empty immutable list for every other type.
         */
        List<Field> entry = Collections.emptyList();

        public Dimension(String name, String number, DimensionTypeEnum dimensionTypeEnum, DynamicObject dynamicObject) {
            super(name, number);
            this.dimensionTypeEnum = dimensionTypeEnum;


            // Expects the dimension entry row: reads its dimension record and maps each enum entry
            // to a Field with title as name and value as number.
            if (this.dimensionTypeEnum == DimensionTypeEnum.DENUMS) {
                DynamicObjectCollection entryentityenums = (dynamicObject.getDynamicObject("dimension")
                        .getDynamicObjectCollection("entryentityenums"));
                this.entry = entryentityenums.stream().map(p -> new Field(p.getString("title"), p.getString("value"))).collect(Collectors.toList());

            }
        }
    }
}
