// Stand-in for the Kingdee Cosmic platform: a grid with selectable rows and a focused cell.
package kd.bos.form.control;

import kd.bos.form.container.Container;

public abstract class AbstractGrid extends Container {
    private int[] selectedRows = new int[0];
    private int focusRow = -1;
    private String focusField;
    private boolean selectAllRows;

    protected AbstractGrid(String key) {
        super(key);
    }

    public GridState getEntryState() {
        GridState state = new GridState(selectedRows.clone(), focusRow, focusField);
        state.selectAllRows = selectAllRows;
        return state;
    }

    public void selectRows(int[] rows) {
        selectedRows = rows.clone();
        selectAllRows = false;
    }

    /** Selects every row, those on later pages too. */
    public void selectAllRows() {
        selectAllRows = true;
    }

    public void clearSelection() {
        selectRows(new int[0]);
    }

    /** Selects rows and focuses one (-1: none). */
    public void selectRows(int[] rows, int focusRow) {
        selectRows(rows);
        this.focusRow = focusRow;
    }

    /** The user puts the focus on a cell. */
    public void focus(int row, String field) {
        focusRow = row;
        focusField = field;
        if (getView() != null) {
            getView().getModel().setEntryCurrentRowIndex(getKey(), row);
        }
    }

    /** The state of the grid as the client reports it. */
    public static class GridState {
        private final int[] selectedRows;
        private final int focusRow;
        private final String focusField;
        private boolean selectAllRows;

        public GridState(int[] selectedRows, int focusRow, String focusField) {
            this.selectedRows = selectedRows;
            this.focusRow = focusRow;
            this.focusField = focusField;
        }

        public int[] getSelectedRows() {
            return selectedRows;
        }

        public int getFocusRow() {
            return focusRow;
        }

        public String getFocusField() {
            return focusField;
        }

        public boolean isSelectAllRows() {
            return selectAllRows;
        }
    }
}
