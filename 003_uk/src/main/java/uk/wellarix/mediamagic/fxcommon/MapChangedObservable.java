/*
 * Listens to a map and invalidates itself, through its superclass, whenever an entry is added or
 * removed; replacing a value reports both an addition and a removal.
 */
package uk.wellarix.mediamagic.fxcommon;

import javafx.collections.MapChangeListener;

import uk.wellarix.mediamagic.fx.binding.SimpleObservableUnsafe;

public class MapChangedObservable extends SimpleObservableUnsafe implements MapChangeListener<Object, Object> {

	@Override
	public void onChanged(Change<? extends Object, ? extends Object> change) {
		if (change.wasAdded() || change.wasRemoved())
			invalidate();
	}

}
