/*
 * Holds the state of one running flow: a stack of ViewContext entries whose top is the current
 * view, the pane that views are shown in, and a callback that displays new nodes. Dependency
 * lookups go through a MagicDIBase built over the parent's injector, with an optional
 * BeanFactory2.
 */
package uk.wellarix.mediamagic.fx.flow;

import java.util.Stack;
import java.util.function.Function;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.fx.concurrent.MExecutor;

@SuppressWarnings("rawtypes")
public class FlowContext extends ContextBase {
	private static final Logger log = MLogger.log(FlowContext.class);
	private Stack<ViewContext> stack = new Stack<>();
	private Pane rootNode;
	private Function<Node, Runnable> onDisplayNewNode = null;

	public FlowContext(final ContextBase context) {
		// The function's argument is cast to MagicDIBase, so any other type throws
		// ClassCastException when the function is applied.
		super(context, p -> new MagicDIBase((MagicDIBase)p, null));
	}
	
	public FlowContext(final ContextBase context, final BeanFactory2 beanFactory) {
		super(context, p -> new MagicDIBase((MagicDIBase)p, beanFactory));
	}
	
	@Override
	public<T> T newInstance(final Class<T> cls) {
		final T bean;
		try {
			// The class needs an accessible no-argument constructor. Reflective failures are
			// rethrown unchecked, and fields are injected only after construction succeeds.
			bean = cls.newInstance();
		} catch (InstantiationException | IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		
		autoInjectBean(bean);
		return bean;
	}

	protected Function<Node, Runnable> getDisplayNewNode() {
		return onDisplayNewNode;
	}

	void setOnDisplayNewNode(final Function<Node, Runnable> displayNewNode) {
		this.onDisplayNewNode = displayNewNode;
	}

	@Override
	public Runnable displayNode(final Parent node) {
		// setOnDisplayNewNode must be called first to set the callback; the Runnable it returns is
		// passed straight back to the caller.
		if (onDisplayNewNode == null) throw new IllegalStateException("There is no displayNewNode method");
		return onDisplayNewNode.apply(node);
	}

	void setRootNode(final Pane rootNode) {
		// This check runs only when assertions are enabled; otherwise any Pane is accepted.
		assert (rootNode instanceof AnchorPane) : "Expecting a anchor pane. Use the Flow.createRootPane()";
		this.rootNode = rootNode;
	}
	
	public Pane getRootNode() {
		if (rootNode != null) return rootNode;
		throw new IllegalStateException("No root node has been set");
	}
	
	public MExecutor getExecutor() {
		return getBean(MExecutor.class);
	}

	public void setExecutor(final MExecutor executor) {
		register(executor);
	}

	public ViewContext setCurrent(final ViewContext item) {
		// push returns its argument, so the caller gets back the same item.
		return stack.push(item);
	}
	
	public boolean isEmpty() {
		return stack.isEmpty();
	}
	
	public ViewContext current() { 
		// Throws EmptyStackException when nothing has been pushed.
		return stack.peek();
	}
	
	public ViewContext back() {
		// Pops the current view and peeks at the new top. With a single entry this empties the
		// stack and the peek throws, which is why isBackAvailable requires at least two entries.
		stack.pop();
		return current();
	}
	
	public boolean isBackAvailable() {
		return stack.size() > 1;
	}
	
	public void dump() {
		log.info("Flow context {0}", stack.size());
		log.info("{1}", stack);
	}
}
