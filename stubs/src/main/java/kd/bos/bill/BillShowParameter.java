// Stand-in for the Kingdee Cosmic platform: what a bill form is opened with.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private BillOperationStatus billStatus = BillOperationStatus.ADDNEW;
    private Object pkId;
    private Object copyFrom;

    public BillOperationStatus getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
    }

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    /** The stored bill a new bill is copied from (the copy operation), or null. */
    public Object getCopyFrom() {
        return copyFrom;
    }

    public void setCopyFrom(Object copyFrom) {
        this.copyFrom = copyFrom;
    }
}
