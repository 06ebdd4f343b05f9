package kd.macc.faf.util;

import java.util.Arrays;

import kd.bos.dataentity.utils.StringUtils;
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
        parameter.setLookUp(true);
        parameter.setMultiSelect(multiSelect);
        if (StringUtils.isNotBlank(selectedIds)) {
            parameter.setSelectedRows(Arrays.stream(selectedIds.split(",")).filter(StringUtils::isNotBlank).toArray());
        }
        return parameter;
    }
}
