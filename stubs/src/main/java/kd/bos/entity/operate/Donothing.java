// Stand-in for the Kingdee Cosmic platform: an operation that only runs the plug-ins' events.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Donothing extends FormOperate {
    public Donothing(String operateKey) {
        super(operateKey, "donothing");
    }
}
