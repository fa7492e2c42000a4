package uk.wellarix.mediamagic.sql;

import java.util.List;

import uk.wellarix.mediamagic.core.data.ArrayDataSet;
import uk.wellarix.mediamagic.core.data.DataSet;
import uk.wellarix.mediamagic.core.data.DataSetMetaData;

/**
 * An array-backed data set whose metadata refines column types from column name suffixes.
 */
public class SQLArrayDataSource extends ArrayDataSet {

	/**
	 * The Class SQLMetaData.
	 * <br/>
	 * Derives currency and percent column types from the column name suffixes.
	 */
	private static class SQLMetaData extends DataSetMetaData{
        @Override
        public DataSet.ColType getColumnType(int columnIndex){
            ColType type = super.getColumnType(columnIndex);
            String colName = getColumnName(columnIndex);
            // A BIGDECIMAL ending "_c" becomes CURRENCY, for example "total_c". With "_p", DOUBLE
            // becomes PERCENT_DOUBLE and BIGDECIMAL becomes PERCENT_BIG_DECIMAL. All other types
            // are returned unchanged.
            if(type==ColType.BIGDECIMAL && colName.endsWith("_c")){
                return ColType.CURRENCY;
            }
            if(type==ColType.DOUBLE && colName.endsWith("_p")){
                return ColType.PERCENT_DOUBLE;
            }
            if(type==ColType.BIGDECIMAL && colName.endsWith("_p")){
                return ColType.PERCENT_BIG_DECIMAL;
            }
            return type;
        }
    }

    /**
     * Instantiates a new SQL array data source.
     *
     * @param data     The data
     * @param colNames The column names
     * @param type     The types
     * @param key      The key
     */
    public SQLArrayDataSource(Object[][] data, String[] colNames, DataSet.ColType[] type,
                              String[] key) {
        super(new SQLMetaData());
        // Data is loaded under the metadata loading lock, so code taking the same lock never sees
        // a half-filled set.
        synchronized (getMetaData().getLoadingLock()) {
            setData(data, colNames, type, key);
        }
    }
    /**
     * Instantiates a new SQL array data source.
     *
     * @param data     The data
     * @param colNames The column names
     * @param type     The types
     * @param key      The key
     */
    public SQLArrayDataSource(List<Object[]> data, String[] colNames, DataSet.ColType[] type,
                              String[] key) {
        super(new SQLMetaData());
        synchronized (getMetaData().getLoadingLock()) {
            setData(data, colNames, type, key);
        }
    }

    /**
     * Instantiates a new SQL array data source.
     *
     * @param ds The DataSet
     */
    public SQLArrayDataSource(ArrayDataSet ds) {
        super(new SQLMetaData());
        synchronized (getMetaData().getLoadingLock()) {
            copy(ds);
        }
    }

    /**
     * Takes the column name and converts it to an SQL table.column pair.
     *
     * @param colName
     *            The column name to convert
     * @return The table.column pair
     */
    @Override
    public synchronized String decorateColumnName(String colName) {
        return uk.wellarix.mediamagic.core.sql.SQLUtils.decorateColumnName(colName);
    }
}
