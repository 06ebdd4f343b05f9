/*
 * Turns a data source's parameter JSON into an OlapRequestParam. The model id comes from the
 * system entry, and the cube comes from the cube entry or, failing that, from the service.
 */
package kd.macc.faf.olap.driver;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.macc.faf.common.FAFUtils;
import kd.macc.faf.enums.OlapFromServiceEnum;

/**
 * 按数据源的参数设置构建多维数据服务请求参数
 */
public class ParamBuilder {

    /**
     * 参数设置中模型（体系）参数的编码
     */
    public static final String PARAM_SYSTEM = "system";
    /**
     * 参数设置中模型编码（cube）的键
     */
    public static final String PARAM_CUBE = "cube";

    /**
     * 由参数设置（paramsrc_tag的JSON）构建请求参数：模型取参数system，其编码取cube，无cube时向服务查询
     * @param service 多维数据服务
     * @param paramJson 参数设置的JSON
     * @return 请求参数，未设置参数时其模型为空
     */
    public static OlapRequestParam getParam(OlapFromServiceEnum service, String paramJson) {
        OlapRequestParam param = new OlapRequestParam();
        // Blank JSON returns a parameter with every field null. The dimension picker treats a null
        // model id as nothing to list.
        if (StringUtils.isBlank(paramJson)) {
            return param;
        }
        Map<String, Object> params = FAFUtils.cast(SerializationUtils.fromJsonString(paramJson, Map.class));
        // The system entry is converted by FAFUtils.toLongPkvalue, and a null result is stored as
        // is.
        Long modelId = FAFUtils.toLongPkvalue(params.get(PARAM_SYSTEM));
        param.setModelId(modelId);
        Object cube = params.get(PARAM_CUBE);
        // An explicit non-blank cube takes precedence. Otherwise the model number is queried, and
        // a null model id gives a null cube without a query.
        if (cube != null && StringUtils.isNotBlank(cube.toString())) {
            param.setModelNumber(cube.toString());
        } else {
            param.setModelNumber(OlapRequest.of(service).getModelNumber(modelId));
        }
        return param;
    }
}
