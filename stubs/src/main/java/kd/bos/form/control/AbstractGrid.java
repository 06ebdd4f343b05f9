// Stand-in for the Kingdee Cosmic platform: a grid with selectable rows.
package kd.bos.form.control;

public abstract class AbstractGrid extends Control {
    private int[] selectedRows = new int[0];

    protected AbstractGrid(String key) {
        super(key);
    }

    public EntryState getEntryState() {
        return new EntryState(selectedRows.clone());
    }

    public void selectRows(int[] rows) {
        selectedRows = rows.clone();
    }

    /** The state of the grid as the client reports it. */
    public static class EntryState {
        private final int[] selectedRows;

        public EntryState(int[] selectedRows) {
            this.selectedRows = selectedRows;
        }

        public int[] getSelectedRows() {
            return selectedRows;
        }
    }
}
