package uk.wellarix.mediamagic.data;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.IntFunction;

import uk.wellarix.mediamagic.core.data.DataSet;
import uk.wellarix.mediamagic.core.data.DataSetEvent;
import uk.wellarix.mediamagic.core.data.DataSetException;
import uk.wellarix.mediamagic.core.data.DataSetListener;
import uk.wellarix.mediamagic.core.data.DataSetWrapper;
import uk.wellarix.mediamagic.core.data.ProxyDataSet;
import uk.wellarix.mediamagic.core.utils.MArrays;

/**
 * A CalcDataSet provides a ProxyDataSet to which may add properties on the
 * fly. They are defined by passing a function which calculates a value based
 * upon another column or set of columns. They are marked as read only
 * 
 */
public class CalcDataSet extends ProxyDataSet
{
	/**
	 * Map holding any transient columns
	 */
	private Map<String, CalculatedColumn> calculatedColumns = null;
	
	public CalcDataSet(DataSet dataSet, DataSetWrapper.MetaData metaData, boolean autoDataSetRelay, 
			boolean autoProperyChangeRelay)
	{
		super(dataSet, metaData, autoDataSetRelay, autoProperyChangeRelay);
	}
	
	public CalcDataSet(DataSet dataSet, DataSetWrapper.MetaData metaData)
	{
		super(dataSet, metaData);
	}
	
	public CalcDataSet(DataSet dataSet)
	{
		super(dataSet);
	}
	
	/**
	 * For this wrapper we have to call the prepare method as some of our initial 
	 * columns may derive their data from a query which cannot be executed until 
	 * the data set has been loaded.
	 */
	@Override
	public void prepare() throws DataSetException
	{
		// The wrapped data set is prepared before init runs, so any column whose data comes from a
		// query sees loaded data.
		this.getDataSet().prepare();
		this.init();
	}
	
	/**
	 * Protected method to determine if the column name is defined as a calculated
	 * Column
	 * @param colName Name of column to check
	 * @return true if the column name is defined as a calculated column
	 */
	protected boolean isCalculatedColumn(String colName)
	{
		synchronized (this.getLock())
		{
			// The map stays null until the first setCalculatedColumn call, and until then no
			// column counts as calculated.
			if (calculatedColumns == null) return false;
			return calculatedColumns.containsKey(colName);
		}
	}
	
	/**
	 * Method to get the calculated column definition.
	 * @param colName Name of column to check
	 * @return the calculated column object or null if not defined as calculated.
	 */
	protected CalculatedColumn getCalculatedColumn(String colName)
	{
		synchronized (this.getLock())
		{
			if (calculatedColumns == null) return null;
			return calculatedColumns.get(colName);
		}
	}
	
	public void setCalculatedColumn(CalculatedColumn cc)
	{
			synchronized (this.getLock())
			{
				// The map is created lazily under the same lock that readers take.
				if (calculatedColumns == null) calculatedColumns = new HashMap<>();
				getMetaData().addColumn(cc.COLUMN_NAME, cc.COLUMN_TYPE, 11, 2);
				// A calculated column is always marked read only in the metadata, even when its
				// EDITABLE flag is true; isCellEditable asks the column itself instead.
				getMetaData().setWritable(cc.COLUMN_NAME, false);
				// A second column with the same name replaces the earlier map entry.
				calculatedColumns.put(cc.COLUMN_NAME, cc);
			}
	}
	
	@Override
	public boolean isUpdated (int rowIndex, String colIndex)
	{
		// Calculated values are derived rather than stored, so they never report as updated.
		if (this.isCalculatedColumn(colIndex)) return false;
		return this.getDataSet().isUpdated(rowIndex, colIndex);
	}
	
	@Override
	public boolean isCellEditable(int rowIndex, String columnIndex) 
	{
		// The READ_ONLY property overrides every column, including editable calculated ones. A
		// missing property means not read only.
		Boolean ro = (Boolean)getProperty("uk.wellarix.mediamagic.data.DataSource.READ_ONLY");
		if (ro != null && ro) return false;
		if (this.isCalculatedColumn(columnIndex))
		{
			CalculatedColumn cc = getCalculatedColumn(columnIndex);
			return cc.isEditable(rowIndex);
		}
		return this.getDataSet().isCellEditable(rowIndex, columnIndex);
	}
	
	@Override
	public <T> T getValueAt(int rowIndex, String columnName) 
	{
		if (this.isCalculatedColumn(columnName))
		{
			CalculatedColumn cc = getCalculatedColumn(columnName);
			// Calculated values are worked out again on every call, not stored.
			return cc.getValue(rowIndex);
		}
		else
		{
			T result = this.getDataSet().getValueAt(rowIndex, columnName);
			return result;
		}
	}
	
	@Override
	public <T> T getCachedValueAt(int rowIndex, String columnName)
	{
		if (this.isCalculatedColumn(columnName))
		{
			CalculatedColumn cc = getCalculatedColumn(columnName);
			// There is no cache for calculated columns: the cached value is computed the same way
			// as getValueAt.
			return cc.getCachedValue(rowIndex);
		}
		return super.getCachedValueAt(rowIndex, columnName);
	}
	
