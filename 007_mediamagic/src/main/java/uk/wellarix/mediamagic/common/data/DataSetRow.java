/*
 * Gives one view over a row of tabular data, with two implementations. Row is a handle that holds
 * only a data set and an index and passes every read, write and flag query to that data set.
 * Static has no data set: it reads each column through a supplied function and rejects writes. Row
 * checks that the data set is initialised and that the index is in range only through assertions,
 * so those checks run only when assertions are enabled.
 */
package uk.wellarix.mediamagic.common.data;

import java.util.function.Function;

public interface DataSetRow {


    /**
     * A row with no backing data set: it claims every column, reports index 0, has no keys and
     * never reports flags or updates.
     */
    class Static implements DataSetRow {

        /**
         * Called on every read with the column name; results are not cached.
         */
        private final Function<String, Object> getData;

        public Static(Function<String, Object> getData) {
            this.getData = getData;
        }

        @Override
        public int getRowIndex() {
            return 0;
        }


        @Override
        public boolean containsColumn(String col) {
            return true;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @SuppressWarnings({"unchecked"})
        @Override
        public <T> T get(String col) {
            return (T) getValue(col);
        }

        @Override
        public <T> T get(Enum<?> col) {
            return get(col.name());
        }

        @Override
        public <T> T getCachedValue(String col) {
            // There is no separate cache here, so a cached read is the same as a live read.
            return getValue(col);
        }

        @Override
        public <T> T getValue(String columnName) {
            T value = (T) getData.apply(columnName);
            return value;
        }

        @Override
        public void setValue(Object value, String columnName, boolean userUpdate) {
            throw new UnsupportedOperationException("Cannot set data to this row type");
        }

        @Override
        public boolean isFlagSet(Object flag) {
            return false;
        }

        @Override
        public boolean isUpdated(String col) {
            return false;
        }

        @Override
        public Object[] getKeys() {
            return new Object[0];
        }
    }

    /**
     * Holds no values of its own, so each read shows the data set's contents at that moment. The
     * index is fixed when the handle is built.
     */
    class Row<D extends DataSet> implements DataSetRow {

        private final int rowIndex;
        private final D dataSet;

        public Row(D dataSet, int rowIndex) {
            this.rowIndex = rowIndex;
            this.dataSet = dataSet;
        }

        protected D getDataSet() {
            return dataSet;
        }

        @Override
        public int getRowIndex() {
            return rowIndex;
        }

        @Override
        public boolean containsColumn(String col) {
            return dataSet.getMetaData().columnExists(col);
        }

        @Override
        public boolean isEmpty() {
            // Checks the column count of the whole data set, not whether this row's values are
            // empty.
            return dataSet.getColumnCount() == 0;
        }

        @SuppressWarnings({"unchecked"})
        @Override
        public <T> T get(String col) {
            return (T) getValue(col);
        }

        @Override
        public <T> T get(Enum<?> col) {
            // Looks up the column by the constant's name(), so the column must be named exactly
            // like the constant.
            return get(col.name());
        }

        @SuppressWarnings({"unchecked"})
        @Override
        public <T> T getCachedValue(String col) {
            assert dataSet.isInitialised();
            // Without assertions enabled, an index past the row count goes to the data set
            // unchecked.
            assert dataSet.getRowCount() > rowIndex : "row index " + rowIndex + " count " + dataSet.getRowCount();
            T value = (T) dataSet.getCachedValueAt(rowIndex, col);
            return value;
        }

        @SuppressWarnings({"unchecked"})
        @Override
        public <T> T getValue(String columnName) {
            assert dataSet.isInitialised();
            assert dataSet.getRowCount() > rowIndex : "row index " + rowIndex + " count " + dataSet.getRowCount();
            T value = (T) dataSet.getValueAt(rowIndex, columnName);
            return value;
        }

        @Override
        public void setValue(Object value, String columnName, boolean userUpdate) {
            // The userUpdate flag is passed to the data set unchanged.
            dataSet.setValueAt(value, rowIndex, columnName, userUpdate);
        }

        @Override
        public boolean isFlagSet(Object flag) {
            return dataSet.isFlagSet(rowIndex, flag);
        }

        @Override
        public boolean isUpdated(String col) {
            return dataSet.isUpdated(rowIndex, col);
        }

        @Override
        public Object[] getKeys() {
            // Returns the key that the data set holds for this row index.
            return dataSet.getKey(rowIndex);
        }
    }


    int getRowIndex();

    boolean isUpdated(String col);

    boolean containsColumn(String col);

    boolean isEmpty();

    boolean isFlagSet(Object flag);

    <T> T getValue(String columnName);

    <T> T get(String col);

    <T> T get(Enum<?> col);

    <T> T getCachedValue(String col);

    void setValue(Object value, String columnName, boolean userUpdate);

    Object[] getKeys();
}
