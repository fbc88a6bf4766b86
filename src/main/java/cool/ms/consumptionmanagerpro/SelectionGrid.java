/*
 * Holds a fixed 3 by 7 grid of flags, all false at the start, plus a dirty flag and a selected
 * index. A row outside 0 to 2 or a column outside 0 to 6 throws.
 */
package cool.ms.consumptionmanagerpro;

public class SelectionGrid {

    private final boolean[][] cells;
    private boolean dirty;
    private int selectedIndex;

    public SelectionGrid() {
        cells = new boolean[3][7];
    }

    boolean getCell(int row, int col) {
        return cells[row][col];
    }

    boolean isDirty() {
        return dirty;
    }

    int getSelectedIndex() {
        return selectedIndex;
    }

    void setCell(int row, int col, boolean value) {
        cells[row][col] = value;
    }

    void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }
}
