package uk.wellarix.mediamagic.data;

import uk.wellarix.mediamagic.common.data.WrapDataSet;
import uk.wellarix.mediamagic.core.data.DataSet;
import uk.wellarix.mediamagic.core.data.DataSetException;

/**
 * A DeferredDataSet is a DataSet that is used a proxy for another dataSet that requires
 * computation to create it. The DeferredDataSet only makes use of the inner dataSet when
 * the user asks for the data to be returned. This aims to reduce the time taken to
 * create user interfaces for data that requires a lot of processing 
 *
 */
public abstract class DeferredDataSet extends WrapDataSet
{
	/**
	 * Constructor for creating a simple dataset. By default it is not ready for use
	 * and prepare must be called
	 */
	public DeferredDataSet()
	{
		// Starts on the shared empty data set. isInitialised relies on comparing identity with it.
		super(DataUtils.getEmptyDataSet());
	}
	
	@Override
	public void prepare() throws DataSetException
	{
		// The new data set is swapped in before super.prepare, which runs under that data set's
		// loading lock.
		DataSet ds = this.createDataSet();
		this.setDataSet(ds);
		synchronized (ds.getMetaData().getLoadingLock())
		{
			super.prepare();
		}
		
		// Fired after preparing, so listeners see the new structure.
		this.fireDataStructureChanged(0);
	}
	
	@Override
	public boolean isInitialised()
	{
		// If createDataSet returns the shared empty data set itself, this stays false.
		if (this.getDataSet() == DataUtils.getEmptyDataSet()) return false;
		return true;
	}
	
	@Override
	public void init() throws DataSetException
	{
		// All loading happens in prepare, so init does nothing.
		return;
	}
	
	/**
	 * must be implemented in deriving classes so that a data set can be created
	 * @return the created dataSet
	 * @throws DataSetException 
	 */
	public abstract DataSet createDataSet() throws DataSetException;
	
	@Override
	public boolean isCellEditable(int rowIndex, String columnIndex)
	{
		// No cell is ever editable, whatever the inner data set allows.
		return false;
	}
}
