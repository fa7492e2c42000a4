/*
 * Describes a data set's columns. Name, type, size and scale are kept in parallel arrays indexed
 * by column position, and columnNumbers maps each name back to its position. Read-only,
 * capitalised, discrete-type and enum settings are keyed by name instead, so they follow a column
 * when it moves but not when it is renamed. Name lookups go through getColumnIndex, which returns
 * -1 for an unknown name, and the name-based getters and setters then fail on that index. Adding a
 * column rebuilds every array and the index map, and isCurrentThread reports whether the calling
 * thread holds loadingLock.
 */
package uk.wellarix.mediamagic.common.data;

import java.util.Arrays;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;

import uk.wellarix.mediamagic.common.data.DataSet.ColType;
import uk.wellarix.mediamagic.common.utils.MArrays;
import uk.wellarix.mediamagic.debug.MLogger;

public class DataSetMetaData {

    /**
     * Maps each name to its position; it must be rebuilt whenever columnNames changes, or name
     * lookups return stale positions.
     */
    protected TreeMap<String, Integer> columnNumbers;
    //these are not final so they can be reordered.
    protected String[] columnNames;
    protected DataSet.ColType[] columnType;
    protected int[] columnSize;
    protected int[] columnScale;
    /**
     * May be null; it is set only through setKeyColumns or copy.
     */
    protected String[] keyColumns;

    private Set<String> capitalise;
    private Set<String> readonly;
    /**
     * Both maps stay null until their first value is set, and their getters treat null as having
     * no entry.
     */
    private TreeMap<String, DiscreteType<?>> discreteTypes = null;
    private TreeMap<String, Class<? extends Enum<?>>> enums = null;

    private final Object loadingLock = new Object();

    public DataSetMetaData() {
        // Starts with zero columns and empty settings, with clear run under the loading lock.
        synchronized(getLoadingLock()){
            clear();
        }
    }

    public Object getLoadingLock() {
        return loadingLock;
    }

    public final boolean isCurrentThread() {
        return Thread.holdsLock(getLoadingLock());
    }

    public void init(String[] columnNames, boolean[] writable, DataSet.ColType[] columnType, int[] columnSize, int[] columnScale) {
        this.columnNames = MArrays.intern(columnNames);

        // The type, size and scale arrays are stored as given, without copying, so a caller that
        // changes them afterwards changes this metadata.
        this.columnType = columnType;
        this.columnSize = columnSize;
        this.columnScale = columnScale;

        //populate columnNumbers
        this.columnNumbers = new TreeMap<String, Integer>();
        // The loop bound comes from the argument, and writable needs at least that many entries. A
        // repeated name keeps the position of its last occurrence, so [a, b, a] maps a to 2. Each
        // column's writable flag is applied by name, and readonly entries for other names are left
        // as they were.
        for (int i = 0; i < columnNames.length; i++) {
                    columnNumbers.put(this.columnNames[i], i);
                    setWritable(this.columnNames[i], writable[i]);
        }

        // Lengths are checked only after columnNames, columnNumbers and readonly have been
        // updated, so a mismatch throws with those already changed.
        int cols = columnNames.length;
        if (cols != columnType.length) {
            throw new IllegalArgumentException("columnTypes is " + columnType.length + " should be " + cols);
        }
        if (cols != columnSize.length) {
            throw new IllegalArgumentException("columnSize is " + columnSize.length + " should be " + cols);
        }
        if (cols != columnScale.length) {
            throw new IllegalArgumentException("columnScale is " + columnScale.length + " should be " + cols);
        }
    }

    public void clear() {
        // Resets to zero columns with fresh, empty sets; keyColumns and enums are left as they
        // were.
        columnNumbers = new TreeMap<String, Integer>();
        columnNames = new String[0];
        columnType = new DataSet.ColType[0];
        columnSize = new int[0];
        columnScale = new int[0];
        capitalise = new TreeSet<String>();
        readonly = new TreeSet<String>();
        discreteTypes = null;
    }

    public void copy(DataSetMetaData md) {
        // clear runs first so the sets and maps start empty before md's entries are added; the
        // arrays are copied, while the DiscreteType objects are shared with md.
        clear();
        this.columnNumbers.putAll(md.columnNumbers);
        this.columnNames = Arrays.copyOf(md.columnNames, md.columnNames.length);
        this.columnType = Arrays.copyOf(md.columnType, md.columnType.length);
        this.columnSize = Arrays.copyOf(md.columnSize, md.columnSize.length);
        this.columnScale = Arrays.copyOf(md.columnScale, md.columnScale.length);
        this.keyColumns = md.keyColumns == null ? null : Arrays.copyOf(md.keyColumns, md.keyColumns.length);
        this.capitalise.addAll(md.capitalise);
        this.readonly.addAll(md.readonly);
        if (md.discreteTypes != null) {
            discreteTypes = new TreeMap<String, DiscreteType<?>>();
            discreteTypes.putAll(md.discreteTypes);
        }
    }

