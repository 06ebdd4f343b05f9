package kd.macc.faf.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 集合构建工具
 */
public class M {

    /**
     * 由若干对象构建可修改的列表
     * @param values 列表元素，按给定顺序
     * @return 新的 ArrayList
     */
    public static List<Object> objectArraylist(Object... values) {
        return new ArrayList<>(Arrays.asList(values));
    }
}
