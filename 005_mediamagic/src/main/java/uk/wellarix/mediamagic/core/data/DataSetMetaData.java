package uk.wellarix.mediamagic.core.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.data.DataSet.ColType;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.utils.MArrays;

/**
 * The Metadata for a {@link DataSet}
 * Contains details of the column names and types. As well as discrete types and UI customisations such as
 * capitalisation and setting columns as read-only
 */
public class DataSetMetaData {


    /**
     * Used only by getColumnIndex, to warn about lookups that fail.
     */
    private static final Logger log = MLogger.log(DataSetMetaData.class);

    protected TreeMap<String, Integer> columnNumbers;
    protected List<String> columnNames;
    protected ColType[] columnType;
    protected int[] columnSize;
    protected int[] columnScale;
    protected String[] keyColumns;

    private Set<String> capitalise;
    private Set<String> readonly;
    private TreeMap<String, DiscreteType<?>> discreteTypes = null;
    private TreeMap<String, Class<? extends Enum<?>>> enums = null;



    /**
     * The constructor takes this lock through getLoadingLock(), which a subclass may override. The
     * field initialiser runs before the constructor body, so the fallback lock is never null
     * there.
     */
    private final Object loadingLock = new Object();

    /**
     * Constructs an empty meta data with the columns to be initialised later
     */
    public DataSetMetaData() {
        // A subclass override of getLoadingLock or clear runs here, before that subclass's own
        // fields are set.
        synchronized (getLoadingLock()) {
            clear();
        }
    }

    /**
     * @return the lock for this meta data
     */
    public Object getLoadingLock() {
        return loadingLock;
    }


    /**
     * @return true if the current thread holds the
     *         underlying lock for this table
     */
    public final boolean isCurrentThread() {
        // True only inside a synchronized block on getLoadingLock(). For a wrapper, that is the
        // wrapped metadata's lock.
        return Thread.holdsLock(getLoadingLock());
    }




    /**
     * Allows for the manipulation of the column names
     * 
     * @param mapper the column name mapper function
     */
    public void updateColumnNames(Function<String, String> mapper) {
        // Readonly, capitalise and discrete-type entries are keyed by name, so they stay under the
        // old names after a rename.
        setColumnNames(columnNames.stream().map(mapper).collect(Collectors.toList()));
    }


    private void setColumnNames(String[] columnNames) {
        setColumnNames(Arrays.asList(columnNames));
    }

    /**
     * The list is copied, so later changes to the caller's list do not show here. A duplicate name
     * keeps the index of its last position in columnNumbers.
     */
    private void setColumnNames(List<String> columnNames) {
        this.columnNames = new ArrayList<>(columnNames.size());
        this.columnNames.addAll(columnNames);
        columnNumbers = new TreeMap<>();
        for (int i = 0; i < columnNames.size(); i++) {
            columnNumbers.put(this.columnNames.get(i), i);
        }
    }

    /**
     * writable must have at least as many entries as columnNames. A false entry adds the column to
     * readonly; a true entry never removes an existing readonly entry.
     */
    public void init(String[] columnNames, boolean[] writable, ColType[] columnType, int[] columnSize,
            int[] columnScale) {
        setColumnNames(columnNames);
        this.columnType = columnType;
        this.columnSize = columnSize;
        this.columnScale = columnScale;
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
        for (int i = 0; i < columnNames.length; i++) {
            if (!writable[i]) {
                setWritable(columnNames[i], false);
            }
        }
    }

    /**
     * Clears all the meta data
     */
    public void clear() {
        columnNumbers = new TreeMap<>();
        columnNames = new ArrayList<>();
        columnType = new ColType[0];
        columnSize = new int[0];
        columnScale = new int[0];
        capitalise = new TreeSet<>();
        readonly = new TreeSet<>();
        discreteTypes = null;
    }

    /**
     * Copies the meta data from the provided meta data
     * 
     * @param md the meta data to copy from
     */
    public void copy(DataSetMetaData md) {
        // Clearing first means capitalise and readonly start empty before the source entries are
        // added.
        clear();
        setColumnNames(md.columnNames);
        columnType = Arrays.copyOf(md.columnType, md.columnType.length);
        columnSize = Arrays.copyOf(md.columnSize, md.columnSize.length);
        columnScale = Arrays.copyOf(md.columnScale, md.columnScale.length);
        keyColumns = md.keyColumns == null ? null : Arrays.copyOf(md.keyColumns, md.keyColumns.length);
        capitalise.addAll(md.capitalise);
        readonly.addAll(md.readonly);
        if (md.discreteTypes != null) {
            // The map is new but the DiscreteType objects are shared with the source.
            discreteTypes = new TreeMap<>();
            discreteTypes.putAll(md.discreteTypes);
        }
    }

