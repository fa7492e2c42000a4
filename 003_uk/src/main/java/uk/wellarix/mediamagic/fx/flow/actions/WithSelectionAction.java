/*
 * Named action that needs exactly one selected TableKey. On execute, a selector gets the key from
 * the source and the view context. A null key shows a selection error on the root node. Otherwise
 * the key goes to the four-argument execute, which delegates to the stored WithSelection step. The
 * Function constructors let selectors ignore the context. DEFAULT and CONTEXT are ready-made
 * selectors, and createForView builds a step that opens a view.
 */
package uk.wellarix.mediamagic.fx.flow.actions;

import java.util.function.BiFunction;
import java.util.function.Function;

import uk.wellarix.mediamagic.fx.control.TableKeySelectable;
import uk.wellarix.mediamagic.fx.data.TableKey;
import uk.wellarix.mediamagic.fx.flow.ContextBase;
import uk.wellarix.mediamagic.fx.flow.FXErrors;
import uk.wellarix.mediamagic.fx.flow.Flow;
import uk.wellarix.mediamagic.fx.flow.ViewContext;

public class WithSelectionAction<T> extends FlowActionBase<T> implements WithSelection<T> {
	private final BiFunction<? super T, ContextBase, TableKey> getSelection;
	private final WithSelection<? super T>                     action;

	public WithSelectionAction(String name, BiFunction<? super T, ContextBase, TableKey> getSelection, WithSelection<? super T> action) {
		super(name);
		this.getSelection = getSelection;
		this.action = action;
	}

	public WithSelectionAction(Enum<?> name, BiFunction<? super T, ContextBase, TableKey> getSelection, WithSelection<? super T> action) {
		super(Flow.enumToActionName(name));
		this.getSelection = getSelection;
		this.action = action;
	}

	/**
	 * Wraps the one-argument selector in a BiFunction that drops the context.
	 */
	public WithSelectionAction(String name, Function<? super T, TableKey> getSelection, WithSelection<T> action) {
		this(name, (s, c)->getSelection.apply(s), action);
	}

	public WithSelectionAction(Enum<?> name, Function<? super T, TableKey> getSelection, WithSelection<T> action) {
		this(Flow.enumToActionName(name), (s, c)->getSelection.apply(s), action);
	}

	@Override
	public final void execute(T source, Flow flow, ViewContext context) {
		TableKey key = getSelection.apply(source, context);
		if (key == null) {
			FXErrors.selectionError(context.getRootNode());
		} else {
			// Goes through the overridable four-argument execute rather than calling action
			// directly. Subclasses can therefore change the step while the null check in this
			// final method still applies.
			execute(source, flow, context, key);
		}
	}

	@Override
	public void execute(T source, Flow flow, ViewContext context, TableKey key) {
		action.execute(source, flow, context, key);
	}

	/**
	 * Throws ClassCastException for a source that is not TableKeySelectable.
	 */
	public static final BiFunction<Object, ContextBase, TableKey> DEFAULT = (s, c)->((TableKeySelectable)s).getSelectedKey();
	/**
	 * Takes the key from a TableKey bean in the context rather than from the source.
	 */
	public static final BiFunction<Object, ContextBase, TableKey> CONTEXT = (s, c)->c.getBean(TableKey.class);

	public static final <T> WithSelection<T> createForView(Class<?> view) {
		return (source, flow, context, key) -> {
			context.register(key);
			// flow.next runs only when setActiveBean returns non-null. Otherwise the key stays
			// registered but the flow does not move.
			if (context.setActiveBean(view) != null) {
				flow.next(context);
			}
		};
	}

}