	@Override
	public void setValueAt(Object  aValue, int rowIndex, String columnIndex, boolean userUpdate) throws IllegalStateException 
	{
		if (this.isCalculatedColumn(columnIndex))
		{
			CalculatedColumn cc = getCalculatedColumn(columnIndex);
			// Columns built by of() throw UnsupportedOperationException here.
			cc.setValue(aValue, rowIndex, userUpdate);
		}
		else
		{
			this.getDataSet().setValueAt(aValue, rowIndex, columnIndex, userUpdate);
		}		
	}
	
	/**
	 * Each Calculated Column must extend this class in order to define a calculated
	 * column. Listeners of the data set receive cell updates for the calculated column
	 * whenever one of the columns it depends on changes.
	 *
	 */
	protected static abstract class CalculatedColumn implements DataSetListener
	{
		final String COLUMN_NAME;
		final DataSet.ColType COLUMN_TYPE;
		final boolean EDITABLE;
		
		private CalcDataSet dataSet;
		
		private String deps[];
		
		/**
		 * Constructor.
		 * @param ds owning dataSet
		 * @param columnName name of the column
		 * @param editable whether the column can be edited
		 * @param type type of the column
		 */
		protected CalculatedColumn(CalcDataSet ds, String columnName, boolean editable, DataSet.ColType type)
		{
			this.COLUMN_NAME = columnName;
			this.COLUMN_TYPE = type;
			this.EDITABLE = editable;
			this.setDataSet(ds);
		}
		
		/**
		 * With one dependency the listener is registered for that column only. With several, it
		 * hears every change and dataChanged filters by column. This needs dataSet to be set
		 * already, which the constructor does first.
		 */
		protected void dependsOn(String ... deps)
		{
			this.deps = deps;
			if (deps.length == 1)
			{
				this.dataSet.addDataSetListener(deps[0], this);
			}
			else
			{
				this.dataSet.addDataSetListener(this);
			}
		}
		
		@Override
		public void dataChanged(DataSetEvent e) 
		{
			String col = e.getColumn ();
			// Under the all-columns listener, events for columns not in deps are ignored here.
			if (MArrays.contains(col, deps))
			{
				// Only the event's last row is refreshed. The old value is passed as null because
				// the column keeps none.
				dataSet.fireCellUpdated(e.getLastRow(), COLUMN_NAME, e.isUserUpdate(), null, this.get(e.getLastRow()));
			}
		}

		final public void setDataSet(CalcDataSet ds)
		{
			this.dataSet = ds;
		}
		
		public CalcDataSet getDataSet()
		{
			return this.dataSet;
		}
		
		final <T> T getValue(int row) 
		{
			return get (row);
		}
		
		final <T> T getCachedValue(int row) 
		{
			return get (row);
		}
		
		final void setValue(Object value, int row, boolean userUpdate)
		{
			this.set(value, row, userUpdate);
		}
		

		/**
		 * Method to get a value
		 * @param row row index
		 * @return value of the row in the column
		 */
		public abstract <T> T get(int row);
		
		/**
		 * Set the value of the column at the row index
		 * @param value value to set
		 * @param row row index to set
		 * @param userUpdate indicates if the update is user initiated
		 */
		public abstract void set(Object value, int row, boolean userUpdate);
		
		boolean isEditable(int rowIndex){return EDITABLE;}
	}
	
	/**
	 * Method to create a new calculated column
	 * @param column name of the new column
	 * @param type type of the new column
	 * @param dep name of the column this new column depends on
	 * @param f function to generate the new column values
	 * @return calculated column instance
	 */
	public CalculatedColumn of(String column, DataSet.ColType type, 
			String dep, IntFunction<? extends Object> f)
	{
		// With a single dependency the column gets the column-specific listener.
		return of(column, type, new String[]{dep}, f);
	}
	
	/**
	 * Method to create a new calculated column
	 * @param column name of the new column
	 * @param type type of the new column
	 * @param deps array of columns this new column depends on
	 * @param f function to generate the new column values
	 * @return calculated column instance
	 */
	public CalculatedColumn of(String column, DataSet.ColType type, String[] deps, 
			IntFunction<? extends Object> f)
	{
		// A null function fails here, when the column is created, rather than on its first read.
		Objects.requireNonNull(f);
		 // The returned column is never editable and is not registered as calculated until it is
		 // passed to setCalculatedColumn. Its listener is added straight away, though.
		 return new CalculatedColumn(this, column, false, type)
		 {
			 {
				 // This instance initialiser runs after the CalculatedColumn constructor, so
				 // dataSet is already set when dependsOn uses it.
				 this.dependsOn(deps);
			 }
			 
             @Override
             public void set(Object value, int row, boolean userUpdate)
             {
                     throw new UnsupportedOperationException();
             }

             @Override
             public <T> T get(int row)
             {

                     // Unchecked cast: if the function's result does not match the caller's type,
                     // the ClassCastException is raised at the caller.
                     return (T)f.apply(row);
             }
     };
	}
}
