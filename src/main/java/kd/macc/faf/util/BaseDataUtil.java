package kd.macc.faf.util;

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
     * @param listFormId F7列表表单，空时为bos_listf7
     */
    public static ListShowParameter createF7ShowParameter(String entityNumber, boolean multiSelect, String listFormId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(StringUtils.isEmpty(listFormId) ? "bos_listf7" : listFormId);
        parameter.setBillFormId(entityNumber);
        parameter.setLookUp(true);
        parameter.setMultiSelect(multiSelect);
        return parameter;
    }
}
