/*
 * Handles a hyperlink click in a Qing custom table by turning the clicked values into a filtered
 * model query. initParams declares four string parameters: system number, model number, dimension
 * number(s) and dimension value(s). jump loads the model matching both numbers and maps dimension
 * numbers to ids through the model's dimension entries. It then loads those dimensions and builds
 * a QFilter that starts from collectstatus = 1 and adds one equality per dimension, converting the
 * text value by the dimension's primary-key type. It opens FAFModelQueryRptPlugin with the result,
 * and any exception is logged and shown as an error notification.
 */
package kd.macc.faf.qing;

import com.alibaba.fastjson.JSONArray;
import com.kingdee.bos.qing.api.customtable.interfaces.CustomHyperLinkAccessor;
import com.kingdee.bos.qing.api.customtable.model.CustomHyperParam;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.fas.FAFIndexBusinessHelper;

/**
 * 可视化取数， 分析模型查询
 *
 */
public class QingRptfafModelQueryLink implements CustomHyperLinkAccessor {

    private static final Log logger = LogFactory.getLog(QingRptfafModelQueryLink.class);
    /**
     * Names used both to declare the link parameters and to read their values in jump.
     */
    private static final String P_SYSTEM = "p1_system";
    private static final String P_MODEL = "p2_model";
    private static final String P_PARAMKEY = "p3_number";
    private static final String P_PARAMVALUE = "p4_value";

    @Override
    public Map<String, CustomHyperParam> initParams() {
        // LinkedHashMap keeps the parameters in declaration order.
        Map<String, CustomHyperParam> map = new LinkedHashMap<>();
        map.put(P_SYSTEM, builParam(P_SYSTEM, ResManager.loadKDString("分析体系.编号", "QingRptfafModelQueryLink_0", "macc-faf-formplugin", new Object[0])));
        map.put(P_MODEL, builParam(P_MODEL, ResManager.loadKDString("分析模型.编号", "QingRptfafModelQueryLink_1", "macc-faf-formplugin", new Object[0])));
        map.put(P_PARAMKEY, builParam(P_PARAMKEY, ResManager.loadKDString("过滤条件.维度编号", "QingRptfafModelQueryLink_2", "macc-faf-formplugin", new Object[0])));
        map.put(P_PARAMVALUE, builParam(P_PARAMVALUE, ResManager.loadKDString("过滤条件.维度值", "QingRptfafModelQueryLink_3", "macc-faf-formplugin", new Object[0])));
        return map;
    }

