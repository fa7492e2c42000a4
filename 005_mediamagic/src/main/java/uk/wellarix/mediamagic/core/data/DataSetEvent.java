package uk.wellarix.mediamagic.core.data;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.utils.Strings;

/**
 * Event describing a change to a DataSet.
 * <p>
 * For users other than DataSet implementations this should be considered immutable.
 * </p>
 */
public class DataSetEvent {

    /**
     * The INFO level of this logger decides whether each new event captures a stack trace.
     */
    public static final Logger log = MLogger.log(DataSetEvent.class);

    /**
     * Neither HEADER_ROW (-1) nor NO_ROWS (-2, one below it) can collide with a real row index.
     * isSingleCellUpdate treats HEADER_ROW as not a cell.
     */
    public static final int HEADER_ROW = -1;

    public static final int NO_ROWS = HEADER_ROW - 1;

    /**
     * This represents a special token to signify that the event relates to all columns by default
     */
    public static final String ALL_COLUMNS = null;

    public static enum Type {

        INSERT, UPDATE, PROPERTY_UPDATE, DELETE, STRUCTURE_CHANGED, CHILD_CHANGED, REFRESH;

    }

    protected DataSet dataSet;

    /**
     * The type of event, one of the {@link Type} values.
     */
    protected Type type;

    /**
     * The first row in the event inclusive
     */
    protected int firstRow;

    /**
     * the last row (inclusive) affected by this event
     */
    protected int lastRow;

    /**
     * the column that has been updated or null if there is no single column changed.
     */
    protected String column;

    /**
     * the name of the child affected (only required for CHILD_CHANGED events)
     */
    protected String childName;

    /**
     * if an update is a result of a single cell update, then this represents the oldValue (if known) null otherwise
     */
    protected Object oldValue;
    /**
     * if an update is a result of a single cell update, then this represents the newValue (if known) null otherwise
     */
    protected Object newValue;

    /**
     * true if the change was initiated by a user action.
     */
    protected boolean userUpdate;

    private String stackTrace;

    /**
     * Create a DataSetEvent covering all rows<br>
     * <p>
     */
    @Deprecated
    public DataSetEvent(DataSet source) {
        // Rows 0 to Integer.MAX_VALUE, so hasChanged reports an UPDATE for any row.
        this(source, 0, Integer.MAX_VALUE, ALL_COLUMNS, Type.UPDATE, true, null, null);

    }

    /**
     * create a new DataSetEvent from as copy of another
     *
     * @param source
     * @param e
     */
    public DataSetEvent(DataSet source, DataSetEvent e) {
        this(source, e.getFirstRow(), e.getLastRow(), e.getColumn(), e.getType(), e.isUserUpdate(), e.getOldValue(), e.getNewValue());
        // childName and stackTrace are not parameters of the main constructor, so they are copied
        // afterwards. The copy keeps the original event's trace in place of any captured for
        // itself.
        this.childName = e.getChildName();
        this.stackTrace = e.stackTrace;
    }

    /**
     * Create a DataSetEvent for a single row update<br>
     * <p>
     *
     * @param source
     * @param row
     */
    public DataSetEvent(DataSet source, int row) {
        this(source, row, row, ALL_COLUMNS, Type.UPDATE, true, null, null);

    }

    /**
     *
     * @param source
     * @param type
     * @deprecated use {@link DataSetEvent#DataSetEvent(DataSet, int, Type)  } instead
     */
    @Deprecated
    public DataSetEvent(DataSet source, Type type) {
        this(source, 0, Integer.MAX_VALUE, ALL_COLUMNS, type, true, null, null);
    }

    /**
     * Create a DataSetEvent covering the rows before the change<br>
     * <p>
     *
     * @param source
     * @param oldRowCount
     * @param type
     */
    public DataSetEvent(DataSet source, int oldRowCount, Type type) {
        // An oldRowCount of 3 gives rows 0 to 2. An oldRowCount of 0 gives rows 0 to 0 rather than
        // an empty range, since lastRow below firstRow would throw. A negative oldRowCount throws.
        this(source, 0, oldRowCount == 0 ? 0 : oldRowCount - 1, ALL_COLUMNS, type, true, null, null);
    }

    /**
     * Create a DataSetEvent for a range of rows<br>
     * <p>
     *
     * @param source
     * @param firstRow
     * @param lastRow
     */
    public DataSetEvent(DataSet source, int firstRow, int lastRow, Type type) {
        this(source, firstRow, lastRow, ALL_COLUMNS, type, true, null, null);
    }

    /**
     * Create a DataSetEvent for a single cell update<br>
     * <p>
     *
     * @param source
     * @param row
     * @param column
     * @param userUpdate
     * @param oldValue
     * @param newValue
     */
    public DataSetEvent(DataSet source, int row, String column, boolean userUpdate, Object oldValue, Object newValue) {
        this(source, row, row, column, Type.UPDATE, userUpdate, oldValue, newValue);
    }

