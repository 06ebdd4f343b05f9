// Stand-in for the Kingdee Cosmic platform: the save-and-new operation.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class SaveAndNew extends FormOperate {
    public SaveAndNew(String operateKey) {
        super(operateKey, "saveandnew");
    }
}
