/*
 * Describes an object that wraps a DataSet and exposes its lock and a row-index mapping. The
 * nested MetaData class hands nearly every metadata read and write to the wrapped dataset's own
 * metadata, so the wrapper and the dataset share one set of columns, types, flags and key columns.
 * setDataSetWrapper must be called before most methods are used, because nearly every override
 * uses wrapped with no null check. Only clear and getLoadingLock handle a missing wrapper.
 */
package uk.wellarix.mediamagic.core.data;

import uk.wellarix.mediamagic.core.data.DataSet.ColType;

public interface DataSetWrapper {

    DataSet getDataSet();

    Object getLock();

    /**
     * The default maps a row one to one, so wrapper row 3 is model row 3. A wrapper that sorts or
     * filters can override this to return the underlying index instead.
     */
    public default int convertToIndexToModel(int row) {
        return row;
    }

    /**
     * The MetaData for a Wrapped DataModel.
     */
    public static class MetaData extends DataSetMetaData {
        /**
         * Stays null from construction until setDataSetWrapper is called.
         */
        private DataSetWrapper wrapped;

        protected void setDataSetWrapper(DataSetWrapper wrapped) {
            this.wrapped = wrapped;
        }


        /**
         * The four-argument addColumn and the putColumnBefore and putColumnAfter methods are not
         * overridden. They still reach the wrapped dataset, because they only call getColumnCount,
         * getColumnIndex and addColumnAt, which are all overridden here.
         */
        @Override
        public void addColumn(String columnName, ColType type) {
            wrapped.getDataSet().getMetaData().addColumn(columnName, type);
        }

        @Override
        public void addColumnAt(int colIndex, String columnName, ColType type, int size, int scale) {
            wrapped.getDataSet().getMetaData().addColumnAt(colIndex, columnName, type, size, scale);
        }

        @Override
        public void clear() {
            // The superclass constructor calls clear() before the wrapper can be set. This null
            // check is what lets that constructor finish.
            if (wrapped != null) {
                wrapped.getDataSet().getMetaData().clear();
            }
        }

        @Override
        public boolean columnExists(String columnName) {
            return wrapped.getDataSet().getMetaData().columnExists(columnName);
        }

        @Override
        public void copy(DataSetMetaData md) {
            wrapped.getDataSet().getMetaData().copy(md);
        }

        @Override
        public Object getLoadingLock() {
            // The superclass constructor synchronizes on this lock while wrapped is still null, so
            // at that point the wrapper's own lock is used. Once the wrapper is set, the wrapped
            // dataset's lock is used instead, and the inherited isCurrentThread checks that lock.
            if (wrapped == null)
                return super.getLoadingLock();

            return wrapped.getDataSet().getMetaData().getLoadingLock();
        }

        @Override
        public boolean equals(Object obj) {
            // The shown DataSetMetaData does not override equals, so this is true exactly when obj
            // is the wrapped dataset's own metadata object.
            return wrapped.getDataSet().getMetaData().equals(obj);
        }

        @Override
        public int getColumnCount() {
            return wrapped.getDataSet().getMetaData().getColumnCount();
        }

        /**
         * The String overloads such as getColumnSize(String) and getColumnType(String) are
         * inherited. They first call this method, then the overridden index-based getter, so their
         * results also come from the wrapped dataset.
         */
        @Override
        public int getColumnIndex(String col) {
            return wrapped.getDataSet().getMetaData().getColumnIndex(col);
        }

        @Override
        public String getColumnName(int columnIndex) {
            return wrapped.getDataSet().getMetaData().getColumnName(columnIndex);
        }

        @Override
        public String[] getColumns() {
            return wrapped.getDataSet().getMetaData().getColumns();
        }

        @Override
        public int getColumnScale(int columnIndex) {
            return wrapped.getDataSet().getMetaData().getColumnScale(columnIndex);
        }