    public DataSetEvent(DataSet source, int firstRow, int lastRow, String column, Type type, boolean userUpdate, Object oldValue, Object newValue) {

        // Capturing a trace on every event is costly. It only happens when INFO is enabled, and
        // printStackTrace shows where the event was created.
        if (log.isInfoEnabled()) {
            stackTrace = MLogger.formatStachTrace();
        }
        // Checked only when assertions are enabled; otherwise a negative firstRow is accepted.
        assert firstRow >= 0;
        // Both bounds are inclusive, so equal values mean exactly one row.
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

    /**
     * The first row that has been updated
     *
     * @return
     */
    public int getFirstRow() {
        return firstRow;
    }

    /**
     * The last row that has been updated
     *
     * @return
     */
    public int getLastRow() {
        return lastRow;
    }

    /**
     * The column updated.
     *
     * @return
     */
    public String getColumn() {
        return column;
    }

    /**
     *
     * @param c
     * @return true if this event relates to the column {@code c } or if the event relates to all columns
     */
    public boolean isColumn(String c) {
        String col = getColumn();
        // A null column means the event covers every column, so any c matches, null included.
        if (col == null) {
            return true;
        }
        return col.equals(c);
    }

    /**
     * @param c
     * @return true if this event relates to any of the columns {@code c } or if the event relates to all columns
     * @see Strings#equalsAny(java.lang.String, java.lang.String[])
     */
    public boolean isColumns(String... c) {
        String col = getColumn();
        if (col == null) {
            return true;
        }
        return Strings.equalsAny(col, c);
    }

    /**
     * @return
     */
    public Type getType() {
        return type;
    }

    @Override
    public String toString() {
        if (isSingleCellUpdate()) {
            // getSource is never null here because the constructor rejects a null source.
            return String.format("DataSetEvent SCU [col=%s, row=%s, oldValue=%s, newValue=%s, source=%s, userUpdate=%s]", getColumn(), getFirstRow(), getOldValue(), getNewValue(), getSource().getClass().getName(), isUserUpdate());
        }
        return String.format("DataSetEvent [type=%s, col=%s, firstRow=%s, lastRow=%s, source=%s]", getType(), getColumn(), getFirstRow(), getLastRow(), getSource().getClass().getName());
    }

    /**
     * Print the stack trace captured when this event was created
     */
    public void printStackTrace() {
        if (stackTrace == null) {
            System.out.println(" ***** No Stack Trace found. ******");
        } else {
            System.out.println("Event Stack Trace");
            System.out.println(stackTrace);
        }
    }

    /**
     * @return true if there has been a user action initiating this event.
     */
    public boolean isUserUpdate() {
        return userUpdate;
    }

    /**
     * Returns the old cell value if {@code isSingleCellUpdate()} returns true
     *
     * @return null if the event is an all rows updated event, otherwise returns the old value of
     * {@code getFirstRow(), getColumn()}, if {@code isSingleCellUpdate()} returns true, otherwise returns null
     */
    public Object getOldValue() {
        return oldValue;
    }

    /**
     * Returns the new cell value if {@code isSingleCellUpdate()} returns true
     *
     * @return null if the event is an all rows updated event, otherwise returns the new value of
     * {@code getFirstRow(), getColumn()}, if {@code isSingleCellUpdate()} returns true, otherwise returns null
     */
    public Object getNewValue() {
        return newValue;
    }

    /**
     * Indicate if this event is an UPDATE event &amp; it has been for a single cell.
     *
     * @return true if a single row and column have been updated
     */
    public boolean isSingleCellUpdate() {
        // A single cell update needs all four conditions: one row, a named column, not the header
        // row, and type UPDATE. An INSERT of one row never qualifies.
        return firstRow == lastRow && column != null && firstRow != HEADER_ROW && type == Type.UPDATE;
    }

    /**
     * @return the sourceDataSet of this event
     */
    public Object getSource() {
        return dataSet;
    }

    public DataSet getDataSet() {
        return dataSet;
    }

    /**
     * @return the name of the child if {@code type == Type.CHILD_CHANGED} otherwise null
     */
    public String getChildName() {
        return childName;
    }

    /**
     *
     * @param name
     * @return true if this is a CHILD_CHANGED event for the child {@code name}
     */
    public boolean isChildChanged(String name) {
        // name is only evaluated for CHILD_CHANGED events. In that case a null name throws
        // NullPointerException.
        return type == Type.CHILD_CHANGED && name.equals(getChildName());
    }

    /**
     * Return true if this DataSetEvent has changed the row ({@code rowIndex}) and column ({@code columnName}) provided
     *
     * Depending on the type of event, this method returns true if it could result in a change in the value of the cell
     * indicated by {@code rowIndex} & {@code columnName}
     *
     * @param rowIndex
     * @param columnName
     * @return
     */
    public boolean hasChanged(int rowIndex, String columnName) {
        // Only UPDATE events count. INSERT, DELETE, STRUCTURE_CHANGED and the other types always
        // return false, even when they shift or remove the row. The row range is inclusive at both
        // ends.
        switch (getType()) {
            case UPDATE:
                if (getFirstRow() <= rowIndex && rowIndex <= getLastRow()) {
                    if (getColumn() == null) {
                        return true;
                    }
                    if (getColumn().equals(columnName)) {
                        return true;
                    }
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * Internal Factory method for creating a {@link DataSetEvent} for a required child change.
     *
     * @param ds
     * @param childName
     * @return
     */
    public static DataSetEvent createChildChanged(DataSet ds, String childName) {
        // This uses the all rows constructor, so the event spans rows 0 to Integer.MAX_VALUE.
        // childName is set afterwards because no constructor takes it.
        DataSetEvent event = new DataSetEvent(ds, Type.CHILD_CHANGED);
        event.childName = childName;
        return event;
    }
}
