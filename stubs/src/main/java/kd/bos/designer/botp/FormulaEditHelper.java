// Stand-in for the Kingdee Cosmic platform: inserts into and deletes from the expression fields of formula editors.
package kd.bos.designer.botp;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import kd.bos.form.IFormView;

public class FormulaEditHelper {
    // the pieces inserted into each field of each open form, for backspace
    private static final Map<IFormView, Map<String, Deque<String>>> INSERTED = new WeakHashMap<>();

    private static synchronized Deque<String> inserted(IFormView view, String fieldKey) {
        return INSERTED.computeIfAbsent(view, v -> new HashMap<>()).computeIfAbsent(fieldKey, k -> new ArrayDeque<>());
    }

    /** Appends the text to the field (the cursor stays at the end). */
    public static void insertExpression(IFormView view, String srcKey, String fieldKey, String text) {
        Object value = view.getModel().getValue(fieldKey);
        view.getModel().setValue(fieldKey, (value == null ? "" : value.toString()) + text);
        inserted(view, fieldKey).push(text);
    }

    /** The cursor is always at the end here; moving it to 0 forgets what was inserted. */
    public static void setCursorIndex(IFormView view, String fieldKey, int index) {
        if (index == 0) {
            inserted(view, fieldKey).clear();
        }
    }

    /** Removes the last piece inserted into the field, or its last character. */
    public static void backSpaceExpression(IFormView view, String srcKey, String fieldKey) {
        Object value = view.getModel().getValue(fieldKey);
        String text = value == null ? "" : value.toString();
        Deque<String> pieces = inserted(view, fieldKey);
        String piece = pieces.isEmpty() ? null : pieces.pop();
        int cut = piece != null && text.endsWith(piece) ? piece.length() : Math.min(1, text.length());
        view.getModel().setValue(fieldKey, text.substring(0, text.length() - cut));
    }
}
