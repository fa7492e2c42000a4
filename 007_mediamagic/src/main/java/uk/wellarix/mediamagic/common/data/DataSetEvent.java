/*
 * Describes one change to a DataSet: an inclusive firstRow..lastRow range, a column (null meaning
 * all columns), the kind of change, and optionally a single cell's old and new values. Every
 * constructor passes its arguments on to the eight-argument one, which checks the row range and
 * the source. Listeners use hasChanged, isColumn, isChildChanged and isSingleCellUpdate to decide
 * whether an event concerns them. CHILD_CHANGED events are built through createChildChanged, the
 * only place childName is set.
 */
package uk.wellarix.mediamagic.common.data;

import uk.wellarix.mediamagic.debug.MLogger;

public class DataSetEvent {

    /**
     * Marks the header row; isSingleCellUpdate never treats an event on this row as a cell update.
     */
    public static final int HEADER_ROW = -1;
    public static final int NO_ROWS = -2;
    /**
     * A null column means the event covers every column; listener dispatch compares against this
     * by reference, so it has to stay null.
     */
    public static final String ALL_COLUMNS = null;

    public enum Type {

        INSERT,
        UPDATE,
        PROPERTY_UPDATE,
        DELETE,
        STRUCTURE_CHANGED,
        CHILD_CHANGED,
    }

    protected DataSet dataSet;
    protected Type type;
    protected int firstRow;
    protected int lastRow;

    protected String column;

    protected String childName;

    protected Object oldValue;
    protected Object newValue;

    protected boolean userUpdate;
    /**
     * Holds the result of MLogger.formatStachTrace, taken as each event is constructed and shown
     * later by printStackTrace.
     */
    private String stackTrace = MLogger.formatStachTrace();

    @Deprecated
    public DataSetEvent(DataSet source) {
        // Covers rows 0 to Integer.MAX_VALUE as a user update of all columns.
        this(source, 0, Integer.MAX_VALUE, ALL_COLUMNS, Type.UPDATE, true, null, null);
    }

    public DataSetEvent(DataSet source, DataSetEvent e) {
        this(source, e.getFirstRow(), e.getLastRow(), e.getColumn(), e.getType(), e.isUserUpdate(), e.getOldValue(), e.getNewValue());
    }

    public DataSetEvent(DataSet source, int row) {
        this(source, row, row, ALL_COLUMNS, Type.UPDATE, true, null, null);
    }

    @Deprecated
    public DataSetEvent(DataSet source, Type type) {
        this(source, 0, Integer.MAX_VALUE, ALL_COLUMNS, type, true, null, null);
    }

    public DataSetEvent(DataSet source, int oldRowCount, Type type) {
        // Spans rows 0 through oldRowCount inclusive, so oldRowCount 5 gives rows 0..5; a negative
        // count throws because lastRow would fall below firstRow.
        this(source, 0, oldRowCount, ALL_COLUMNS, type, true, null, null);
    }

    public DataSetEvent(DataSet source, int firstRow, int lastRow, Type type) {
        this(source, firstRow, lastRow, ALL_COLUMNS, type, true, null, null);
    }

    public DataSetEvent(DataSet source, int row, String column, boolean userUpdate, Object oldValue, Object newValue) {
        // Builds a single-row UPDATE carrying the old and new value; with a non-null column this
        // is the case isSingleCellUpdate recognises.
        this(source, row, row, column, Type.UPDATE, userUpdate, oldValue, newValue);
    }

    public DataSetEvent(DataSet source, int firstRow, int lastRow, String column, Type type, boolean userUpdate, Object oldValue, Object newValue) {
        assert firstRow >= 0;

        // Equal bounds are allowed and mean one row; the range is checked before the null source,
        // so a bad range is the error reported when both are wrong.
        if (lastRow < firstRow) {
            throw new IllegalArgumentException("firstRow must be smaller than lastRow " + firstRow + " : " + lastRow);
        }

        if (source == null) {
            throw new IllegalArgumentException("Data Set cannot be null");
        }
        assert lastRow <= Integer.MAX_VALUE : "" + lastRow;
        this.dataSet = source;
        this.firstRow = firstRow;
        this.lastRow = lastRow;
        this.column = column;
        this.type = type;
        this.userUpdate = userUpdate;

        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public int getFirstRow() {
        return firstRow;
    }

    public int getLastRow() {
        return lastRow;
    }

    /**
     * Returns a column Name
     */
    public String getColumn() {
        return column;
    }

    public boolean isColumn(String c) {
        String col = getColumn();
        // A null event column matches any name, so an all-column event returns true for every c.
        if (col == null) {
            return true;
        }
        return col.equals(c);

    }

    public Type getType() {
        return type;
    }


    @Override
    public String toString() {

        if (isSingleCellUpdate()) {
            return String.format("DataSetEvent SCU [col=%s, row=%s, oldValue=%s, newValue=%s, source=%s, userUpdate=%s]",
                    getColumn(), getFirstRow(), getOldValue(), getNewValue(), getSource().getClass().getName(), isUserUpdate());
        } else {
            return String.format("DataSetEvent [type=%s, col=%s, firstRow=%s, lastRow=%s, source=%s]",
                    getType(), getColumn(), getFirstRow(), getLastRow(), getSource().getClass().getName());
        }
    }

    public void printStackTrace() {
        if (stackTrace == null) {
            System.out.println(" ***** No Stack Trace found. ******");
        } else {
            System.out.println("Event Stack Trace");
            System.out.println(stackTrace);
        }
    }

    public boolean isUserUpdate() {
        return userUpdate;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    public boolean isSingleCellUpdate() {
        // True only for an UPDATE on exactly one non-header row with a named column, such as row 4
        // of column "title"; range events and all-column events give false.
        return firstRow == lastRow && column != null && firstRow != HEADER_ROW && type == Type.UPDATE;
    }

    public Object getSource() {
        return dataSet;
    }

    public DataSet getDataSet() {
        return dataSet;
    }


    public String getChildName() {
        return childName;
    }

    public boolean isChildChanged(String name) {
        // name must not be null, since equals is called on it.
        return type == Type.CHILD_CHANGED && name.equals(getChildName());
    }

    /**
     * if this method returns true then there is a chance that the row and columns changed.
     */
    public boolean hasChanged(int row, String column) {
        // Only UPDATE events can report a change; other types fall through to false. For an update
        // of rows 2..4 on "name", (3, "name") gives true while (5, "name") and (3, "size") give
        // false, and an all-column update gives true for any column within the range.
        switch (getType()) {
            case UPDATE:
                if (getFirstRow() <= row && row <= getLastRow()) {
                    if (getColumn() == null) {
                        return true;
                    }
                    if (getColumn().equals(column)) {
                        return true;
                    }
                }
                return false;
        }
        return false;

    }

    public static DataSetEvent createChildChanged(DataSet ds, String childName) {
        // Uses the all-rows, all-columns constructor, then sets childName directly because no
        // constructor takes it.
        DataSetEvent event = new DataSetEvent(ds, Type.CHILD_CHANGED);
        event.childName = childName;
        return event;
    }

}
