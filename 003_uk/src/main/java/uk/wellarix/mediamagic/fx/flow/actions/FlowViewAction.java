package uk.wellarix.mediamagic.fx.flow.actions;

import java.util.function.Function;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.fx.flow.ContextBase;
import uk.wellarix.mediamagic.fx.flow.Flow;
import uk.wellarix.mediamagic.fx.flow.ViewContext;

/**
 * Action that triggers moving along a flow action graph.
 * 
 * @param <T> the view instance class.
 * 
 */
public class FlowViewAction<T> extends FlowActionBase<Object> {
	private static final Logger log = MLogger.log(FlowViewAction.class);

	private Class<T> view;
	private Function<ViewContext, T> factory;
	
	/**
	 * @param name action name
	 * @param view the view to show, view must be registered in the ViewContext
	 */
	public FlowViewAction(String name, Class<T> view) {
		super(name);
		this.view = view;
		this.factory = null;
	}
	
	/**
	 * The factory builds the view bean from the context, and returning null cancels the move.
	 */
	public FlowViewAction(String name, Class<T> view, Function<ViewContext, T> factory) {
		super(name);
		this.view = view;
		this.factory = factory;
	}
	
	public Object getView(ContextBase context) {
		return context.getBean(view);
	}

	@Override
	public void execute(Object source, Flow flow, ViewContext context) {
		// we add these objects to the view context to enable them to reference the context.
		context.register(context.getWindow());
		context.register(source);
		// Without a factory, the view bean is looked up in the context by class.
		if (factory == null) {
			context.setActiveBean(view);
			flow.next(context);
		} else {
			T bean = factory.apply(context);
			// A null bean leaves the active bean and the flow position unchanged. The window and
			// source stay registered.
			if (bean != null) {
				context.setActiveBean(view, bean);
				flow.next(context);
			} else {
				log.info("The bean factory return a null so not changing active context.");
			}
		}
	}

}
