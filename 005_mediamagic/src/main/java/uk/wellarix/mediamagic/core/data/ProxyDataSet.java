/*
 * Wraps another DataSet and forwards nearly every call to it, so the proxy can stand in for the
 * source while optionally supplying its own metadata. Data and property change events from the
 * source are re-fired by relay listeners with this proxy as their source, so listeners registered
 * on the proxy see them. The lock passes through to a wrapped source's lock, otherwise to the
 * source object itself, so stacked proxies synchronise on the same object.
 */
package uk.wellarix.mediamagic.core.data;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Currency;

public class ProxyDataSet extends BaseDataSet implements DataSetWrapper {
	private final DataSet source;
	/**
	 * Optional. When it is null, getMetaData falls back to the source's metadata.
	 */
	private final MetaData metaDataWrapper;

	public ProxyDataSet(DataSet source) {
		this(source, null);
	}

	public ProxyDataSet(DataSet source, MetaData metaData) {
		this(source, metaData, true, true);
	}

	/**
	 * The two flags decide whether the relay listeners are registered on the source; both public
	 * constructors pass true for both. The metadata is linked back to this proxy before any
	 * listener is added.
	 */
	protected ProxyDataSet(DataSet source, MetaData metaData, boolean autoDataSetRelay,
			boolean autoProperyChangeRelay) {
		super();
		this.source = source;
		this.metaDataWrapper = metaData;
		if (metaDataWrapper != null) {
			metaDataWrapper.setDataSetWrapper(this);
		}
		if (autoDataSetRelay) {
			// The relay fields are instance initialisers, which run after super() and before this
			// body, so they are already set here even though they are declared at the end of the
			// class.
			this.source.addDataSetListener(dataListenerRelay);
		}
		if (autoProperyChangeRelay) {
			this.source.addPropertyChangeListener(propertyRelay);
		}
	}

	@Override
	public final Object getLock() {
		// Recursing through wrappers means a proxy of a proxy returns the innermost source's lock
		// rather than the middle proxy.
		if (source instanceof DataSetWrapper wrapper) {
			return wrapper.getLock();
		}
		return source;
	}

	@Override
	public void beforeSave() throws DataSetException {
		source.beforeSave();
	}

	@Override
	public DataSet getDataSet() {
		return source;
	}

	@Override
	public DataSetMetaData getMetaData() {
		if (metaDataWrapper != null) {
			return metaDataWrapper;
		}
		return source.getMetaData();
	}

	public void setMetaData(DataSetMetaData md) {
		// The metadata is set on the source. While a wrapper metadata is held, getMetaData still
		// returns the wrapper rather than this value.
		if (source instanceof AbstractDataSet ads) {
			ads.setMetaData(md);
		} else {
			throw new UnsupportedOperationException();
		}
	}

	@Override
	public String decorateColumnName(String colName) {
		return source.decorateColumnName(colName);
	}

	@Override
	public void delete(int rowIndex) throws DataSetException {
		source.delete(rowIndex);
	}

	@Override
	public DataSet getChild(String name) {
		return source.getChild(name);
	}

	@Override
	public boolean isChild(String name) {
		return source.isChild(name);
	}

	@Override
	public int getColumnCount() {
		return source.getColumnCount();
	}

	@Override
	public Object[] getKey(int row) {
		return source.getKey(row);
	}

	@Override
	public int getRowCount() {
		return source.getRowCount();
	}

	@Override
	public <T> T getValueAt(int rowIndex, String columnName) {
		return source.getValueAt(rowIndex, columnName);
	}

	/**
	 * Cached Values is designed for uses where values are not required for
	 * business logic but only for faster lookup, it is expected and usually
	 * necessary that this operates in O(columnName) iff needed
	 * @param <T>
	 * @return
	 */
	@Override
	public <T> T getCachedValueAt(int rowIndex, String columnName) {
		return source.getCachedValueAt(rowIndex,columnName);
	}
	
	/**
	 * If possible, just call getValueAt(row, String) // The business logic should be here
	 */
	@Override
	@Deprecated
	public final <T> T getValueAt(int rowIndex, int columnIndex) {
		return source.getValueAt(rowIndex, columnIndex);
	}

