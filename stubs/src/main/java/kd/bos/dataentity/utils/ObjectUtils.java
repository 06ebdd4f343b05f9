// Stand-in for the Kingdee Cosmic platform: object helpers.
package kd.bos.dataentity.utils;

import java.util.Collection;
import java.util.Objects;

/**
 * Null, "" and empty collections count as empty.
 */
public class ObjectUtils {
    public static boolean nullSafeEquals(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean isEmpty(Object value) {
        return value == null || "".equals(value) || value instanceof Collection && ((Collection<?>) value).isEmpty();
    }
}
