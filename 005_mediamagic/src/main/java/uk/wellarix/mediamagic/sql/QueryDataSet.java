/*
 * Builds its DataSet on demand. It holds either a formatted SQL string, turned into a dataset by
 * SQLUtils.getDataSet, or a key array with a DataAdapter, turned into a DefaultDataSet. If a query
 * is set, it wins over the adapter. With neither one, createDataSet throws a DataSetException. The
 * query and the print metadata are read and written under the object's monitor.
 */
package uk.wellarix.mediamagic.sql;

import uk.wellarix.mediamagic.common.data.DataAdapter;
import uk.wellarix.mediamagic.common.data.DefaultDataSet;
import uk.wellarix.mediamagic.core.data.DataSet;
import uk.wellarix.mediamagic.core.data.DataSetException;
import uk.wellarix.mediamagic.core.data.PrintMetaData;
import uk.wellarix.mediamagic.core.sql.SQL;
import uk.wellarix.mediamagic.data.DeferredDataSet;

public class QueryDataSet extends DeferredDataSet {

	private String query;
	private String[] key;
	private DataAdapter dataAdapter;
	private PrintMetaData printMetaData = null;

	public QueryDataSet(String query, Object... args) {
		// The arguments are merged into the query by SQL.format before it is stored.
		setQuery(SQL.format(query, args));
	}

	public QueryDataSet(String[] key, DataAdapter query) {
		setDataAdapter(key, query);
	}

	public QueryDataSet() {
	}

	@Override
	public DataSet createDataSet() throws DataSetException {
		DataSet ds;
		if (getQuery() != null) {
			ds = SQLUtils.getDataSet(getQuery());
			return ds;
		} else if (getDataAdapter() != null) {
			DataAdapter da = getDataAdapter();
			return new DefaultDataSet(getKey(), da);
		} else
			throw new DataSetException("Missing query");
	}

	public DataAdapter getDataAdapter() {
		return dataAdapter;
	}

	/**
	 * The key and the adapter are set together, because createDataSet passes both to
	 * DefaultDataSet.
	 */
	public void setDataAdapter(String[] key, DataAdapter dataAdapter) {
		this.dataAdapter = dataAdapter;
		this.key = key;
	}

	public synchronized String getQuery() {
		return query;
	}

	public synchronized void setQuery(String query) {
		this.query = query;
	}

	public String[] getKey() {
		return key;
	}

	@Override
	public synchronized PrintMetaData getPrintMetaData() {
		return printMetaData;
	}

	public synchronized void setPrintMetaData(PrintMetaData printMetaData) {
		this.printMetaData = printMetaData;
	}

}