    public void addColumn(String columnName, ColType type) {
        // Only this overload interns the name; both addColumn forms append at the current column
        // count, and this one uses size Integer.MAX_VALUE and scale 0.
        columnName = columnName.intern();
        int oldColumns = getColumnCount();
        addColumnAt(oldColumns, columnName, type, Integer.MAX_VALUE, 0);
    }

    public void addColumn(String columnName, ColType type, int size, int scale) {
        int oldColumns = getColumnCount();
        addColumnAt(oldColumns, columnName, type, size, scale);
    }

    public void addColumnAt(int colIndex, String columnName, ColType type, int size, int scale) {
        int oldColumns = getColumnCount();
        // Each new array is one longer, and its colIndex slot is set to the new column's value
        // after MArrays.insertAt has placed the old entries.
        String[] newColNames = new String[oldColumns + 1];
        MArrays.insertAt(columnNames, newColNames, colIndex);
        newColNames[colIndex] = columnName;
        ColType[] newColType = new ColType[oldColumns + 1];
        MArrays.insertAt(columnType, newColType, colIndex);
        newColType[colIndex] = type;


        int[] newScale = new int[oldColumns + 1];
        MArrays.insertAt(columnScale, newScale, colIndex);
        newScale[colIndex] = scale;

        int[] newSize = new int[oldColumns + 1];
        MArrays.insertAt(columnSize, newSize, colIndex);
        newSize[colIndex] = size;

        // The new column's writable, capitalised and discrete settings come from any name-keyed
        // entry already present for that name.
        this.columnNames = newColNames;
        this.columnType = newColType;
        this.columnNumbers = new TreeMap<String, Integer>();
        this.columnScale = newScale;
        this.columnSize = newSize;

            // The index map is rebuilt from scratch because inserting at colIndex changes the
            // positions of the columns that follow it.
            for (int i = 0; i < columnNames.length; i++) {
                columnNumbers.put(columnNames[i], i);
            }

    }

    public synchronized void putColumnBefore(String before, String columnName, ColType type) {
        putColumnBefore(before, columnName, type, Integer.MAX_VALUE, 0);
    }

    public synchronized void putColumnAfter(String after, String columnName, ColType type) {
        putColumnAfter(after, columnName, type, Integer.MAX_VALUE, 0);
    }

    public synchronized void putColumnBefore(String before, String columnName, ColType type, int size, int scale) {
        // An unknown reference column is rejected before anything changes.
        int col = getColumnIndex(before);
        if (col < 0) {
            throw new IllegalArgumentException("Unkown Column Name " + before);
        }
        addColumnAt(col, columnName, type, size, scale);
    }

    public synchronized void putColumnAfter(String after, String columnName, ColType type, int size, int scale) {
        int col = getColumnIndex(after);
        if (col < 0) {
            throw new IllegalArgumentException("Unkown Column Name " + after);
        }
        // Inserting at col + 1 places the column directly after the reference, so with "b" at
        // index 1 the new column gets index 2.
        addColumnAt(col + 1, columnName, type, size, scale);
    }

    public String[] getColumns() {
        // Returns a copy, so callers cannot reorder the internal array.
        return Arrays.copyOf(columnNames, columnNames.length);
    }

    public boolean columnExists(String columnName) {
        return columnNumbers.containsKey(columnName);
    }


    public int getColumnIndex(String col) {
        // A null name throws NullPointerException at once rather than reaching the map.
        Objects.requireNonNull(col);

        Integer columnIndex = columnNumbers.get(col);
        if (columnIndex == null) {
            // An empty map means no columns are defined yet, so the stack is logged as well to
            // show the caller.
            if (columnNumbers.isEmpty()) {
                MLogger.log(this).log(Level.WARNING, "||||||****** Attempt to get column number before initialised ******||||||{0}", getClass().getName());
                MLogger.log(this).warning(MLogger.formatStachTrace());
            } else {
                MLogger.log(this).log(Level.WARNING, "||||||****** Cannot find column {0}******||||||", col);
            }

            return -1;
        }
        return columnIndex;
    }

    public ColType getColumnType(int columnIndex) {
        return columnType[columnIndex];
    }

    public ColType getColumnType(String columnName) {
        try {
            // An unknown name yields -1, the array access then throws, and the failure is logged
            // as SEVERE before being rethrown.
            return getColumnType(getColumnIndex(columnName));
        } catch (RuntimeException e) {
            MLogger.log(this).log(Level.SEVERE, "Error while lookin up column type for " + columnName);
            throw e;
        }

    }

    public void setColumnType(int columnIndex, ColType type) {
        columnType[columnIndex] = type;
    }

