/*
 * Follows a two-level path: it observes the parent and, for the parent's current value, asks
 * extractor for a child observable whose value becomes the result. Invalidation at either level
 * invalidates this binding. On invalidation the child listener is removed, and the next
 * computeValue attaches to a freshly extracted child, so at most one child is listened to at a
 * time.
 */
package uk.wellarix.mediamagic.fx.binding;

import java.util.function.Function;

import javafx.beans.binding.ObjectBinding;
import javafx.beans.value.ObservableValue;

class SelectBinding<P, T> extends ObjectBinding<T> {

	final Function<? super P, ? extends ObservableValue<T>> extractor;

	private ObservableValue<T> child;
	private final ObservableValue<P> parent;

	/**
	 * The observer invalidates this binding whenever the current child invalidates.
	 */
	InvalidationObserver<SelectBinding<P, T>> observer = new InvalidationObserver<SelectBinding<P,T>>(this, ObjectBinding::invalidate);

	public SelectBinding(ObservableValue<P> parent, Function<? super P, ? extends ObservableValue<T>> extractor) {
		super();
		this.extractor = extractor;
		this.parent = parent;
		bind(parent);
	}

	@Override
	protected void onInvalidating() {
		super.onInvalidating();
		// Detaching here stops a replaced child from continuing to invalidate this binding.
		if(child!=null) {
			child.removeListener(observer);
			child = null;
		}
	}

	@Override
	protected T computeValue() {

		P pValue = parent.getValue();
		// A null parent value gives null and leaves no child attached.
		if(pValue==null) return null;
		child = extractor.apply(pValue);
		child.addListener(observer);
		return child.getValue();
	}
}
