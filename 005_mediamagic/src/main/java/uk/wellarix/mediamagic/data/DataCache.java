/*
 * Lazily builds a value with generate and holds it through a SoftReference, so the garbage
 * collector may drop it and the next get rebuilds it. A Swing Timer started on each generation
 * calls clear after the timeout, by default 1000*60*15 = 900000 ms, or 15 minutes. clear drops the
 * value and stops the timer.
 */
package uk.wellarix.mediamagic.data;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.ref.SoftReference;

import javax.swing.Timer;

public abstract class DataCache<DataType> {

	Timer timer;
	SoftReference<DataType> data;
	
	ActionListener clear=new ActionListener() { 
		public void actionPerformed(ActionEvent e) {
			DataCache.this.clear();
		}
	};
	
	
	public DataCache() {
		this(1000*60*15);
	}
	
	public DataCache(int timeout) {
		timer=new Timer(timeout,clear);
	}
	
	/**
	* This method must be implemented by the sub class
	* for generating the data to be cached.
	*/
	abstract protected DataType generate();
	
	public DataType get() {
		DataType myData=null;
		synchronized (this) {
			if (data!=null) myData=data.get();
		}	
		if (myData==null) {
			// generate runs outside the lock, so concurrent callers that both see no value may
			// each generate, and the last one stored wins. A null result throws and is not cached.
			DataType gData=generate();
			timer.restart();
			if (gData==null) throw new NullPointerException();
			synchronized (this) {
				data=new SoftReference<>(gData);
				myData=gData;
			}
		}
		return myData;

	}
	
	public void clear() {
		synchronized (this) {
			if (data!=null) {
				data.clear();
			}
			timer.stop();
		}
	}
	
	
	
	/**
	 * Demo that reads the cached string once a second.
	 */
	public static void main(String[] args) throws InterruptedException {
		DataCache<String> d=new DataCache<String>() {
			protected String generate() {
				return "This is a test string";
			}
		};
		for (int i=0;i<1000;i++) {
			Thread.sleep(1000);
			System.out.println("Reading "+d.get());
		}
	}
}
