/*
 * Static queries behind data checks. They find the models whose period comes from a given entity,
 * load the enabled rules assigned to an org, test whether selected rules can be run by hand, and
 * count the model-table rows that hit a rule row's condition. Pass marks are stored on each data
 * row as comma-separated condition IDs in _markpass_tag. isMarkedPass and addMarkPass read and
 * extend that list, and countNotPassRows leaves out rows already marked for the condition being
 * counted.
 */
package kd.macc.faf.bservice.check;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.util.AnalysisModelUtil;

/**
 * 数据检查业务帮助类
 */
public class DataCheckBusinessHelper {

    private static final String ENTITY_MODEL = "pa_analysismodel";
    private static final String FIELD_SYSTEM = "analysis_system";
    private static final String ENTRY_DIMENSION = "dimension_entry";
    private static final String FIELD_NECESSITY_DIM = "necessity_dim";
    /**
     * necessity_dim value that marks the period dimension entry; queryModelSet matches on it.
     */
    private static final String NECESSITY_PERIOD = "1";
    private static final String ENTITY_CHECK_RULE = "faf_datacheckrule";
    private static final String FIELD_CONDITION_TAG = "checkcondition_tag";
    private static final String FIELD_MARKPASS = "_markpass";
    private static final String FIELD_MARKPASS_TAG = "_markpass_tag";

    /**
     * 查询分析体系下期间维度来源于指定期间实体的分析模型
     * @param systemId 分析体系ID
     * @param periodEntity 期间维度来源实体，如 bd_period
     * @return 分析模型ID集合
     */
    public static Set<Long> queryModelSet(long systemId, String periodEntity) {
        Set<Long> modelIds = new HashSet<>();
        Map<Object, DynamicObject> models = BusinessDataServiceHelper.loadFromCache(ENTITY_MODEL,
                new QFilter[]{new QFilter(FIELD_SYSTEM, QCP.equals, systemId)});
        for (Map.Entry<Object, DynamicObject> entry : models.entrySet()) {
            // The inner loop stops at the first period entry whether or not it matches, so a model
            // is judged only by that entry.
            for (DynamicObject dimEntry : entry.getValue().getDynamicObjectCollection(ENTRY_DIMENSION)) {
                if (NECESSITY_PERIOD.equals(dimEntry.getString(FIELD_NECESSITY_DIM))) {
                    // The entry's dimension must be present; a dimension with no source simply
                    // doesn't match.
                    DynamicObject dimensionSource = dimEntry.getDynamicObject("dimension").getDynamicObject("dimensionsource");
                    if (dimensionSource != null && periodEntity.equals(dimensionSource.getString("number"))) {
                        // The map keys are the models' primary keys and are cast to Long here.
                        modelIds.add((Long) entry.getKey());
                    }
                    break;
                }
            }
        }
        return modelIds;
    }

    /**
     * 查询分析模型下组织可用的、按指定方式执行的数据检查规则（规则为按组织分配的基础资料）
     * @param analysisModelId 分析模型ID
     * @param orgId 组织ID
     * @param runMode 执行方式编码，见 DataCheckRunModeEnum
     * @return 数据检查规则（含规则分录 entryentity）
     */
    public static DynamicObject[] queryCheckRuleDynamicObjectList(Long analysisModelId, Long orgId, String runMode) {
        // The rule must belong to the model, use the given run mode and be enabled, and the base
        // data filter limits it to rules assigned to the org.
        QFilter[] filters = {new QFilter("model", QCP.equals, analysisModelId), new QFilter("runmode", QCP.equals, runMode),
                new QFilter("enable", QCP.equals, Boolean.TRUE), BaseDataServiceHelper.getBaseDataFilter(ENTITY_CHECK_RULE, orgId)};
        return BusinessDataServiceHelper.loadFromCache(ENTITY_CHECK_RULE, filters).values().toArray(new DynamicObject[0]);
    }

