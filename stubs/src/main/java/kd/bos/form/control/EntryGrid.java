// Stand-in for the Kingdee Cosmic platform: the grid of an entry, with row click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends AbstractGrid {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<CellClickListener> cellClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();

    public EntryGrid(String key) {
        super(key);
    }

    public int[] getSelectRows() {
        return getEntryState().getSelectedRows();
    }

    public void addCellClickListener(CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    /** A click on a cell: the row becomes the current and only selected row. */
    public void cellClick(int row, String fieldKey) {
        select(row);
        cellClickListeners.forEach(listener -> listener.cellClick(new CellClickEvent(this, fieldKey, row)));
    }

    /** A click on a hyperlink cell of a row. */
    public void hyperLink(int row, String fieldKey) {
        select(row);
        DynamicObject data = getView().getModel().getEntryEntity(getKey()).get(row);
        hyperClickListeners.forEach(listener -> listener.hyperLinkClick(new HyperLinkClickEvent(this, fieldKey, row, data)));
    }

    private void select(int row) {
        selectRows(new int[]{row});
        getView().getModel().setEntryCurrentRowIndex(getKey(), row);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    /** A click makes the row the current and only selected row and is heard by the listeners. */
    public void click(int row) {
        select(row);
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
