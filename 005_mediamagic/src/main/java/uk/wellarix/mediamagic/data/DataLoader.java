/*
 * Supplies a table's metadata and its rows as an Object array grid, and releases resources through
 * close.
 */
package uk.wellarix.mediamagic.data;

import uk.wellarix.mediamagic.core.data.DataSetException;
import uk.wellarix.mediamagic.core.data.DataSetMetaData;

public interface DataLoader {
	public DataSetMetaData getMetaData() throws DataSetException;
	public Object[][] getData();
	public void close() throws DataSetException;
}
