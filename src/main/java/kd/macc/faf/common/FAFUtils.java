/*
 * Holds static helpers: an unchecked generic cast, and a converter from the varied primary-key
 * forms used by the platform to a nullable Long.
 */
package kd.macc.faf.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 通用工具类
 */
public class FAFUtils {

    /**
     * 将对象按调用处需要的类型返回（未检查的强制转换）
     * @param obj 对象
     * @param <T> 需要的类型
     * @return 同一对象
     */
    @SuppressWarnings("unchecked")
    public static <T> T cast(Object obj) {
        return (T) obj;
    }

    /**
     * 将主键值转为Long：数值取其长整数，文本按数字解析，基础资料取其主键
     * @param pkValue 主键值（Long、Integer、文本或基础资料）
     * @return 主键，为空时为null
     */
    public static Long toLongPkvalue(Object pkValue) {
        // A base-data object is unwrapped to its primary key and converted recursively, so a
        // nested object key is handled the same way.
        if (pkValue instanceof DynamicObject) {
            return toLongPkvalue(((DynamicObject) pkValue).getPkValue());
        }
        // Any Number goes through longValue, so a Double 3.9 becomes 3, and zero stays 0 rather
        // than null.
        if (pkValue instanceof Number) {
            return ((Number) pkValue).longValue();
        }
        if (pkValue == null || StringUtils.isBlank(pkValue.toString())) {
            return null;
        }
        // The text is trimmed before parsing, so " 42 " becomes 42. Non-numeric text such as "abc"
        // makes Long.valueOf throw NumberFormatException.
        return Long.valueOf(pkValue.toString().trim());
    }
}
