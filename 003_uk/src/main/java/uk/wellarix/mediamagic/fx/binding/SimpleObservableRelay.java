/*
 * An Observable that relays invalidations from any number of source observables to its own
 * listeners. Like a binding, it fires once and then stays quiet until validate is called. Sources
 * hold only a weak listener, while the strong lambda is kept in a field so that listener stays
 * reachable for as long as the relay lives.
 */
package uk.wellarix.mediamagic.fx.binding;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.WeakInvalidationListener;

public class SimpleObservableRelay implements Observable {

	ListenerHelper<InvalidationListener> helper = null;
	private InvalidationListener listener;
	private WeakInvalidationListener weakListener;
	private boolean invalidated=false;
	@Override
	public void addListener(InvalidationListener listener) {
		helper = ListenerHelper.addListener(helper, listener);
	}

	@Override
	public void removeListener(InvalidationListener listener) {
		helper = ListenerHelper.removeListener(helper, listener);
	}

	/**
	 * Only the first call after validate notifies listeners; later calls are dropped until
	 * validate clears the flag.
	 */
	public void invalidate(){
		if(!invalidated) {
			invalidated = true;
			if(helper!=null){
				helper.forEach(l->l.invalidated(this));
			}
		}
	}

	public void validate(){
		invalidated = false;
	}

	/**
	 * Both bind and unbind end with invalidate, because the set of sources has changed.
	 */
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
	 * Created once and reused, so that removeListener in unbind finds the same instance that bind
	 * added.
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
