// Stand-in for the Kingdee Cosmic platform: the status a form is shown in.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
