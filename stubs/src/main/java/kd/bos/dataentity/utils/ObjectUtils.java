// Stand-in for the Kingdee Cosmic platform: object helpers.
package kd.bos.dataentity.utils;

import java.util.Objects;

public class ObjectUtils {
    public static boolean nullSafeEquals(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
