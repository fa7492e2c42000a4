/*
 * Lazy cache: get returns the held value or calls generate, keeping the result only through a
 * SoftReference so the garbage collector may drop it, while a Swing timer (15 minutes by default)
 * calls clear. Generation runs outside the lock, so misses that happen at the same time may each
 * call generate; a null result throws NullPointerException.
 */
package uk.wellarix.mediamagic.sql;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.ref.SoftReference;

import javax.swing.Timer;

@Deprecated
public abstract class DataCache<DataType> {
	Timer timer;
	SoftReference<DataType> data;
	ActionListener clear = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			DataCache.this.clear();
		}
	};
	public DataCache() {
		this(15*60*1000);
	}
	public DataCache(int timeout) {
		timer = new Timer(timeout, clear);
	}
	protected abstract DataType generate();
	public DataType get() {
		DataType myData = null;
		synchronized (this) {
			if (data != null) myData = data.get();
		}
		if (myData == null) {
			DataType gData = generate();
			timer.restart();
			if(gData == null) throw new NullPointerException();
			synchronized (this) {
				data = new SoftReference<DataType>(gData);
				myData = gData;
			}
		}
		return myData;
	}
	public void clear() {
		synchronized (this) {
			if (data != null) data.clear();
			timer.stop();
		}
	}
}
