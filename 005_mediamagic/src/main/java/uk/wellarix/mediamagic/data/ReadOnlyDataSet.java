/*
 * Base class for data sets that cannot be changed through the DataSet interface. Edits, deletes,
 * flag changes and beforeSave do nothing, and insert throws DataSetException. isUpdated and
 * saveRequired always return false, and column names are shown through Strings.prettyString.
 * Subclasses supply the data, and init marks the set initialised once the superclass setup has
 * finished.
 */
package uk.wellarix.mediamagic.data;

import uk.wellarix.mediamagic.core.data.AbstractDataSet;
import uk.wellarix.mediamagic.core.data.DataSetException;
import uk.wellarix.mediamagic.core.utils.Strings;

public abstract class ReadOnlyDataSet extends AbstractDataSet {

	/*
	 * (non-Javadoc)
	 * 
	 * @see uk.wellarix.mediamagic.core.data.AbstractDataSet#init()
	 */
	@Override
	public void init() throws DataSetException {
		super.init();
		// Runs only after super.init returns, so a DataSetException there leaves the set
		// uninitialised.
		setInitialised(true);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see uk.wellarix.mediamagic.core.data.AbstractDataSet#decorateColumnName(java.lang.String)
	 */
	@Override
	public String decorateColumnName(String colName) {
		return Strings.prettyString(colName);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see uk.wellarix.mediamagic.core.data.AbstractDataSet#delete(int)
	 */
	@Override
	public void delete(int rowIndex) throws DataSetException {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see uk.wellarix.mediamagic.core.data.AbstractDataSet#insert(java.lang.Object[])
	 */
	@Override
	public int insert(Object[] values) throws DataSetException {
		// Insert is the only mutator that fails loudly; other changes are silently ignored.
		throw new DataSetException("Cannot insert a row on this table");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see uk.wellarix.mediamagic.core.data.AbstractDataSet#isUpdated(int, java.lang.String)
	 */
	@Override
	public boolean isUpdated(int rowIndex, String colIndex) {
		return false;
	}

	/* (non-Javadoc)
	 * @see uk.wellarix.mediamagic.core.data.AbstractDataSet#saveRequired()
	 */
	@Override
	public boolean saveRequired() {
		// Returning false means save cascades that check saveRequired, such as saveAll, skip this
		// data set.
		return false;
	}

	/* (non-Javadoc)
	 * @see uk.wellarix.mediamagic.core.data.AbstractDataSet#beforeSave()
	 */
	@Override
	public void beforeSave() throws DataSetException {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see uk.wellarix.mediamagic.core.data.AbstractDataSet#setUpdated(int, java.lang.String, boolean)
	 */
	@Override
	public void setUpdated(int rowIndex, String colIndex, boolean updated) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see uk.wellarix.mediamagic.core.data.AbstractDataSet#setUpdated(boolean)
	 */
	@Override
	public void setUpdated(boolean updated) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see uk.wellarix.mediamagic.core.data.AbstractDataSet#setValueAt(java.lang.Object, int, java.lang.String, boolean)
	 */
	@Override
	public void setValueAt(Object value, int rowIndex, String columnIndex, boolean userUpdate) throws IllegalStateException {
	}

}
