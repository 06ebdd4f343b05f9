// Stand-in for the Kingdee Cosmic platform: the data model of a bill form.
package kd.bos.mvc.bill;

import kd.bos.entity.MainEntityType;
import kd.bos.host.Meta;
import kd.bos.mvc.base.BaseModel;

public class BillModel extends BaseModel {
    public BillModel(Meta meta, MainEntityType type) {
        super(meta, type);
    }
}
