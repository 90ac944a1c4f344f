// Stand-in for the Cosmic platform's AbstractGrid: a grid control with its state (column filters set by the user).
package kd.bos.form.control;

import kd.bos.form.container.Container;

public abstract class AbstractGrid extends Container {

    private GridState entryState = new GridState();

    public GridState getEntryState() {
        return entryState;
    }

    public void setEntryState(GridState entryState) {
        this.entryState = entryState;
    }

    public static class GridState {

        /** Column filters of the grid, a base64-serialised List of QFilter. */
        private String columnQFilter;

        public String getColumnQFilter() {
            return columnQFilter;
        }

        public void setColumnQFilter(String columnQFilter) {
            this.columnQFilter = columnQFilter;
        }
    }
}
