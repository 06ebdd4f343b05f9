// Stand-in for the Kingdee Cosmic platform: an operation run from a form or list.
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {
    public FormOperate(String operateKey, String type) {
        super(operateKey, type);
    }
}
