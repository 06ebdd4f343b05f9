/*
 * Recalculates calculated measures in an analysis model's summary table for a scope of
 * organizations and one period, doing all of the work in the current process. exec takes from the
 * model's measure entry the measures whose type equals the calculation code and whose formula is
 * not blank. It loads the summary rows matched by scope() and evaluates each formula on every row
 * in entry order. Each result is written into the row field named by the measure number, and all
 * rows are then saved in one call. scope() reads DataRecalculateParam together with the model's
 * dimension entry, so the param must be filled before exec runs.
 */
package kd.macc.faf.datasync.exec;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.faf.datasync.exec.data.DataRecalculateParam;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.enums.MeasureTypeEnum;
import kd.macc.faf.fas.FAFFormulaCalculationDataHelper;
import kd.macc.faf.util.AnalysisModelUtil;

/**
 * 计算型度量重算：范围内（组织、期间）的模型汇总数据，按计算型度量（measuretype 为 2）的计算公式（formula，
 * 以“[度量编码]”引用同一行的度量，如 [m01]/[m02]）重算其值，按模型度量分录的顺序计算
 * <p>公式为空的计算型度量不处理；引用的度量不在模型中、为空或除数为0时，结果为空。</p>
 */
public class AlgoXRecalculateExecutor {
    private static final Log logger = LogFactory.getLog(AlgoXRecalculateExecutor.class);

    private static final String FIELD_FORMULA = "formula";

    private final DynamicObject analysisModel;
    private final DataRecalculateParam param;

    /**
     * @param analysisModel 分析模型（含维度、度量分录）
     * @param param 重算范围
     */
    public AlgoXRecalculateExecutor(DynamicObject analysisModel, DataRecalculateParam param) {
        this.analysisModel = analysisModel;
        this.param = param;
    }

    /**
     * 执行重算：在当前进程中直接完成
     * @return 需另行提交的作业；重算已在当前进程中完成，为null
     */
    public JobSession exec() {
        // The summary entity number is derived from the model's table number.
        String summaryEntity = AnalysisModelUtil.buildEntityNumber(analysisModel.getString("tablenumber"));
        List<DynamicObject> measures = analysisModel.getDynamicObjectCollection("measure_entry").stream()
                .map(row -> row.getDynamicObject("measure"))
                .filter(m -> MeasureTypeEnum.CALCULATION.getCode().equals(m.getString("measuretype"))
                        && StringUtils.isNotBlank(m.getString(FIELD_FORMULA)))
                .collect(Collectors.toList());
        // Nothing is loaded when no calculated measure has a formula, or when metadata has no
        // entity with that number.
        if (measures.isEmpty() || !MetadataDao.checkNumber(summaryEntity)) {
            return null;
        }
        // Rows come from the cache loader, and copying its values into a list lets them be handed
        // to save as an array. When scope() yields no filters, every row of the entity is loaded.
        List<DynamicObject> rows = new ArrayList<>(BusinessDataServiceHelper.loadFromCache(summaryEntity, scope()).values());
        for (DynamicObject row : rows) {
            for (DynamicObject measure : measures) {
                // Measures run in entry order against the same row. A formula that references a
                // calculated measure listed earlier sees the value just written, while one listed
                // later sees the value it held before this pass. A referenced number that is not a
                // property of the row resolves to null instead of throwing.
                BigDecimal value = FAFFormulaCalculationDataHelper.evaluate(measure.getString(FIELD_FORMULA),
                        number -> row.getDataEntityType().getProperty(number) == null ? null : row.getBigDecimal(number));
                // The result, including null, overwrites the field named by the measure number.
                row.set(measure.getString("number"), value);
            }
        }
        // Saving happens only after every formula on every row has run, so an exception during
        // evaluation leaves nothing saved.
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        logger.info(String.format("AlgoXRecalculateExecutor model %s: %d rows", analysisModel.getPkValue(), rows.size()));
        // No job is submitted, so both exits return null.
        return null;
    }

    // 重算范围：组织，以及期间
    private QFilter[] scope() {
        List<QFilter> filters = new ArrayList<>(2);
        for (DynamicObject row : analysisModel.getDynamicObjectCollection("dimension_entry")) {
            String necessity = row.getString("necessity_dim");
            String field = row.getDynamicObject("dimension").getString("number");
            // Adds one filter per org or period dimension row. Org dimensions get an "in" filter
            // on the org id set when that set is non-empty, and period dimensions get an equality
            // filter when a period id is set; all other dimensions add nothing. For example, org
            // ids {1, 2} and period 5 on a model with one org and one period dimension give two
            // filters.
            if (DimensionNecessityEnum.ORG.getCode().equals(necessity) && !param.getOrgIdSet().isEmpty()) {
                filters.add(new QFilter(field, "in", param.getOrgIdSet()));
            } else if (DimensionNecessityEnum.PERIOD.getCode().equals(necessity) && param.getPeriodId() != null) {
                filters.add(new QFilter(field, "=", param.getPeriodId()));
            }
        }
        return filters.toArray(new QFilter[0]);
    }
}
