/*
 * Gives a single-row view of a DataSet. Row pairs a dataset with a row index fixed at construction
 * and passes every read, write, flag, update and key query to that dataset with the same index.
 * Static is a fixed row with no dataset: it answers reads from a function given to it and refuses
 * writes and metadata. In both classes, get(String), get(Enum) and Static's getCachedValue all
 * lead to getValue, so changing getValue changes every read path.
 */
package uk.wellarix.mediamagic.core.data;

import java.util.Currency;
import java.util.function.Function;

import uk.wellarix.mediamagic.core.utils.MCurrency;

/**
 * A Row of data in a {@link DataSet}
 */
public interface DataSetRow {

    /**
     * @return the row index
     */
    int getRowIndex();

    boolean isUpdated(String col);
    boolean containsColumn(String col);
    boolean isEmpty();
    boolean isFlagSet(Object flag);

    <T> T getValue(String columnName);
    <T> T get(String col);
    <T> T get(Enum<?> col);

    <T> T getCachedValue(String col);
    /**
     * The userUpdate flag is passed on to the dataset, which can use it to tell edits a user made
     * from edits made by the program.
     */
    void setValue(Object value, String columnName, boolean userUpdate);
    /**
     * Shorthand that always counts the write as a user update. Note that the argument order is the
     * reverse of setValue's.
     */
    default void set(String col, Object value) {
        setValue(value, col, true);
    }

    Object[] getKeys();

    Currency getCurrency();

    public DataSetMetaData getMetaData();



    /**
     * Data row from a DataSet
     *
     * @param <D> the DataSet type
     */
    public static class Row<D extends DataSet> implements DataSetRow {
        /**
         * The index is not adjusted later, so if rows are inserted or removed in the dataset, this
         * view reads whatever row now sits at that position.
         */
        private final int rowIndex;
        private final D dataSet;

        public Row(D dataSet, int rowIndex) {
            this.rowIndex = rowIndex;
            this.dataSet = dataSet;
        }

        protected final D getDataSet() {
            return dataSet;
        }

        @Override
        public final int getRowIndex() {
            return rowIndex;
        }

        @Override
        public DataSetMetaData getMetaData() {
            return dataSet.getMetaData();
        }

        @Override
        public Currency getCurrency() {
            return dataSet.getCurrency(rowIndex);
        }

        @Override
        public boolean containsColumn(String col) {
            return dataSet.getMetaData().columnExists(col);
        }

        @Override
        public boolean isEmpty() {
            // Checks the dataset's column count, not the values in this row. It is therefore true
            // for every row of a dataset that has no columns.
            return dataSet.getColumnCount() == 0;
        }

        @Override
        public <T> T get(String col) {
            return getValue(col);
        }

        @Override
        public <T> T get(Enum<?> col) {
            // Uses the enum constant's name() as the column name. A constant named STATUS only
            // finds a column spelled exactly STATUS, because the TreeMap lookup is case-sensitive.
            return get( col.name() );
        }

        @Override
        public <T> T getCachedValue(String col) {
            // These checks run only when assertions are enabled with -ea. Without them, a bad
            // index reaches the dataset unchecked.
            assert dataSet.isInitialised();
            assert dataSet.getRowCount() > rowIndex : "row index " + rowIndex + " count " + dataSet.getRowCount();
            return dataSet.getCachedValueAt(rowIndex, col);
        }

        @Override
        public <T> T getValue(String columnName) {
            assert dataSet.isInitialised();
            assert dataSet.getRowCount() > rowIndex : "row index " + rowIndex + " count " + dataSet.getRowCount();
            return dataSet.getValueAt(rowIndex, columnName);
        }

        @Override
        public void setValue(Object value, String columnName, boolean userUpdate) {
            dataSet.setValueAt(value, rowIndex, columnName, userUpdate);
        }

        @Override
        public boolean isFlagSet(Object flag)
        {
            return dataSet.isFlagSet(rowIndex, flag);
        }

        @Override
        public boolean isUpdated(String col) {
            return dataSet.isUpdated(rowIndex, col);
        }

        @Override
        public Object[] getKeys() {
            return dataSet.getKey(rowIndex);
        }



    }




    /**
     * A read-only row backed by a lookup function, for places that need the DataSetRow API without
     * a dataset.
     */
    public static class Static implements DataSetRow {

        private final Function<String, Object> getData;
        public Static(Function<String, Object> getData) {
            this.getData = getData;
        }

        @Override
        public int getRowIndex() {
            // There is only the one row, so its index is always 0.
            return 0;
        }

        @Override
        public boolean containsColumn(String col) {
            // Claims every column exists. Any name, known or not, goes to the lookup function,
            // which decides what comes back, for example null.
            return true;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public <T> T get(String col) {
            return getValue(col);
        }

        @Override
        public <T> T get(Enum<?> col) {
            return get( col.name() );
        }

        @Override
        public <T> T getCachedValue(String col) {
            return getValue(col);
        }

        @Override
        public Currency getCurrency() {
            return MCurrency.getDefaultCurrency();
        }

        @Override
        public DataSetMetaData getMetaData() {
            // There is no metadata behind this row, so code that asks for it must not be handed a
            // Static row.
            throw new UnsupportedOperationException();
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T> T getValue(String columnName) {
            return (T) getData.apply(columnName);
        }

        @Override
        public void setValue(Object value, String columnName, boolean userUpdate) {
            throw new UnsupportedOperationException("Cannot set data to this row type");
        }

        @Override
        public boolean isFlagSet(Object flag)
        {
            return false;
        }

        @Override
        public boolean isUpdated(String col) {
            return false;
        }

        @Override
        public Object[] getKeys() {
            // Returns an empty array rather than null, so callers can loop over the keys without a
            // null check.
            return new Object[]{};
        }
    }


}
