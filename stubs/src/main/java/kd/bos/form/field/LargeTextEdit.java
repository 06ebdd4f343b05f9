// Stand-in for the Kingdee Cosmic platform: the edit control of a large text field, with a detail button.
package kd.bos.form.field;

import java.util.Map;

public class LargeTextEdit extends FieldEdit {
    public LargeTextEdit() {
        super(null);
    }

    /** The user clicks the detail button. */
    public void detailClick(Map<String, Object> args) {
    }
}
