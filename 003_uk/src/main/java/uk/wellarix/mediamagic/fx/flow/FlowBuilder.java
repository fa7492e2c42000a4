/*
 * Collects named flow actions for one target class T into a map shared with a Flow. It does this
 * through fluent calls that each return the builder, so they can be chained, and end() hands back
 * the Flow. Every registration goes into Map.put on that map, so a later action under the same
 * name replaces an earlier one. Enum overloads turn the constant into a string with
 * FlowBase.enumToActionName before storing it. The selection helpers first check that T is, or
 * extends, TableKeySelectable, and throw IllegalStateException if it does not.
 */
package uk.wellarix.mediamagic.fx.flow;

import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

import uk.wellarix.mediamagic.fx.control.TableKeySelectable;
import uk.wellarix.mediamagic.fx.data.TableKey;
import uk.wellarix.mediamagic.fx.flow.actions.ActionName;
import uk.wellarix.mediamagic.fx.flow.actions.FlowAction;
import uk.wellarix.mediamagic.fx.flow.actions.FlowActionBase;
import uk.wellarix.mediamagic.fx.flow.actions.FlowBackAction;
import uk.wellarix.mediamagic.fx.flow.actions.FlowViewAction;
import uk.wellarix.mediamagic.fx.flow.actions.SelectionFlowAction;
import uk.wellarix.mediamagic.fx.flow.actions.WithMultiSelection;
import uk.wellarix.mediamagic.fx.flow.actions.WithMultiSelectionAction;
import uk.wellarix.mediamagic.fx.flow.actions.WithSelection;
import uk.wellarix.mediamagic.fx.flow.actions.WithSelectionAction;

public class FlowBuilder<T> {
	private final Flow flow;
	private final Map<String, FlowAction<? super T>> actions;
	private final Class<T> staticClass;
	
	/**
	 * True when staticClass equals c or is a subclass or implementer of c, so the call asks
	 * whether T is a c.
	 */
	private boolean rootImplements(Class<?> c) {
		return c.isAssignableFrom(staticClass);
	}
	
	/**
	 * The caller supplies the map and this builder writes straight into it, so entries added here
	 * show up for every other holder of the same map.
	 */
	FlowBuilder(final Flow flow, final Class<T> clazz, final Map<String, FlowAction<? super T>> actions) {
		this.flow = flow;
		this.actions = actions;
		this.staticClass = clazz;
	}
	
	public FlowBuilder<T> copy(final Flow flow) {
		// Reads the action map that the given flow's getDelta() holds under this builder's class,
		// and throws NullPointerException if there is none rather than copying nothing. putAll
		// merges it in, so copied names overwrite actions already registered here, while names
		// found only here are kept.
		final Map<String, FlowAction<? super T>> sourceActions = flow.getDelta().get(staticClass);
		if (sourceActions == null) throw new NullPointerException("There are not actions for " + staticClass.getName());
		actions.putAll(sourceActions);
		return this;
	}
	
	public FlowBuilder<T> action(final String name, final FlowAction<? super T> action) {
		actions.put(name, action);
		return this;
	}
	
	public FlowBuilder<T> action(final Enum<?> name, final FlowAction<? super T> action) {
		actions.put(FlowBase.enumToActionName(name), action);
		return this;
	}

	public FlowBuilder<T> put(final Consumer<FlowBuilder<T>> call) {
		call.accept(this);
		return this;
	}

	public FlowBuilder<T> put(final FlowAction<? super T> action) {
		// The key comes from the action itself. A FlowActionBase supplies getName(), and any other
		// FlowAction must have an @ActionName annotation on its class; without one, the
		// IllegalArgumentException points to the overload that takes an explicit name.
		if (action instanceof FlowActionBase) {
			actions.put(((FlowActionBase<? super T>)action).getName(), action);
		} else {
			final ActionName nameAnnot = action.getClass().getAnnotation(ActionName.class);
			if (nameAnnot == null) {
				throw new IllegalArgumentException("No default name annotation for " + action.getClass().getName() + ", use put(String, FlowAction<>) instead");
			}
		
			actions.put(nameAnnot.value(), action);
		}
		
		return this;
	}

	public FlowBuilder<T> withSelection(final String name, final Class<?> view) {
		// Each default-selection overload repeats this guard because it delegates to the
		// three-argument forms, which do not check.
		if (!rootImplements(TableKeySelectable.class)) throw new IllegalStateException("Only valid for classes that implement " + TableKeySelectable.class);
		return withSelection(name, view, WithSelectionAction.DEFAULT);
	}
	
	public FlowBuilder<T> withSelection(final Enum<?> name, final Class<?> view) {
		if (!rootImplements(TableKeySelectable.class)) throw new IllegalStateException("Only valid for classes that implement " + TableKeySelectable.class);
		return withSelection(FlowBase.enumToActionName(name), view, WithSelectionAction.DEFAULT);
	}
	
