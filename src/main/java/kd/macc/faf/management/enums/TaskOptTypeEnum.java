/*
 * Names task-service operations by string code. TaskParamFactory switches on the type to choose
 * the request class.
 */
package kd.macc.faf.management.enums;

/**
 * 任务管理服务的操作类型，决定其请求参数的类型
 */
public enum TaskOptTypeEnum {
    /**
     * 查询任务
     */
    QUERY("query");

    private final String code;

    TaskOptTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
