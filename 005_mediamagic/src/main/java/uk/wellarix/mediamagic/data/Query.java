/*
 * Fills a new ArrayDataSet with the given key from a DataAdapter in one call: it wraps the set for
 * loading, loads metadata and then rows, and marks it initialised.
 */
package uk.wellarix.mediamagic.data;

import uk.wellarix.mediamagic.common.data.DataAdapter;
import uk.wellarix.mediamagic.core.data.ArrayDataSet;
import uk.wellarix.mediamagic.core.data.DataSetException;

public class Query {

	public static ArrayDataSet getDataSet(String[] key, DataAdapter da) throws DataSetException {
		ArrayDataSet result = new ArrayDataSet(key);
		PArrayDataSetAdapter pds = new PArrayDataSetAdapter(result);
		da.getMetaData(pds);
		da.getData(pds, 0, -1);
		result.setInitialised(true);
		return result;
	}

}
