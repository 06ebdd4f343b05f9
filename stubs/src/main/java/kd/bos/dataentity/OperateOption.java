// Stand-in for the Kingdee Cosmic platform: the named variables an operation carries.
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

public class OperateOption {
    private final Map<String, String> variables = new HashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void removeVariable(String name) {
        variables.remove(name);
    }
}