	public FlowBuilder<T> withSelection(final String name, Class<?> view, BiFunction<? super T, ContextBase, TableKey> getSelection) {
		return put(new SelectionFlowAction(name, view, getSelection));
	}
	
	public FlowBuilder<T> withSelection(final Enum<?> name, Class<?> view, BiFunction<? super T, ContextBase, TableKey> getSelection) {
		return put(new SelectionFlowAction(FlowBase.enumToActionName(name), view, getSelection));
	}
	
	public FlowBuilder<T> withSelection(final String name, Class<?> view, Function<? super T, TableKey> getSelection) {
		return put(new SelectionFlowAction(name, view, getSelection));
	}

	public FlowBuilder<T> withSelection(final Enum<?> name, Class<?> view, Function<? super T, TableKey> getSelection) {
		return put(new SelectionFlowAction(FlowBase.enumToActionName(name), view, getSelection));
	}

	/**
	 * Wraps the callback in a WithMultiSelectionAction that uses the default selection getter,
	 * then registers it through put(FlowAction), which takes the key from the action.
	 */
	public FlowBuilder<T> withMultiSelection(final String name, final WithMultiSelection<? super T> action) {
		if (rootImplements(TableKeySelectable.class)) {
			return put(new WithMultiSelectionAction(name, WithMultiSelectionAction.DEFAULT, action));
		} else {
			throw new IllegalStateException("Only valid for classes that implement " + TableKeySelectable.class);
		}
	}
	
	public FlowBuilder<T> withMultiSelection(final Enum<?> name, final WithMultiSelection<? super T> action) {
		// The string overload's return value is ignored, because it already returns this same
		// builder.
		withMultiSelection(FlowBase.enumToActionName(name), action);
		return this;
	}

	public FlowBuilder<T> withSelection(final String name, final WithSelection<? super T> action) {
		if (rootImplements(TableKeySelectable.class)) {
			return put(new WithSelectionAction(name, WithSelectionAction.DEFAULT, action));
		} else {
			throw new IllegalStateException("Only valid for classes that implement " + TableKeySelectable.class);
		}
	}
	
	public FlowBuilder<T> withSelection(final Enum<?> name, final WithSelection<? super T> action) {
		withSelection(FlowBase.enumToActionName(name), action);
		return this;
	}

	public FlowBuilder<T> put(final String name, final FlowAction<? super T> action) {
		actions.put(name, action);
		return this;
	}
	
	public FlowBuilder<T> put(final Enum<?> name, final FlowAction<? super T> action) {
		return put(FlowBase.enumToActionName(name), action);
	}

	public FlowBuilder<T> viewAction(final String name, final Class<?> view) {
		return put(new FlowViewAction(name, view));
	}

	public FlowBuilder<T> viewAction(final Enum<?> name, final Class<?> view) {
		return put(new FlowViewAction(FlowBase.enumToActionName(name), view));
	}
	
	public<R> FlowBuilder<T> namedAction(final String name, final Class<R> view) {
		// The view bean is looked up when the action's factory runs: the context is asked for a
		// bean of the view class under the same name as the action.
		return put(new FlowViewAction<>(name, view, c -> c.getBean(view, name)));
	}

	public<R> FlowBuilder<T> viewAction(final Enum<?> name, final Class<R> view, final Function<ViewContext,R> factory) {
		return put(new FlowViewAction(FlowBase.enumToActionName(name), view, factory));
	}

	public<R> FlowBuilder<T> viewAction(final String name, final Class<R> view, final Function<ViewContext,R> factory) {
		return put(new FlowViewAction(name, view, factory));
	}

	public FlowBuilder<T> alias(final String name, final Enum<?> alias) {
		// The enum is turned into a name now, but the aliased command is only looked up when the
		// action runs, through executeCommand. This means an alias may be registered before its
		// target.
		put(name, (s,f,c) -> f.executeCommand(FlowBase.enumToActionName(alias)));
		return this;
	}
	
	public FlowBuilder<T> alias(final String name, final String alias) {
		put(name, (s,f,c) -> f.executeCommand(alias));
		return this;
	}
	
	/**
	 * back, cancel and ok store under the fixed keys "back", "cancel" and "ok", replacing any
	 * earlier action with that key.
	 */
	public FlowBuilder<T> back(final FlowActionBase<? super T> action) {
		put("back", action);
		return this;
	}
	
	public FlowBuilder<T> cancel(final FlowActionBase<? super T> action) {
		put("cancel", action);
		return this;
	}
	
	public FlowBuilder<T> ok(final FlowActionBase<? super T> action) {
		put("ok", action);
		return this;
	}
	
	/**
	 * The default back behaviour is a new FlowBackAction.
	 */
	public FlowBuilder<T> back() {
		return back(new FlowBackAction());
	}

	/**
	 * Ends the chain by returning the Flow this builder was created for, so configuration can
	 * continue on the flow.
	 */
	public Flow end() { return flow; }

}
