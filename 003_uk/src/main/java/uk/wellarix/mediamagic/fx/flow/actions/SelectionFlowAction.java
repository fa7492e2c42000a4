/*
 * Single-selection action whose step registers the selected TableKey, activates the given view and
 * advances the flow, using WithSelectionAction.createForView.
 */
package uk.wellarix.mediamagic.fx.flow.actions;

import java.util.function.BiFunction;
import java.util.function.Function;

import uk.wellarix.mediamagic.fx.data.TableKey;
import uk.wellarix.mediamagic.fx.flow.ContextBase;

public class SelectionFlowAction<T> extends WithSelectionAction<T> {
	
	public SelectionFlowAction(String name, Class<?> view, BiFunction<? super T, ContextBase, TableKey> getSelection) {
		super(name, getSelection, createForView(view));
	}

	/**
	 * Variant whose selector reads the key from the source alone and ignores the context.
	 */
	public SelectionFlowAction(String name, Class<?> view, Function<? super T, TableKey> getSelection) {
		super(name, getSelection, createForView(view));
	}

}
