// Stand-in for the Kingdee Cosmic platform: string helpers.
package kd.bos.dataentity.utils;

import java.util.Arrays;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * Null-tolerant string helpers: leftPad never cuts a longer value, and blank means null or
 * whitespace only, also for an object's toString.
 */
public class StringUtils {
    public static String leftPad(String value, int size, char pad) {
        StringBuilder padded = new StringBuilder();
        for (int i = value.length(); i < size; i++) {
            padded.append(pad);
        }
        return padded.append(value).toString();
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static boolean isBlank(Object value) {
        return value == null || isBlank(value.toString());
    }

    public static boolean isNotBlank(String value) {
        return !isBlank(value);
    }

    public static boolean equals(CharSequence a, CharSequence b) {
        return a == null ? b == null : b != null && a.toString().equals(b.toString());
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static String lowerCase(String value) {
        return value == null ? null : value.toLowerCase(Locale.ROOT);
    }

    public static String join(Object[] values, String separator) {
        return Arrays.stream(values).map(String::valueOf).collect(Collectors.joining(separator));
    }
}
