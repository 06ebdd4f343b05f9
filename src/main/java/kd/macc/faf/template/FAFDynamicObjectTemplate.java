/*
 * Entry point of a fluent builder for a batch of entity data: create names the entity, propsCommon
 * collects the properties shared by every row, and template hands them to FAFTemplate.Builder,
 * which takes the per-row values.
 */
package kd.macc.faf.template;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 数据模板：某实体的一批数据，先定公共属性，再按字段逐行给值
 */
public class FAFDynamicObjectTemplate {

    private final String entityNumber;
    /**
     * Insertion-ordered, so common properties are applied in the order put was called; putting a
     * key again keeps only the last value.
     */
    private final Map<String, Object> commonProps = new LinkedHashMap<>();

    private FAFDynamicObjectTemplate(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /**
     * 创建实体的数据模板
     * @param entityNumber 实体标识
     */
    public static FAFDynamicObjectTemplate create(String entityNumber) {
        return new FAFDynamicObjectTemplate(entityNumber);
    }

    /**
     * 设置每行数据都有的公共属性
     */
    public CommonProps propsCommon() {
        return new CommonProps();
    }

    /**
     * 公共属性
     */
    public class CommonProps {
        /**
         * 设置公共属性；以“_id”结尾的基础资料属性按ID取值
         */
        public CommonProps put(String key, Object value) {
            commonProps.put(key, value);
            return this;
        }

        /**
         * 公共属性设置完毕，开始逐行给值
         */
        public FAFTemplate.Builder template() {
            // The builder receives this map itself, so later put calls on the same template still
            // affect rows added afterwards.
            return new FAFTemplate.Builder(entityNumber, commonProps);
        }
    }
}