	@Override
	public void prepare() throws DataSetException {
		source.prepare();
		// Children are listed and fetched through the source. Each child is prepared only after
		// the source, while holding that child's metadata loading lock.
		for (String childName : this.getAllChildren()) {
			DataSet ds = getChild(childName);
			synchronized(ds.getMetaData().getLoadingLock()) {
				ds.prepare();
			}
		}
	}

	@Override
	public void init() throws DataSetException {
		source.init();
	}

	@Override
	public int insert(Object[] values) throws DataSetException {
		// This check runs only when assertions are enabled; otherwise the values go to the source
		// unchecked.
		assert (values.length == this.getColumnCount());
		return source.insert(values);
	}

	@Override
	public boolean isCellEditable(int rowIndex, String columnName) {
		// A READ_ONLY property of Boolean true, read through the source's properties, makes every
		// cell read-only whatever the source says. A null or false value defers to the source.
		Boolean ro = (Boolean) this
				.getProperty("uk.wellarix.mediamagic.data.DataSource.READ_ONLY");
		if (ro != null && ro == true) {
			return false;
		}
		return source.isCellEditable(rowIndex, columnName);
	}

	@Override
	public boolean isFlagSet(int row, Object flag) {
		return source.isFlagSet(row, flag);
	}

	@Override
	public boolean isInitialised() {
		return source.isInitialised();
	}

	@Override
	public boolean isReadOnDemand() {
		return source.isReadOnDemand();
	}

	@Override
	public boolean isUpdated(int rowIndex, String colIndex) {
		return source.isUpdated(rowIndex, colIndex);
	}

	@Override
	public void putChild(String name, DataSet dataSource) {
		source.putChild(name, dataSource);
	}

	@Override
	public void removeChild(String name) {
		source.removeChild(name);
	}

	@Override
	public boolean saveRequired() {
		return source.saveRequired();
	}

	@Override
	public void setUpdated(int rowIndex, String colIndex, boolean updated) {
		source.setUpdated(rowIndex, colIndex, updated);
	}

	@Override
	public void setUpdated(boolean updated) {
		source.setUpdated(updated);
	}

	@Override
	public void setValueAt(Object aValue, int rowIndex, String columnName,
			boolean userUpdate) throws IllegalStateException {
		source.setValueAt(aValue, rowIndex, columnName, userUpdate);
	}
	
	/**
	 * If possible, just call setValueAt(Object, row, String, boolean userUpdate) // The business logic should be here
	 */
	@Override
	@Deprecated
	public final void setValueAt(Object aValue, int rowIndex, int columnIndex,
			boolean userUpdate) throws IllegalStateException {
		source.setValueAt(aValue, rowIndex, columnIndex, userUpdate);
	}

	// ===== Method Forwards ===/
	@Override
	public Object[] getDefaultValues() throws DataSetException {
		return source.getDefaultValues();
	}

	@Override
	public String[] getAllChildren() {
		return source.getAllChildren();
	}

	@Override
	public Currency getCurrency(int rowIndex) {
		return source.getCurrency(rowIndex);
	}

	@Override
	public Object getProperty(String key) {
		return source.getProperty(key);
	}

	@Override
	public void setProperty(String key, Object value) {
		source.setProperty(key, value);
	}

	@Override
	public PrintMetaData getPrintMetaData() {
		return source.getPrintMetaData();
	}

	
	DataSetListener dataListenerRelay = new DataSetListener() {

		@Override
		public void dataChanged(DataSetEvent e) {
			// The new event wraps the original but names this proxy as its source, so a listener
			// on the proxy can compare the event's source with the set it registered on.
			fireDataSetEvent(new DataSetEvent(ProxyDataSet.this, e));
		}
	};
	PropertyChangeListener propertyRelay = new PropertyChangeListener() {

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			PropertyChangeEvent e = new PropertyChangeEvent(ProxyDataSet.this, evt.getPropertyName(),
					evt.getOldValue(), evt.getNewValue());
			// The propagation id is copied so the relayed event can still be matched to the
			// original change.
			e.setPropagationId(evt.getPropagationId());
			firePropertyChangeEvent(e);
		}
	};
}
