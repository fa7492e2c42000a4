package uk.wellarix.mediamagic.fx.binding;

import java.lang.ref.WeakReference;
import java.util.Objects;

import javafx.beans.binding.Binding;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * This class implements ChangeListener interface and observes changes on the
 * specified binding. Basically it's invalidating binding as soon as changed
 * method is called. In order to avoid memory leaks, it's using weak reference to
 * the binding.
 * 
 */
public class BindingChangeObserver implements ChangeListener<Object>
{
	/**
	 * Weak, so this listener alone does not keep the binding alive.
	 */
	private final WeakReference<Binding<?>> ref;

	public BindingChangeObserver(final Binding<?> binding)
	{
		if (binding == null)
			throw new NullPointerException("Binding has to be specified.");
		this.ref = new WeakReference<>(binding);
	}

	@Override
	public void changed(final ObservableValue<? extends Object> observable, final Object oldValue,
	        final Object newValue)
	{
		final Binding<?> binding = ref.get();
		if (binding == null)
		{
			// Once the binding has been collected, the listener detaches itself on the next
			// change.
			observable.removeListener(this);
		}
		else
		{
			// Only real value changes invalidate. Equal old and new values are ignored.
			if (!Objects.equals(oldValue, newValue))
			{
				binding.invalidate();
			}
		}
	}
}
