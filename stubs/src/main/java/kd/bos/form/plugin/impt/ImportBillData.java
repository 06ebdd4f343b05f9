// Stand-in for the Kingdee Cosmic platform: one bill of an import, as the import queues it.
package kd.bos.form.plugin.impt;

import kd.bos.dataentity.entity.DynamicObject;

public class ImportBillData {
    private final DynamicObject data;

    public ImportBillData(DynamicObject data) {
        this.data = data;
    }

    public DynamicObject getData() {
        return data;
    }
}
