/*
 * Keeps data set listeners, with an optional child instance per column name, and delivers events
 * to them. An event for ALL_COLUMNS reaches the top-level listeners and every column child; any
 * other event reaches the top-level listeners and the child for that column. Listeners that are
 * SyncDataSetListener run on the firing thread, and the rest are queued on the AWT event queue.
 */
package uk.wellarix.mediamagic.data;

import java.awt.EventQueue;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import uk.wellarix.mediamagic.core.data.DataSetEvent;
import uk.wellarix.mediamagic.core.data.DataSetListener;

public class DataSetListenerSupportold {

	/**
	 * Copy-on-write, so firing iterates over a snapshot while listeners are added or removed.
	 */
	List<DataSetListener> listeners = new CopyOnWriteArrayList<DataSetListener>();

	Object columnListenersLock = new Object();
	/**
	 * Created lazily under columnListenersLock on the first column registration; null means no
	 * column listeners exist.
	 */
	Map<String, DataSetListenerSupportold> columnListeners = null;

	/**
	 * Null listeners are rejected with NullPointerException even when assertions are off.
	 */
	public void addDataSetListener( DataSetListener l) {
		assert l != null;
		if (l == null) {
			throw new NullPointerException();
		}
		listeners.add(l);
	}

	public void addDataSetListener(String columnName, DataSetListener l) {
		DataSetListenerSupportold s = createAndGetChild(columnName);
		s.addDataSetListener(l);
	}

	public void removeDataSetListener(DataSetListener l) {
		listeners.remove(l);
	}
	
	/**
	 * Does not create a child, so removing a listener from an unknown column does nothing.
	 */
	public void removeDataSetListener(String columnName, DataSetListener l) {
		DataSetListenerSupportold s = getChild(columnName);
		if(s != null) s.removeDataSetListener(l);
		
	}

	public void fireDataSetEvent(DataSetEvent e) {

		String col = e.getColumn();
		
		if(col == DataSetEvent.ALL_COLUMNS) {
			fireDataSetEvent0(e);
			// Takes a snapshot of the column names so the children are fired outside the lock.
			String[] children = getChildren();
			if(children != null) {
				for(String cName: children) {
					DataSetListenerSupportold dsls = getChild(cName);
					if(dsls != null)
						dsls.fireDataSetEvent0(e);
				}
			}
		}
		else {
			fireDataSetEvent0(e);
			DataSetListenerSupportold s = getChild(col);
			if(s != null) s.fireDataSetEvent0(e);
		}
	}

	private void fireDataSetEvent0(DataSetEvent e) {
		/*
		 *  Synchronous listeners are called directly, all others are scheduled on the AWT event queue.
		 */
		for(DataSetListener l : listeners) {
			
			if(l instanceof SyncDataSetListener)
				l.dataChanged(e);
			else {
				
				// Queued delivery means these listeners run on the AWT thread, after
				// fireDataSetEvent has returned.
				EventQueue.invokeLater(new Runnable() {
					
					@Override
					public void run() {
						
						if(l == null)
							System.out.println("+++++++++++++++++ NULL LISTENER +++++++++++++++++++");
						else
							l.dataChanged(e);
					}
				});
			}
		}
	}

	private DataSetListenerSupportold getChild(String columnName) {

		synchronized(columnListenersLock) {
			if(columnListeners == null) return null;

			return columnListeners.get(columnName);
		}
	}

	private DataSetListenerSupportold createAndGetChild(String columnName) {
		synchronized(columnListenersLock) {
			if(columnListeners == null) {
				columnListeners = new HashMap<String, DataSetListenerSupportold>();
			}

			DataSetListenerSupportold l = columnListeners.get(columnName);
			if(l == null) {
				l = new DataSetListenerSupportold();
				columnListeners.put(columnName, l);
			}

			return l;
		}
	}
	private String[] getChildren() {
		synchronized(columnListenersLock) {
			if(columnListeners == null) return null;
			Set<String> c = columnListeners.keySet();
			return c.toArray(new String[c.size()]);
		}

	}


}
