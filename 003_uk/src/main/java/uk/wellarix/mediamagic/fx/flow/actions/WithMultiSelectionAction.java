/*
 * Named action that needs one or more selected table keys. On execute, getSelection reads the keys
 * from the source and hands them to a WithMultiSelection step. When no keys are selected it shows
 * a selection error on the root node instead. DEFAULT reads keys from a TableKeySelectable source,
 * and createForView builds a step that opens a view.
 */
package uk.wellarix.mediamagic.fx.flow.actions;

import java.util.Collection;
import java.util.function.Function;

import uk.wellarix.mediamagic.fx.control.TableKeySelectable;
import uk.wellarix.mediamagic.fx.data.TableKey;
import uk.wellarix.mediamagic.fx.flow.FXErrors;
import uk.wellarix.mediamagic.fx.flow.Flow;
import uk.wellarix.mediamagic.fx.flow.ViewContext;

public class WithMultiSelectionAction<T> extends FlowActionBase<T> {
	private final Function<? super T, ? extends Collection<TableKey>> getSelection;
	private final WithMultiSelection<? super T> action;

	public WithMultiSelectionAction(String name, Function<? super T, ? extends Collection<TableKey>> getSelection, WithMultiSelection<? super T> action) {
		super(name);
		this.getSelection = getSelection;
		this.action = action;
	}

	public WithMultiSelectionAction(Enum<?> name, Function<? super T, ? extends Collection<TableKey>> getSelection, WithMultiSelection<? super T> action) {
		this(Flow.enumToActionName(name), getSelection, action);
	}

	@Override
	public final void execute(T source, Flow flow, ViewContext context) {
		Collection<TableKey> key = getSelection.apply(source);
		// Null and empty collections both count as no selection, so the step never runs with zero
		// keys.
		if (key == null || key.size() == 0) {
			FXErrors.selectionError(context.getRootNode());
		} else {
			action.execute(source, flow, context, key);
		}
	}

	/**
	 * Casts the source, so a source that is not TableKeySelectable throws ClassCastException.
	 */
	public static final Function<Object, Collection<TableKey>> DEFAULT = (c) -> {
		return ((TableKeySelectable)c).getSelectedKeys();
	};

	public static final <T> WithMultiSelection<T> createForView(Class<?> view) {
		return (source, flow, context, key) -> {
			context.register(key);
			// The key collection is registered first so the new view can reach it from the
			// context. flow.next runs only when setActiveBean returns non-null.
			if (context.setActiveBean(view) != null) {
				flow.next(context);
			}
		};
	}


}