    public void addColumn(String columnNameRaw, ColType type) {
        String columnName = columnNameRaw;
        int oldColumns = getColumnCount();
        // With no size given, the column gets size Integer.MAX_VALUE and scale 0.
        addColumnAt(oldColumns, columnName, type, Integer.MAX_VALUE, 0);
    }

    public void addColumn(String columnName, ColType type, int size, int scale) {
        int oldColumns = getColumnCount();
        addColumnAt(oldColumns, columnName, type, size, scale);
    }

    /**
     * colIndex must be from 0 to getColumnCount(). columnNames.add throws for any other value
     * before any array is replaced.
     */
    public synchronized void addColumnAt(int colIndex, String columnName, ColType type, int size, int scale) {
        int oldColumns = getColumnCount();
        columnNames.add(colIndex, columnName);



        // Each array is rebuilt one entry longer with the new value at colIndex. For example, [a,
        // b, c] with colIndex 1 becomes [a, new, b, c].
        ColType[] newColType = new ColType[oldColumns + 1];
        MArrays.insertAt(columnType, newColType, colIndex);
        newColType[colIndex] = type;

        int[] newScale = new int[oldColumns + 1];
        MArrays.insertAt(columnScale, newScale, colIndex);
        newScale[colIndex] = scale;

        int[] newSize = new int[oldColumns + 1];
        MArrays.insertAt(columnSize, newSize, colIndex);
        newSize[colIndex] = size;

        columnType = newColType;
        // Every column from colIndex onwards shifts by one, so the whole name-to-index map is
        // rebuilt. In the example, b moves from 1 to 2.
        columnNumbers = new TreeMap<>();
        columnScale = newScale;
        columnSize = newSize;

        for (int i = 0; i < columnNames.size(); i++) {
            columnNumbers.put(columnNames.get(i), i);
        }
    }


    public synchronized void putColumnBefore(String before, String columnName, ColType type) {
        putColumnBefore(before, columnName, type, Integer.MAX_VALUE, 0);
    }

    public synchronized void putColumnAfter(String after, String columnName, ColType type) {
        putColumnAfter(after, columnName, type, Integer.MAX_VALUE, 0);
    }



    public synchronized void putColumnBefore(String before, String columnName, ColType type, int size,
            int scale) {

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

        // Inserting after "b" at index 1 puts the new column at index 2.
        addColumnAt(col + 1, columnName, type, size, scale);
    }


    /**
     * @return a cloned array of the column list
     */
    @Deprecated
    public String[] getColumns() {
        // A new array on every call, so writing to it does not change the columns.
        return columnNames.toArray(new String[columnNames.size()]);
    }

    /**
     * @return an unmodifiable list of the columns
     */
    public List<String> getColumnsList() {
        // This is a view of the current list. addColumnAt shows through it, but a later rename or
        // copy replaces the list, and an older view does not see the new one.
        return Collections.unmodifiableList(columnNames);
    }

    /**
     * @return true if the column exists else false
     */
    public boolean columnExists(String columnName) {
        return columnNumbers.containsKey(columnName);
    }



    /**
     * @param col the name of the column
     * @return The index of the column, -1 if it doesn't exist
     */
    public int getColumnIndex(String col) {
        // A null name throws here instead of returning -1.
        Objects.requireNonNull(col);
        Integer columnIndex = columnNumbers.get(col);
        if (columnIndex == null) {
            if (columnNumbers.isEmpty()) {
                log.warn("Attempt to get column number before initialised {}", getClass().getName());
                if (log.isDebugEnabled()) {
                    log.debug(MLogger.formatStachTrace());
                }
            } else {
                log.warn("Cannot find column {}", col);
                if (log.isDebugEnabled()) {
                    log.warn("Available columns are:  {}", getColumnsList());
                    log.debug(MLogger.formatStachTrace());
                }
            }
            // Unknown names give -1 rather than an exception. The by-name accessors then index the
            // arrays with -1 and throw ArrayIndexOutOfBoundsException.
            return -1;
        }
        return columnIndex.intValue();
    }



    public ColType getColumnType(int columnIndex) {
        return columnType[columnIndex];
    }

    public ColType getColumnType(String columnName) {
        try {
            return getColumnType(getColumnIndex(columnName));
        } catch (RuntimeException e) {
            // The exception is logged with the column name and rethrown unchanged.
            log.error("Error while lookin up column type for " + columnName);
            throw e;
        }
    }

    public void setColumnType(int columnIndex, ColType type) {
        columnType[columnIndex] = type;
    }

    public void setColumnType(String columnName, ColType type) {
        setColumnType(getColumnIndex(columnName), type);
    }

    public int getColumnSize(int columnIndex) {
        return columnSize[columnIndex];
    }