    public void setColumnType(String columnName, ColType type) {
        // Apart from getColumnIndex's warning, this and the other name-based accessors below have
        // no extra handling; an unknown name throws an index exception from the array.
        columnType[getColumnIndex(columnName)] = type;
    }

    public int getColumnSize(int columnIndex) {
        return columnSize[columnIndex];
    }

    public int getColumnSize(String columnName) {
        return columnSize[getColumnIndex(columnName)];
    }

    public void setColumnSize(int columnIndex, int size) {
        columnSize[columnIndex] = size;
    }

    public void setColumnSize(String column, int size) {
        setColumnSize(getColumnIndex(column), size);
    }

    public int getColumnScale(int columnIndex) {
        return columnScale[columnIndex];
    }

    public int getColumnScale(String columnName) {
        return getColumnScale(getColumnIndex(columnName));
    }

    public void setColumnScale(int columnIndex, int size) {
        columnScale[columnIndex] = size;
    }

    public void setColumnScale(String column, int size) {
        setColumnScale(getColumnIndex(column), size);
    }

    /**
     * return true if entry allows modification
     */
    public boolean isWriteable(int columnIndex) {
        return isWriteable(getColumnName(columnIndex));
    }

    public boolean isWriteable(String columnName) {
        // Columns are writable by default; only names listed in readonly are not, and this
        // includes names that have no column.
        return !readonly.contains(columnName);
    }

    public void setWritable(String columnName, boolean writeable) {
        if (writeable) {
            readonly.remove(columnName);
        } else {
            readonly.add(columnName);
        }
    }

    public String getColumnName(int columnIndex) {
        return columnNames[columnIndex];
    }


    public boolean isCapitalised(String columnName) {
        return capitalise.contains(columnName);
    }

    public void setCapitalised(String... columnNames) {
        // This only adds names; nothing in this class removes a capitalised column.
        capitalise.addAll(Arrays.asList(columnNames));
    }

    /**
     * None null iff this column is of a discrete type.
     */
    public <T> DiscreteType<T> getDiscreteType(int columnIndex) {
        if (discreteTypes == null) {
            return null;
        }
        // The cast is unchecked, so a wrong T shows up only where the values are used.
        return (DiscreteType<T>) discreteTypes.get(getColumnName(columnIndex));
    }

    /**
     * None null iff this column is of a discrete type.
     */
    public <T> DiscreteType<T> getDiscreteType(String columnName) {
        if (discreteTypes == null) {
            return null;
        }
        return (DiscreteType<T>) discreteTypes.get(columnName);
    }

    public boolean isDiscreteType(String column) {
        return getDiscreteType(column) != null;
    }

    public void setDiscreteType(String columnName, DiscreteType<?> dt) {
        if (discreteTypes == null) {
            discreteTypes = new TreeMap<String, DiscreteType<?>>();
        }
        discreteTypes.put(columnName, dt);
    }

    public void setEnum(String columnName, Class<? extends Enum<?>> dt) {
        if (enums == null) {
            enums = new TreeMap<String, Class<? extends Enum<?>>>();
        }
        enums.put(columnName, dt);
    }

    public <T extends Enum<T>> void setDiscreteType(String columnName, T def) {
        if (discreteTypes == null) {
            discreteTypes = new TreeMap<String, DiscreteType<?>>();
        }
        // Builds an Enumerate type from def's class with def as the second argument; def must not
        // be null.
        DiscreteType<?> dt = new DiscreteType.Enumerate(def.getClass(), def);
        discreteTypes.put(columnName, dt);
    }

    public Class<? extends Enum<?>> getEnum(int columnIndex) {
        if (enums == null) {
            return null;
        }
        return enums.get(getColumnName(columnIndex));
    }

    /**
     * None null iff this column is of an enum type.
     */
    public Class<? extends Enum<?>> getEnum(String columnName) {
        if (enums == null) {
            return null;
        }
        return enums.get(columnName);
    }

    public boolean isEnum(String column) {
        return getEnum(column) != null;
    }

    public int getColumnCount() {
        return columnNames.length;
    }

    public String[] getKeyColumns() {
        return keyColumns;
    }

    public void setKeyColumns(String[] keyColumns) {
        // Stores the caller's array itself, so later changes to that array change the key columns.
        this.keyColumns = keyColumns;
    }

    public boolean isKeyColumn(int col) {
        // The index is turned into a name first, so the check is by name against keyColumns.
        return MArrays.contains(getColumnName(col), keyColumns);
    }

    public boolean isKeyColumn(String col) {
        return MArrays.contains(col, keyColumns);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // No separator follows the names, so two columns print as "[a, b]columns 2".
        sb.append(Arrays.toString(columnNames));
        sb.append("columns ").append(getColumnCount());
        return sb.toString();
    }
}