    /**
     * 所选规则中是否有不能手工执行的规则（不存在、不可用或数据补录后自动执行）
     * @param ruleIds 数据检查规则ID
     */
    public static boolean exsitNotExecuteRuleList(List<Object> ruleIds) {
        QFilter filter = new QFilter("id", QCP.in, ruleIds).and("enable", QCP.equals, Boolean.TRUE)
                .and("runmode", "!=", DataCheckRunModeEnum.AUTO_BY_REPLENISH_DATA.getCode());
        // Any ID that is missing, disabled or auto-run drops out of the query, so finding fewer
        // keys than were requested means true. For example, 3 IDs with 2 found gives true.
        // Duplicate IDs raise the requested count and also give true.
        return QueryServiceHelper.queryPrimaryKeys(ENTITY_CHECK_RULE, filter.toArray(), null, -1).size() < ruleIds.size();
    }

    /**
     * 统计模型数据表中组织、期间下满足校验条件（即未通过）的数据行数，不含已对该条件标记通过的行
     * @param model 分析模型（含维度分录）
     * @param ruleRow 规则分录行（校验条件）
     * @param orgId 组织ID
     * @param periodId 期间ID
     */
    public static int countNotPassRows(DynamicObject model, DynamicObject ruleRow, Object orgId, Object periodId) {
        String entityNumber = AnalysisModelUtil.buildEntityNumber(model.getString("tablenumber"));
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        List<QFilter> filters = new ArrayList<>(3);
        // Only the org and period dimensions add filters; every other dimension is left
        // unrestricted.
        for (DynamicObject dimEntry : model.getDynamicObjectCollection(ENTRY_DIMENSION)) {
            DimensionNecessityEnum necessity = DimensionNecessityEnum.getEnum(dimEntry.getString(FIELD_NECESSITY_DIM));
            String dimNumber = dimEntry.getDynamicObject("dimension").getString("number");
            if (necessity == DimensionNecessityEnum.ORG) {
                filters.add(new QFilter(dimNumber, QCP.equals, orgId));
            } else if (necessity == DimensionNecessityEnum.PERIOD) {
                filters.add(new QFilter(dimNumber, QCP.equals, periodId));
            }
        }
        // The condition is stored as FilterCondition JSON in checkcondition_tag; when it builds no
        // filter, the count covers every row for the org and period.
        FilterCondition condition = SerializationUtils.fromJsonString(ruleRow.getString(FIELD_CONDITION_TAG), FilterCondition.class);
        FilterBuilder builder = new FilterBuilder(entityType, condition, true);
        builder.buildFilter(false);
        if (builder.getQFilter() != null) {
            filters.add(builder.getQFilter());
        }
        QFilter[] filterArray = filters.toArray(new QFilter[0]);
        // A table without the _markpass field cannot hold pass marks, so the ORM counts the rows
        // directly.
        if (entityType.getProperty(FIELD_MARKPASS) == null) {
            return ORM.create().count("DataCheckBusinessHelper.countNotPassRows", entityNumber, filterArray);
        }
        int count = 0;
        // Otherwise each matching row is loaded and checked in memory, so this path costs more on
        // large tables.
        for (DynamicObject row : QueryServiceHelper.query(entityNumber, "id," + FIELD_MARKPASS_TAG, filterArray)) {
            if (!isMarkedPass(row.getString(FIELD_MARKPASS_TAG), ruleRow.getLong("id"))) {
                count++;
            }
        }
        return count;
    }

    /**
     * 数据行是否已对校验条件标记通过
     * @param markPassTag 数据行的标记通过字段（_markpass_tag）：已标记通过的校验条件ID，逗号分隔
     * @param conditionId 校验条件（规则分录行）ID
     */
    public static boolean isMarkedPass(String markPassTag, Long conditionId) {
        // Matches whole tokens only. With tag "12,345", condition 34 gives false, because the
        // split yields "12" and "345".
        return StringUtils.isNotBlank(markPassTag) && conditionId != null
                && Arrays.asList(markPassTag.split(",")).contains(conditionId.toString());
    }

    /**
     * 在标记通过字段中加上校验条件，已有时不变
     * @param markPassTag 数据行的标记通过字段（_markpass_tag）
     * @param conditionId 校验条件（规则分录行）ID
     * @return 新的标记通过字段值
     */
    public static String addMarkPass(String markPassTag, Long conditionId) {
        if (StringUtils.isBlank(markPassTag)) {
            // A blank tag becomes just the ID.
            return conditionId.toString();
        }
        // For example, "12" plus 345 gives "12,345", and adding 12 again leaves it unchanged, so
        // no ID appears twice.
        return isMarkedPass(markPassTag, conditionId) ? markPassTag : markPassTag + "," + conditionId;
    }
}