    public int getColumnSize(String columnName) {
        return getColumnSize(getColumnIndex(columnName));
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



    public boolean isWriteable(int columnIndex) {
        return isWriteable(getColumnName(columnIndex));
    }

    public boolean isWriteable(String columnName) {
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
        return columnNames.get(columnIndex);
    }


    /**
     * @return true if the column should be capalised
     */
    public boolean isCapitalised(String columnName) {
        return capitalise.contains(columnName);
    }

    /**
     * Sets which columns should have the text to be capitalised
     * 
     * @param columnNames the columns to be capitalised
     */
    public void setCapitalised(String... columnNames) {
        capitalise.addAll(Arrays.asList(columnNames));
    }

    /**
     * Returns the DiscreteType for the column that has the specified
     * valid values for this column
     * 
     * @param <T> the type of the data in the DiscreteType
     * @param columnIndex the column index of the value
     * @return null if there is no discrete type for this column
     */
    @SuppressWarnings("unchecked")
    public <T> DiscreteType<T> getDiscreteType(int columnIndex) {
        if (discreteTypes == null) {
            return null;
        }
        return (DiscreteType<T>) discreteTypes.get(getColumnName(columnIndex));
    }

    /**
     * Returns the DiscreteType for the column that has the specified
     * valid values for this column
     * 
     * @param <T> the type of the data in the DiscreteType
     * @param columnName the name of the column
     * @return null if there is no discrete type for this column
     */
    @SuppressWarnings("unchecked")
    public <T> DiscreteType<T> getDiscreteType(String columnName) {
        if (discreteTypes == null) {
            return null;
        }
        return (DiscreteType<T>) discreteTypes.get(columnName);
    }

    /**
     * @return true if the column has a discreteType
     */
    public boolean isDiscreteType(String column) {
        return getDiscreteType(column) != null;
    }

    /**
     * Sets the {@link DiscreteType} for the column
     * 
     * @param columnName the name of the column
     * @param dt the discrete type
     */
    public void setDiscreteType(String columnName, DiscreteType<?> dt) {
        if (discreteTypes == null) {
            discreteTypes = new TreeMap<>();
        }
        discreteTypes.put(columnName, dt);
    }

    /**
     * Sets the {@link Enum} for the column
     * 
     * @param columnName the name of the column
     * @param dt the enum
     */
    public void setEnum(String columnName, Class<? extends Enum<?>> dt) {
        if (enums == null) {
            enums = new TreeMap<>();
        }
        enums.put(columnName, dt);
    }



    /**
     * Sets the {@link DiscreteType} for the column
     * 
     * @param columnName the name of the column
     * @param def example value of the default value
     */
    @SuppressWarnings("unchecked")
    public <T extends Enum<T>> void setDiscreteType(String columnName, T def) {
        if (discreteTypes == null) {
            discreteTypes = new TreeMap<>();
        }
        DiscreteType<?> dt = new DiscreteType.Enumerate<T>((Class<T>) def.getClass(), def);
        discreteTypes.put(columnName, dt);
    }

    /**
     * @param columnIndex the column index
     * @return the enumeration set for the column, null if there is none
     */
    public Class<? extends Enum<?>> getEnum(int columnIndex) {
        if (enums == null) {
            return null;
        }
        return enums.get(getColumnName(columnIndex));
    }

    /**
     * @param columnName the column name
     * @return the enumeration set for the column, null if there is none
     */
    public Class<? extends Enum<?>> getEnum(String columnName) {
        if (enums == null) {
            return null;
        }
        return enums.get(columnName);
    }

    /**
     * @return true if the column has a enumeration set for it
     */
    public boolean isEnum(String column) {
        return getEnum(column) != null;
    }



    /**
     * @return the count of the columns
     */
    public int getColumnCount() {
        return columnNames.size();
    }



    public String[] getKeyColumns() {
        // This returns the stored array itself, and setKeyColumns stores the caller's array, so
        // changes on either side are shared.
        return keyColumns;
    }

    public void setKeyColumns(String[] keyColumns) {
        this.keyColumns = keyColumns;
    }

    public boolean isKeyColumn(int col) {
        return MArrays.contains(getColumnName(col), keyColumns);
    }

    public boolean isKeyColumn(String col) {
        return MArrays.contains(col, keyColumns);
    }

    /**
     * Tries baseColumn, then baseColumn_1, baseColumn_2 and so on. If "x" and "x_1" exist, the
     * result is "x_2".
     */
    public String createUniqueColumnName(String baseColumn) {
        String column = baseColumn;
        int i = 1;
        while (columnExists(column)) {
            column = baseColumn + "_" + i;
            // After 1000 tries the loop stops and returns baseColumn_1000, even if that name
            // already exists.
            if (++i > 1000)
                break;
        }
        return column;
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(columnNames.toString());
        sb.append("columns ").append(getColumnCount());
        return sb.toString();
    }

}
