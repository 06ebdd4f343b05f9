// Stand-in for the Kingdee Cosmic platform: an operation run from a form or list.
package kd.bos.form.operate;

import java.util.HashMap;
import java.util.Map;
import kd.bos.dataentity.OperateOption;

public class FormOperate extends AbstractOperate {
    private final Map<String, Object> parameter = new HashMap<>();
    private final OperateOption option = OperateOption.create();

    public FormOperate(String operateKey, String type) {
        super(operateKey, type);
    }

    /** Values the caller passes, such as the confirm that re-runs the operation ("sourceName"). */
    public Map<String, Object> getParameter() {
        return parameter;
    }

    public OperateOption getOption() {
        return option;
    }
}
