// Stand-in for the Kingdee Cosmic platform: the grid of an entry, with row click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends AbstractGrid {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    public EntryGrid(String key) {
        super(key);
    }

    public int[] getSelectRows() {
        return getEntryState().getSelectedRows();
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    /** A click selects the row and is heard by the listeners. */
    public void click(int row) {
        selectRows(new int[]{row});
        for (RowClickEventListener listener : rowClickListeners) {
            listener.entryRowClick(new RowClickEvent(this, row));
        }
    }

    /** A double click selects the row and is heard by the listeners. */
    public void doubleClick(int row) {
        selectRows(new int[]{row});
        for (RowClickEventListener listener : rowClickListeners) {
            listener.entryRowDoubleClick(new RowClickEvent(this, row));
        }
    }
}
