/*
 * Wraps a source DataSet and overlays calculated columns, kept in a map by name, whose values come
 * from code rather than stored data. Reads, writes, editability and update checks for those names
 * go to the column object, and all other names go to the wrapped dataset. prepare prepares the
 * source, runs init, then re-adds metadata for any calculated column that is missing. Each
 * calculated column listens for changes to the columns it depends on and fires a cell update for
 * itself. The of methods build read-only columns from a row-index function, but a column only
 * takes part once it is passed to setCalculatedColumn.
 */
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

public class CalcDataSet extends ProxyDataSet {
    
	
	private Map<String,CalculatedColumn<?>> calculatedColumns=null;
	
	public CalcDataSet(DataSet source,DataSetWrapper.MetaData metaData,boolean autoDataSetRelay,boolean autoProperyChangeRelay) {
		super(source,metaData,autoDataSetRelay,autoProperyChangeRelay);
	}
	
	public CalcDataSet(DataSet source,DataSetWrapper.MetaData metaData) {
		super(source,metaData);
	}
	
	public CalcDataSet(DataSet source) {
		super(source);
	}
	
	@Override
	public void prepare() throws DataSetException {
		super.getDataSet().prepare();
		init();
		// Now fix the metadata as there could be new cols;
		if (calculatedColumns!=null) {
			// Source preparation and init can leave the metadata without the calculated columns,
			// so any missing one is re-added with the same 11 and 2 arguments that
			// setCalculatedColumn uses.
			for (String column:calculatedColumns.keySet()) if (!getMetaData().columnExists(column)) {
				CalculatedColumn<?> cc=calculatedColumns.get(column);
				getMetaData().addColumn(cc.COLUMN_NAME,cc.COLUMN_TYPE,11,2);
			}
		}
	}

	/**
	* Checks if this column is a calculated column
	*/
	protected boolean isCalculatedColumn(String colName) {
		// The map stays null until the first setCalculatedColumn call, so a dataset with no
		// calculated columns answers false here without allocating it.
		synchronized (getLock()) {
			if (calculatedColumns==null) return false;
			return calculatedColumns.containsKey(colName);
		}
	}
	
	@SuppressWarnings("unchecked")
	protected <T> CalculatedColumn<T> getCalculatedColumn(String colName) {
		synchronized (getLock()) {
			if (calculatedColumns==null) return null;
			return (CalculatedColumn<T>) calculatedColumns.get(colName);
		}
	}

	/**
	 * Registers the column in the metadata as not writable before storing it; a second column with
	 * the same name replaces the earlier one in the map.
	 */
	public void setCalculatedColumn(CalculatedColumn<?> cc) {
		synchronized (getLock()) {
			if (calculatedColumns==null) calculatedColumns=new HashMap<>();
			getMetaData().addColumn(cc.COLUMN_NAME,cc.COLUMN_TYPE,11,2);
			getMetaData().setWritable(cc.COLUMN_NAME,false);
			calculatedColumns.put(cc.COLUMN_NAME,cc);
		}
	}
	
	@Override
	public boolean isUpdated(int rowIndex,String colIndex) {
		// Calculated values are derived on each read, so they are never reported as updated.
		if (isCalculatedColumn(colIndex)) return false;
		return getDataSet().isUpdated(rowIndex,colIndex);
	}
	
