// Stand-in for the Kingdee Cosmic platform: checks that filter values parse as their Java type.
package kd.bos.entity.filter;

import kd.bos.exception.KDBizException;

public class JavaTypeParseChecker {
    public static int parseInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new KDBizException("“" + value + "”不是整数。");
        }
    }
}
