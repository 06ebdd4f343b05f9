/*
 * Turns the JSON text sent for a task operation into the typed request parameter of that
 * operation.
 */
package kd.macc.faf.management.factory;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.macc.faf.management.bo.param.request.QueryTaskParam;
import kd.macc.faf.management.enums.TaskOptTypeEnum;

/**
 * 任务管理服务请求参数的工厂
 */
public class TaskParamFactory {

    /**
     * 取操作类型的请求参数
     * @param optType 操作类型
     * @param json 参数的JSON文本（服务端由调用方传入的文本还原参数），为空时新建空参数
     * @return 请求参数，查询为 QueryTaskParam
     */
    public static Object get(TaskOptTypeEnum optType, String json) {
        switch (optType) {
            case QUERY:
                // Blank JSON gives an empty QueryTaskParam whose null conditions filter nothing.
                // Otherwise the JSON is deserialized into that class.
                return StringUtils.isBlank(json) ? new QueryTaskParam() : SerializationUtils.fromJsonString(json, QueryTaskParam.class);
            default:
                // Any operation type without a case here is rejected, with its code as the
                // message.
                throw new IllegalArgumentException(optType.getCode());
        }
    }
}
