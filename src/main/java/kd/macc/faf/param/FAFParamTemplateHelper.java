/*
 * Loads the parameter template for a data source type by its code. It reads the header code and
 * name, plus each entry row's parameter code, name, object type and must-input flag, through the
 * cached single-object load. A blank code returns null without querying.
 */
package kd.macc.faf.param;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 数据源参数模板帮助类
 * <p>参数模板（pa_srcparamtemplate）以编码对应数据源类型，其分录entryentity列出该类型需设置的参数：
 * 参数编码paramnumber、参数名称paramname、取值的对象类型objecttype（实体对象）、必录mustinput。
 * 多维数据服务（BCM/EPM）以参数system指定模型（体系）。</p>
 */
public class FAFParamTemplateHelper {

    private static final String ENTITY_PARAMTEMPLATE = "pa_srcparamtemplate";
    private static final String FIELD_NUMBER = "number";

    /**
     * 取数据源类型的参数模板
     * @param paramNumber 模板编码，即数据源类型编码
     * @return 参数模板（含分录entryentity），无模板或编码为空时为null
     */
    public static DynamicObject getParamDynamic(String paramNumber) {
        if (StringUtils.isBlank(paramNumber)) {
            return null;
        }
        // The first template whose number equals the code is returned, with only the listed header
        // and entry fields loaded, so callers can read only those properties.
        return BusinessDataServiceHelper.loadSingleFromCache(ENTITY_PARAMTEMPLATE,
                "number,name,entryentity.paramnumber,entryentity.paramname,entryentity.objecttype,entryentity.mustinput",
                new QFilter(FIELD_NUMBER, QCP.equals, paramNumber).toArray());
    }
}