	@Override
	public boolean isCellEditable(int rowIndex,String columnIndex) {
		// The READ_ONLY property overrides everything. Otherwise a calculated column decides for
		// itself, and for columns made by of() that answer is always false.
		Boolean ro=(Boolean) getProperty("uk.wellarix.mediamagic.data.DataSource.READ_ONLY");
		if (ro!=null && ro) return false;
		if (isCalculatedColumn(columnIndex)) {
			CalculatedColumn<?> cc=getCalculatedColumn(columnIndex);
			return cc.isEditable(rowIndex);
		}
		return getDataSet().isCellEditable(rowIndex,columnIndex);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public <T> T getValueAt(int rowIndex,String columnName) {
		if (isCalculatedColumn(columnName)) {
			CalculatedColumn<?> cc=getCalculatedColumn(columnName);
			// Computed fresh on every read through the column's get method.
			return (T) cc.getValue(rowIndex);
		}
		return getDataSet().getValueAt(rowIndex,columnName);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public <T> T getCachedValueAt(int rowIndex,String columnName) {
		if (isCalculatedColumn(columnName)) {
			CalculatedColumn<?> cc=getCalculatedColumn(columnName);
			// No value is stored for calculated columns, so the cached value is the same freshly
			// computed one as getValueAt returns.
			return (T) cc.getCachedValue(rowIndex);
		}
		return super.getCachedValueAt(rowIndex,columnName);
	}
	
	@SuppressWarnings({"rawtypes","unchecked"})
	@Override
	public void setValueAt(Object aValue,int rowIndex,String columnIndex,boolean userUpdate) throws IllegalStateException {
		if (isCalculatedColumn(columnIndex)) {
			CalculatedColumn cc=getCalculatedColumn(columnIndex);
			// For columns built by of(), set always throws UnsupportedOperationException.
			cc.setValue(aValue,rowIndex,userUpdate);
		}
		else getDataSet().setValueAt(aValue,rowIndex,columnIndex,userUpdate);
	}
	
	/***************************************************************************************************************
	*	Reposibly for calculated columns
	***************************************************************************************************************/
	protected abstract static class CalculatedColumn<T> implements DataSetListener {
		
		final String COLUMN_NAME;
		final DataSet.ColType COLUMN_TYPE;
		final boolean  EDITABLE;
		/**
		 * The owning dataset, used to register listeners and to fire this column's update events.
		 */
		private CalcDataSet dataSet;
		/**
		 * Stays null until dependsOn is called; dataChanged compares event columns against it.
		 */
		private String[] deps;
		
		protected CalculatedColumn(CalcDataSet ds,String columnName,boolean editable,DataSet.ColType type) {
			COLUMN_NAME=columnName;
			COLUMN_TYPE=type;
			EDITABLE=editable;
			setDataSet(ds);
		}
		
		/**
		* Registers the columns this column depends on and listens for their changes
		*/
		protected void dependsOn(String ... deps) {
			this.deps=deps;
			// One dependency registers a listener for that column only. Several register for all
			// columns, and dataChanged filters them; for example, with deps {"a","b"} a change to
			// "c" is ignored.
			if (deps.length==1) dataSet.addDataSetListener(deps[0],this);
			else dataSet.addDataSetListener(this);
		}
		
		@Override
		public void dataChanged(DataSetEvent e) {
			String col=e.getColumn();
			if (MArrays.contains(col,deps)) {
				// Reports the event's last row as changed in this column, with null as the old
				// value and a freshly computed new value.
				dataSet.fireCellUpdated(e.getLastRow(),COLUMN_NAME,e.isUserUpdate(),null,get(e.getLastRow()));
			}
		}
		
		public final void setDataSet(CalcDataSet ds) {
			this.dataSet=ds;
		}
		public CalcDataSet getDataSet() {
			return dataSet;
		}
		
		/**
		*	Returns the current value
		*/
		final T getValue(int row) {
			return get(row);
		}

		/**
		*	Returns the cached value, which is the current value
		*/
		final T getCachedValue(int row) {
			return get(row);
		}
		
		/**
		*	Sets the value
		*/
		final void setValue(T value,int row,boolean userUpdate) {
			 set(value,row,userUpdate);
		}

		/**
		*	Key methods
		*/
		public abstract T get(int row);
		public abstract void set(T value,int row,boolean userUpdate);
		
		/**
		 * Subclasses can override this to make editability depend on the row.
		 */
		protected boolean isEditable(int row) {
			return EDITABLE;
		}
	}
	
	/**
	 * Creates a new CalculatedColumn dependent on another one
	 */
	public <T> CalculatedColumn<T> of(String column,DataSet.ColType type,String dep,IntFunction<? extends T> f) {
		// Wraps the single dependency in a one-element array.
		return of(column,type,new String[]{dep},f);
	}
	
	/**
	 * Creates a new CalculatedColumn that is not editable and that depends on the following
	 */
	public <T> CalculatedColumn<T> of(String column,DataSet.ColType type,String [] deps,IntFunction<? extends T> f) {
         Objects.requireNonNull(f);
         // The instance initializer runs dependsOn during construction, so listeners are
         // registered on this dataset straight away, even though the column is not in the map
         // until setCalculatedColumn is called.
         return new CalculatedColumn<T>(this,column,false,type) {{ dependsOn(deps); }  

         	public void set(T value,int row,boolean userUpdate) {
         		 throw new UnsupportedOperationException();
         	}
         	public T get(int row) {
         		// The function receives the row index and is applied on every read.
         		return f.apply(row);
         	}
         };
     }
}
