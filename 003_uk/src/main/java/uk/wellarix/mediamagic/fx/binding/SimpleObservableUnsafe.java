/*
 * An Observable that notifies its listeners on every invalidate, with no valid state to reset.
 * Notification happens either at once on the calling thread or, with runLater, on the FX
 * application thread with bursts merged into one pass. Sources are attached through a weak
 * listener backed by a strong lambda held in a field, as in the relay.
 */
package uk.wellarix.mediamagic.fx.binding;

import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.WeakInvalidationListener;

public class SimpleObservableUnsafe implements Observable {

	ListenerHelper<InvalidationListener> helper = null;
	private InvalidationListener listener;
	private WeakInvalidationListener weakListener;
	final boolean runLater;

	/**
	 * An AtomicBoolean makes the check-and-set that queues a deferred pass atomic across calling
	 * threads.
	 */
	private AtomicBoolean skip = new AtomicBoolean(false);

	public SimpleObservableUnsafe() {
		this(false);
	}

	/**
	 * With runLater true, notifications are deferred to Platform.runLater; the no-argument
	 * constructor notifies immediately.
	 */
	public SimpleObservableUnsafe(boolean runLater) {
		super();
		this.runLater = runLater;
	}
	@Override
	public void addListener(InvalidationListener listener) {
		helper = ListenerHelper.addListener(helper, listener);
	}

	@Override
	public void removeListener(InvalidationListener listener) {
		helper = ListenerHelper.removeListener(helper, listener);
	}

	private void invalidateNow(){
		// The flag is cleared before listeners run, so an invalidation raised during notification
		// queues another pass and is not lost.
		skip.set(false);
		if(helper!=null){
			helper.forEach(l->l.invalidated(this));
		}
	}

	public void invalidate(){
		if(runLater){
			// coalesce invalidations until the queued one has run
			if(skip.compareAndSet(false, true)){
				Platform.runLater(this::invalidateNow);
			}
		} else {
			invalidateNow();
		}
	}

	public void bind(Observable ... os){
		for(Observable o : os){
			o.addListener(getWeakListener());
		}
		invalidate();
	}

	public void unbind(Observable ... os){
		for(Observable o : os){
			o.removeListener(getWeakListener());
		}
		invalidate();
	}

	/**
	 * Created once and reused, so that unbind removes the same weak listener that bind added.
	 */
	InvalidationListener getListener(){
		if(listener==null) listener = (o) -> invalidate();
		return listener;
	}

	InvalidationListener getWeakListener(){
		if(weakListener==null) weakListener = new WeakInvalidationListener(getListener());
		return weakListener;
	}
}
