/*
 * Converts a FilterCondition into a JSON script and the list of field names it reads, for
 * ScriptEngine to evaluate. Each filter row becomes one term: its field is resolved through the
 * entity, following base-data references on dotted names, to decide how comparison values are
 * typed; its compare type is mapped to an operator string and its logic to and/or. The parameter
 * list tells callers which field values to put into the map passed to runScript.
 */
package kd.macc.faf.util;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.KDBizException;
import kd.macc.faf.model.impl.IDataMapEntry;

/**
 * 把过滤条件（如数据检查规则的校验条件）构建为脚本，由 {@link ScriptEngine} 按字段值计算条件是否成立
 * <p>脚本为条件行的JSON数组，每行：l 左括号、f 字段、o 比较符、v 比较值、g 与下一行的逻辑（and/or）、r 右括号。
 * 数值、日期字段的比较值转为数值（日期为毫秒数）。</p>
 */
public class ScriptBuilder {
    /**
     * Tried in this order because parsing reads only a leading match: the date-only pattern first
     * would accept a date-time text and drop its time part.
     */
    private static final String[] DATE_FORMATS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};

    private final MainEntityType entityType;
    private final FilterCondition filterCondition;

    /**
     * @param entityType 条件字段所在的实体
     * @param filterCondition 过滤条件
     */
    public ScriptBuilder(MainEntityType entityType, FilterCondition filterCondition) {
        this.entityType = entityType;
        this.filterCondition = filterCondition;
    }

    /**
     * 构建脚本
     * @return 脚本的参数（条件行的字段，按行顺序）及脚本
     * @throws KDBizException 字段不在实体中、比较方式不支持
     */
    public IDataMapEntry<List<String>, String> buildScript() {
        List<String> parameters = new ArrayList<>();
        JSONArray script = new JSONArray();
        for (SimpleFilterRow row : filterCondition.getFilterRow()) {
            // Resolving the property throws for an unknown field before the term is written, so
            // one bad row fails the whole build.
            DynamicProperty property = property(row.getFieldName());
            // The type comes from the last property of a dotted path, e.g. org.number takes the
            // type of number on the referenced entity.
            boolean numeric = "decimal".equals(property.getType()) || "integer".equals(property.getType()) || "long".equals(property.getType());
            boolean date = "date".equals(property.getType()) || "datetime".equals(property.getType());
            JSONArray values = new JSONArray();
            for (FilterValue value : row.getValue()) {
                Object v = value.getValue();
                // null and "" become JSON null; numeric fields parse to BigDecimal, which throws
                // NumberFormatException on non-numeric text; date fields go through toMillis;
                // other values pass unchanged.
                values.add(v == null || "".equals(v) ? null : numeric ? new BigDecimal(v.toString()) : date ? toMillis(v) : v);
            }
            JSONObject term = new JSONObject();
            term.put("l", row.getLeftBracket());
            term.put("f", row.getFieldName());
            term.put("o", operator(row.getCompareType()));
            term.put("v", values);
            // Logic "1" or "or" in any case gives or; anything else, including null, gives and.
            // The last row's g is written but ScriptEngine does not use it.
            term.put("g", "1".equals(row.getLogic()) || "or".equalsIgnoreCase(row.getLogic()) ? "or" : "and");
            term.put("r", row.getRightBracket());
            script.add(term);
            // A field used in several rows is added once per row, so the list may hold duplicates.
            parameters.add(row.getFieldName());
        }
        return new IDataMapEntry<>(parameters, script.toJSONString());
    }

    // 字段可为基础资料的属性（如 org.number）
    private DynamicProperty property(String fieldName) {
        DynamicObjectType type = entityType;
        DynamicProperty property = null;
        // Each dotted part is looked up on the current type; e.g. org.number finds org on the
        // entity, then number on org's referenced entity.
        for (String part : fieldName.split("\\.")) {
            property = type == null ? null : type.getProperty(part);
            if (property == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("条件中的字段%s不存在。", "ScriptBuilder_0",
                        "macc-faf-formplugin", new Object[0]), fieldName));
            }
            // Only basedata properties lead on to a further type; after any other property type is
            // null, so a further part fails with the same not-found error.
            type = "basedata".equals(property.getType()) ? EntityMetadataCache.getDataEntityType(property.getRefEntity()) : null;
        }
        return property;
    }

    private static String operator(String compareType) {
        // Only the compare types listed below are supported; an id that getById does not know, or
        // any other type, falls through to the exception.
        CompareTypeEnum type = CompareTypeEnum.getById(compareType);
        if (type != null) {
            switch (type) {
                case EQUAL:
                case CHECKBOXEQUAL:
                    return "=";
                case NOTEQUAL:
                    return "!=";
                case GREATER:
                    return ">";
                case LESS:
                    return "<";
                case IN:
                case CHECKBOXIN:
                    return "in";
                case NOTIN:
                    return "not in";
                case LIKE:
                    return "like";
                case ISNULL:
                    return "is null";
                case ISNOTNULL:
                    return "is not null";
                default:
                    break;
            }
        }
        throw new KDBizException(String.format(ResManager.loadKDString("不支持的比较方式：%s。", "ScriptBuilder_1",
                "macc-faf-formplugin", new Object[0]), compareType));
    }

    /**
     * Numbers pass through as milliseconds; text matching neither format is returned unchanged, so
     * the script keeps the raw value.
     */
    private static Object toMillis(Object value) {
        if (value instanceof Number) {
            return value;
        }
        for (String format : DATE_FORMATS) {
            try {
                return new SimpleDateFormat(format).parse(value.toString()).getTime();
            } catch (ParseException ignored) {
                // 换下一种格式
            }
        }
        return value;
    }
}