    @Override
    public void jump(Map<String, CustomHyperParam> params, Map<String, Object> context) {
        // The context supplies the current view, used both for notifications and for opening the
        // report.
        IFormView view = (IFormView) context.get("view");
        try {
            Object systemnumber = params.get(P_SYSTEM).getValue();
            Object modelnumber = params.get(P_MODEL).getValue();
            //查询模型
            QFilter filter = new QFilter("analysis_system.number", QCP.equals, systemnumber).and("number", QCP.equals, modelnumber);
            DynamicObject dyModel = BusinessDataServiceHelper.loadSingle("pa_analysismodel", filter.toArray());
            // No matching model only shows a tip, and nothing is opened.
            if (dyModel == null) {
                view.showTipNotification(String.format(ResManager.loadKDString("分析模型(%1$s)不存在。", "QingRptfafModelQueryLink_4", "macc-faf-formplugin", new Object[0]), modelnumber));
                return;
            }

            Map<Object, String> filterParams = parseKeyVal(dyModel, params);
            logger.info("[faf] qingrpt query params" + filterParams);
            // The keys of filterParams are dimension ids, not numbers, so the dimensions are
            // loaded by id.
            Map<Object, DynamicObject> dimensions = getDimensions(filterParams.keySet());
            // Every dimension condition is ANDed onto this base condition, using the dimension
            // number as the field name.
            QFilter qFilter = new QFilter("collectstatus", QCP.equals, 1);
            Set<Map.Entry<Object, String>> entries = filterParams.entrySet();
            for (Map.Entry<Object, String> entry : entries) {
                DynamicObject dimension = dimensions.get(entry.getKey());
                // The primary-key type decides how the text value is converted; a type other than
                // Date, Long or String adds no condition for that dimension.
                Class<?> primaryKeyType = FAFIndexBusinessHelper.getDimensionPrimaryKeyType(dimension);
                if (primaryKeyType == Date.class) {
                    // Parses the English text form produced by Date.toString, with weekday, month
                    // name, time, zone offset and year; other text throws a ParseException, which
                    // is caught below.
                    Date date = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH)
                            .parse(entry.getValue());
                    qFilter.and(dimension.getString("number"), QCP.equals, date);
                } else if (primaryKeyType == Long.class) {
                    String value = entry.getValue();
                    // The text "null", which String.valueOf gives for a null value, becomes 0L;
                    // other non-numeric text throws NumberFormatException, which is caught below.
                    if (!StringUtils.equals("null", value)) {
                        qFilter.and(dimension.getString("number"), QCP.equals, Long.valueOf(value));
                    } else {
                        qFilter.and(dimension.getString("number"), QCP.equals, 0L);
                    }

                } else if (primaryKeyType == String.class) {
                    qFilter.and(dimension.getString("number"), QCP.equals, entry.getValue());
                }
            }
            // openBy serializes this filter into the report's custom parameters.
            FAFModelQueryRptPlugin.openBy(view, dyModel.getPkValue(), qFilter);
        } catch (Exception ex) {
            // Catches every failure above, including the business exceptions from parseKeyVal and
            // conversion errors, and shows its message.
            logger.error("faf link query data erro", ex);
            view.showErrorNotification(String.format(ResManager.loadKDString("入参解析发生错误,请检查报表配置信息: %s。", "QingRptfafModelQueryLink_5", "macc-faf-formplugin", new Object[0]), ex.getMessage()));
        }
    }

    /**
     * 获取维度
     *
     * @param pkvalueSet 维度ID
     */
    private Map<Object, DynamicObject> getDimensions(Set<Object> pkvalueSet) {
        // Returns a map from each dimension id to its cached dimension object.
        return BusinessDataServiceHelper.loadFromCache(pkvalueSet.toArray(), "pa_dimension");
    }

    /**
     * 解析键和值
     *
     * @param dyModel 动态对象
     * @param params  参数
     */
    private Map<Object, String> parseKeyVal(DynamicObject dyModel, Map<String, CustomHyperParam> params) {
        DynamicObjectCollection dEntrys = dyModel.getDynamicObjectCollection("dimension_entry");
        // Maps each dimension number in the model to its dimension id; Collectors.toMap throws
        // IllegalStateException if two entries share a number.
        Map<String, Object> dimensionIdByNumber = dEntrys.stream().collect(Collectors.toMap(dyn -> dyn.getString("dimension.number"), dynamicObject -> dynamicObject.get("dimension.id")));
        Map<Object, String> filterParams = new LinkedHashMap<>();
        Object keyObj = params.get(P_PARAMKEY).getValue();
        Object valObj = params.get(P_PARAMVALUE).getValue();
        // A single String key gives one pair, and the value passes through String.valueOf, so a
        // null value becomes "null".
        if (keyObj instanceof String) {
            if (!dimensionIdByNumber.containsKey(keyObj)) {
                throw new KDBizException(String.format(ResManager.loadKDString("入参错误, %s 不存在", "QingRptfafModelQueryLink_6", "macc-faf-formplugin", new Object[0]), keyObj));
            }
            filterParams.put(dimensionIdByNumber.get(keyObj), String.valueOf(valObj));
        } else {
            // Otherwise keys arrive as a JSON array of objects holding "_value", and each key is
            // paired with the value at the same index. With keys [A, B] and values [x], only A=x
            // is added. If the value is not an array, only the first key receives it.
            JSONArray arrKey = (JSONArray) keyObj;
            for (int i = 0; i < arrKey.size(); i++) {
                String key = arrKey.getJSONObject(i).getString("_value");
                if (valObj instanceof JSONArray) {
                    JSONArray arrVal = (JSONArray) valObj;
                    if (arrVal.size() > i) {
                        String val = arrVal.getJSONObject(i).getString("_value");
                        if (!dimensionIdByNumber.containsKey(key)) {
                            throw new KDBizException(String.format(ResManager.loadKDString("入参错误, %s 不存在", "QingRptfafModelQueryLink_6", "macc-faf-formplugin", new Object[0]), key));
                        }
                        filterParams.put(dimensionIdByNumber.get(key), val);
                    }
                } else if (i == 0) {
                    filterParams.put(dimensionIdByNumber.get(key), String.valueOf(valObj));
                }
            }
        }
        return filterParams;
    }

    private CustomHyperParam builParam(String name, String alias) {
        CustomHyperParam param = new CustomHyperParam(name, alias, true);
        // Every parameter is declared as a string, so numeric and date values arrive as text and
        // are converted in jump.
        param.setParamType(CustomHyperParam.ParamType.String_Type);
        return param;
    }
}