        @Override
        public int getColumnSize(int columnIndex) {
            return wrapped.getDataSet().getMetaData().getColumnSize(columnIndex);
        }

        @Override
        public ColType getColumnType(int columnIndex) {
            return wrapped.getDataSet().getMetaData().getColumnType(columnIndex);
        }

        @Override
        public <T> DiscreteType<T> getDiscreteType(int columnIndex) {
            return wrapped.getDataSet().getMetaData().getDiscreteType(columnIndex);
        }

        @Override
        public <T> DiscreteType<T> getDiscreteType(String columnName) {
            return wrapped.getDataSet().getMetaData().getDiscreteType(columnName);
        }

        @Override
        public Class<? extends Enum<?>> getEnum(String columnName) {
            return wrapped.getDataSet().getMetaData().getEnum(columnName);
        }

        @Override
        public Class<? extends Enum<?>> getEnum(int columnIndex) {
            return wrapped.getDataSet().getMetaData().getEnum(columnIndex);
        }

        @Override
        public String[] getKeyColumns() {
            return wrapped.getDataSet().getMetaData().getKeyColumns();
        }

        @Override
        public int hashCode() {
            // Matches the hash code of the wrapped dataset's metadata, to go with equals above.
            return wrapped.getDataSet().getMetaData().hashCode();
        }

        @Override
        public void init(String[] columnNames, boolean[] writable, ColType[] columnType, int[] columnSize,
                int[] columnScale) {
            // Lengths are checked by the wrapped metadata. It throws IllegalArgumentException if
            // the type, size or scale array lengths differ from the number of column names.
            wrapped.getDataSet().getMetaData().init(columnNames, writable, columnType, columnSize, columnScale);
        }

        @Override
        public boolean isCapitalised(String columnName) {
            return wrapped.getDataSet().getMetaData().isCapitalised(columnName);
        }

        @Override
        public boolean isDiscreteType(String column) {
            return wrapped.getDataSet().getMetaData().isDiscreteType(column);
        }

        @Override
        public boolean isEnum(String column) {
            return wrapped.getDataSet().getMetaData().isEnum(column);
        }

        @Override
        public boolean isKeyColumn(int col) {
            return wrapped.getDataSet().getMetaData().isKeyColumn(col);
        }


        @Override
        public boolean isWriteable(int columnIndex) {
            return wrapped.getDataSet().getMetaData().isWriteable(columnIndex);
        }

        @Override
        public boolean isWriteable(String columnName) {
            return wrapped.getDataSet().getMetaData().isWriteable(columnName);
        }

        @Override
        public void setCapitalised(String... columnNames) {
            wrapped.getDataSet().getMetaData().setCapitalised(columnNames);
        }

        @Override
        public void setColumnScale(int columnIndex, int size) {
            wrapped.getDataSet().getMetaData().setColumnScale(columnIndex, size);
        }

        @Override
        public void setColumnSize(int columnIndex, int size) {
            wrapped.getDataSet().getMetaData().setColumnSize(columnIndex, size);
        }

        @Override
        public void setColumnType(int columnIndex, ColType type) {
            wrapped.getDataSet().getMetaData().setColumnType(columnIndex, type);
        }

        @Override
        public void setDiscreteType(String columnName, DiscreteType<?> dt) {
            wrapped.getDataSet().getMetaData().setDiscreteType(columnName, dt);
        }

        @Override
        public void setEnum(String columnName, Class<? extends Enum<?>> e) {
            wrapped.getDataSet().getMetaData().setEnum(columnName, e);
        }

        @Override
        public void setKeyColumns(String[] keyColumns) {
            wrapped.getDataSet().getMetaData().setKeyColumns(keyColumns);
        }

        @Override
        public void setWritable(String columnName, boolean writeable) {
            wrapped.getDataSet().getMetaData().setWritable(columnName, writeable);
        }

        @Override
        public String toString() {
            // Prints the wrapper object itself, not its column list.
            return wrapped.toString();
        }

    }


}
