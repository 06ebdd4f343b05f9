/*
 * Builds list show parameters that open the bos_listf7 lookup list, either for a given basedata
 * entity or for the entity that a basedata field of another entity refers to, with single or
 * multiple selection and optional preselected rows.
 */
package kd.macc.faf.util;

import java.util.Arrays;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.list.ListShowParameter;

/**
 * 基础资料工具
 */
public class BaseDataUtil {

    /**
     * 构建基础资料F7列表的打开参数
     * @param entityNumber 基础资料标识
     * @param multiSelect 是否多选
     * @param selectedIds 已选的基础资料ID，以“,”分隔，可为空
     */
    public static ListShowParameter createF7ShowParameter(String entityNumber, boolean multiSelect, String selectedIds) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(entityNumber);
        // Lookup mode opens the list to pick rows and hand them back to the caller.
        parameter.setLookUp(true);
        parameter.setMultiSelect(multiSelect);
        if (StringUtils.isNotBlank(selectedIds)) {
            // Blank pieces are dropped, so "1,,2," preselects only 1 and 2, passed as strings.
            parameter.setSelectedRows(Arrays.stream(selectedIds.split(",")).filter(StringUtils::isNotBlank).toArray());
        }
        return parameter;
    }

    /**
     * 构建实体中基础资料字段的F7列表打开参数：列出该字段引用的基础资料
     * @param entityNumber 实体标识
     * @param propName 基础资料字段标识
     * @param multiSelect 是否多选
     * @param selectedIds 已选的基础资料ID，以“,”分隔，可为空
     */
    public static ListShowParameter createFieldF7ShowParameter(String entityNumber, String propName, boolean multiSelect, String selectedIds) {
        // A field that is not basedata throws ClassCastException, and a missing field gives a null
        // property and a NullPointerException on the next line.
        BasedataProp property = (BasedataProp) EntityMetadataCache.getDataEntityType(entityNumber).getProperty(propName);
        return createF7ShowParameter(property.getBaseEntityId(), multiSelect, selectedIds);
    }
}
