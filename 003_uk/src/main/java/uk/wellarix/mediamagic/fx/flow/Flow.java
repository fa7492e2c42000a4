package uk.wellarix.mediamagic.fx.flow;

import com.sun.javafx.scene.traversal.Direction;

import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.ListBinding;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ToolBar;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;

import res.R;

import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.fx.action.RootCommand;
import uk.wellarix.mediamagic.fx.control.TableKeySelectable;
import uk.wellarix.mediamagic.fx.data.TableKey;
import uk.wellarix.mediamagic.fx.flow.actions.CommandProvider;
import uk.wellarix.mediamagic.fx.flow.actions.FlowAction;
import uk.wellarix.mediamagic.fx.flow.actions.FlowStartAction;
import uk.wellarix.mediamagic.fxcommon.ObservableConstant;
import uk.wellarix.mediamagic.common.plugin.PluginRegistry;

/**
 * Navigation over a stack of view contexts held by the root context; each context's view is built
 * on first display and reused after that.
 */
public class Flow extends FlowBase
{
	private static final Logger log = MLogger.log(Flow.class);

	/**
	 * The window title.
	 */
	private StringProperty title = new SimpleStringProperty();

	public Flow(FlowContext context)
	{
		super(context);
		context.register(this);
	}

	public Flow(final Pane root, final FlowContext context)
	{
		this(context);
		context.setRootNode(root);
	}

	@Deprecated
	protected final Node getRoot()
	{
		return getRootContext().getRootNode();
	}

	@Override
	public <T> Flow start(Class<T> view, TableKey key)
	{
		super.start(view, key);
		return this;
	}

	@Override
	public <T> Flow start(Class<T> view)
	{
		super.start(view);
		return this;
	}

	@Override
	public <T> Flow start(Class<T> view, Pane root)
	{
		super.start(view, root);
		return this;
	}

	@Override
	public <T> Flow start(Class<T> view, Pane root, TableKey key)
	{
		super.start(view, root, key);
		return this;
	}

	/**
	 * Creates a new state.
	 * 
	 * @param <T> The controller/bean type.
	 * 
	 * @param root The root Pane of the screen. The flow will manage the state content of the
	 *        primary window.
	 * @param view The view class.
	 * @param supplier a function that creates the bean
	 * @return this flow
	 */
	public <T> Flow start(Pane root, Class<T> view, BiFunction<Flow, ViewContext, ? extends T> supplier)
	{
		if (view == null)
		{
			throw new NullPointerException("View class cannot be null");
		}
		
		// Runs when the flow starts: the context is made current before the supplier builds the
		// bean, and there is no old context, so nothing is removed from the root pane.
		start(root, (FlowStartAction) (f,c) -> {
			getRootContext().setCurrent(c);
			c.setActiveBean(view, supplier.apply(f,c));
			setState(null, c, Direction.DOWN);
		});
		return this;
	}

	@Override
	public <T> Flow start(Pane root, FlowStartAction action)
	{
		super.start(root, action);
		return this;
	}
	
	public void next(ViewContext viewContext)
	{
		// Null here means this is the first view, so nothing is saved and the move always happens.
		ViewContext oldContext = getRootContext().isEmpty() ? null : getRootContext().current();

		if (oldContext != null)
		{
			// Store current state so it can be restored later.
			oldContext.saveContextState();
		}
		
		// We don't save state if the new context is a popup as the popup is automatically undone.
		if (oldContext == null || viewContext.isPopup() || oldContext.saveState(viewContext.getRootNode()))
		{
			getRootContext().setCurrent(viewContext);
			this.setState(oldContext, viewContext, Direction.NEXT);
		}
	}

	/**
	 * Called when it is safe to close the view
	 */
	public void close()
	{
		// Must run on the JavaFX thread, and only once no back step is left; either breach throws
		// before onClose runs.
		if (!Platform.isFxApplicationThread())
		{
			throw new IllegalThreadStateException("Call not Applicaion thread.");
		}

		if (getRootContext().isBackAvailable())
		{
			throw new IllegalStateException("Stack must be empty to close");
		}

		getOnClose().run();
	}

	public boolean isBackAvailable()
	{
		return getRootContext().isBackAvailable();
	}

	@Override
	public boolean back(boolean saveState)
	{
		// Returns false with nothing changed when there is no earlier context or when the current
		// one refuses to save.
		if (getRootContext().isBackAvailable() == false)
		{
			return false;
		}

		ViewContext oldContext = getRootContext().current();
		
		// Only a warning; the flow still goes back without saving.
		if (saveState && oldContext == null)
		{
			log.warn("Unable to save state as current context was null.");
		}

		if (oldContext != null && saveState && !oldContext.saveState(oldContext.getRootNode()))
		{
			return false;
		}

		ViewContext t = getRootContext().back();

		// Now we restore the state of from the back view context.

		this.setState(oldContext, t, Direction.PREVIOUS);
		return true;
	}

	public <T> FlowBuilder<T> with(Class<T> cls)
	{
		Map<String, FlowAction<? super T>> actions = getDelta().getOrCreate(cls);
		return new FlowBuilder<>(this, cls, actions);
	}

	public FlowBuilder<Object> global()
	{
		return with(Object.class);
	}

	public FlowBuilder<TableKeySelectable> globalWithSelection()
	{
		return with(TableKeySelectable.class);
	}

	/**
	 * Sets the state for the active type of the new context, creating its view if needed.
	 * 
	 * @param <T>
	 * @param oldContext
	 * @param newContext
	 * @param dir
	 */
	@Override
	protected <T> void setState(ViewContext oldContext, ViewContext newContext, Direction dir)
	{
		try
		{
			// Unchecked; assumes the active bean is an instance of the active state class.
			Class<T> state = (Class<T>) newContext.getActiveState();
			T bean = newContext.getActiveBean(state);


			Node node = newContext.getActiveView();

			// If no view defined then set up a new view.
			if (node == null)
			{
				if (newContext.isPopup())
				{
					node = createPopupView(state, bean);
				}
				else
				{
					node = createView(state, bean, newContext);
				}
				newContext.setActiveView(node);
			}

			// Restore old state from context.
			newContext.restoreState();

			displayState(oldContext, newContext, dir);
		}
		catch (Throwable e)
		{
			// Reports to the default handler, then rethrows so the caller still sees the failure.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
			throw e;
		}
	}

	protected void displayState(ViewContext oldContext, ViewContext newContext, Direction dir)
	{
		Node oldNode = oldContext == null ? null : oldContext.getActiveView();
		Node newNode = newContext.getActiveView();


		// Every child is hidden, so an old node kept under a popup stays in the pane but is not
		// visible.
		for (Node n : getRootContext().getRootNode().getChildren())
		{
			n.setVisible(false);
		}

		// Remove the new node from the list if it is already in there.
		getRootContext().getRootNode().getChildren().remove(newNode);

		// Zero anchors stretch the node to fill the root when the root is an AnchorPane.
		AnchorPane.setBottomAnchor(newNode, 0.0);
		AnchorPane.setTopAnchor(newNode, 0.0);
		AnchorPane.setLeftAnchor(newNode, 0.0);
		AnchorPane.setRightAnchor(newNode, 0.0);

		getRootContext().getRootNode().getChildren().add(newNode);
		newNode.setDisable(false);
		newNode.setVisible(true);

		/*
		 * The old node is kept only when moving forward into a popup; otherwise it is removed.
		 */
		boolean keepOld = newContext.isPopup() && dir == Direction.NEXT;
		// The old node is removed in every case except moving forward into a popup.
		if (keepOld == false && oldNode != null)
		{
			getRootContext().getRootNode().getChildren().remove(oldNode);
		}
	}

	protected <T> Node createView(Class<T> state, T bean, ViewContext context)
	{
		Node mainNode = initialiseBean(state, bean);
		assert (mainNode != null);
		setControllerComment(mainNode, bean);
		BorderPane pane = new BorderPane();
		pane.setCenter(mainNode);
		pane.getStyleClass().add("background-filled");
		
		ObservableValue<Node> toolbar;

		if (bean instanceof CommandProvider)
		{
			RootCommand commands = ((CommandProvider) bean).getCommands();
			// Depends on commands, so a change rebuilds a new ToolBar and initialises it again.
			toolbar = Bindings.<Node>createObjectBinding(() -> {
				ToolBar t = commands.asToolBar();
				initialiseNodeRecursive(state, bean, t);
				return t;
			}, commands);
		}
		else
		{
			// A bean with no commands gets only a back-icon button that runs "cancel".
			Button close = new Button(null, R.icons.back());
			setCommand(close, "cancel");
			initialiseNodeRecursive(state, bean, close);
			toolbar = new ObservableConstant<Node>(new ToolBar(close));
		}
		
		// Plugins for this state class get injection and init after the main node is built.
		List<FlowPlugin<T>>plugins = PluginRegistry.getPlugins(state, FlowPlugin.class);
		for (FlowPlugin<T> p : plugins)
		{
			context.autoInjectBean(p);
			p.init(bean);
		}


		pane.topProperty().bind(toolbar);


		return pane;
	}

	protected <T> Node createPopupView(Class<T> state, T bean)
	{
		Node mainNode = initialiseBean(state, bean);
		assert (mainNode != null);

		setControllerComment(mainNode, bean);

		boolean hasCloseAction = false;
		HBox toolbar = null;
		if (bean instanceof CommandProvider)
		{
			RootCommand commands = ((CommandProvider) bean).getCommands();
			// Checked once here; later changes to the commands do not update it.
			hasCloseAction = commands.exists("back") || commands.exists("cancel");
			toolbar = new HBox();
			ListBinding<Node> actions = commands.asListBinding(t -> initialiseNodeRecursive(state,bean,t));
			Bindings.bindContent(toolbar.getChildren(), actions);
		}
		Button close = new Button("_Close");
		// A filter sees Escape before the child nodes can consume it; Escape runs the same
		// "cancel" command as the button.
		mainNode.addEventFilter(KeyEvent.KEY_RELEASED, (e) -> {
			if (e.getCode() == KeyCode.ESCAPE)
			{
				close.fire();
			}
		});
		close.setMnemonicParsing(true);
		setCommand(close, "cancel");
		initialiseNodeRecursive(state, bean, close);

		// An empty or missing command bar is replaced by a bar that holds only the close button.
		if (toolbar != null && toolbar.getChildren().size() != 0)
		{
			// Only add close if no back or cancel action has been provided.
			if (!hasCloseAction)
			{
				toolbar.getChildren().addAll(close);
			}
		}
		else
		{
			toolbar = new HBox(close);
		}
		toolbar.getStyleClass().add("popup-buttons");

		VBox popup = new VBox(mainNode, toolbar);
		popup.getStyleClass().addAll("background-filled", "flow-popup");
		popup.setId("flow-popup");

		// The VBox centres the popup vertically and the HBox centres it horizontally.
		VBox stackPane = new VBox(popup);
		stackPane.setAlignment(Pos.CENTER);

		HBox stackPane2 = new HBox(stackPane);
		stackPane2.setAlignment(Pos.CENTER);

		return stackPane2;
	}

	/**
	 * Same as createPopupView but without the centring wrappers or popup styling.
	 */
	protected <T> Node createBasicPopupView(Class<T> state, T bean)
	{
		Node mainNode = initialiseBean(state, bean);
		assert (mainNode != null);

		setControllerComment(mainNode, bean);

		boolean hasCloseAction = false;
		HBox toolbar = null;
		if (bean instanceof CommandProvider)
		{
			RootCommand commands = ((CommandProvider) bean).getCommands();
			hasCloseAction = commands.exists("back") || commands.exists("cancel");
			toolbar = new HBox();
			ListBinding<Node> actions = commands.asListBinding(t -> initialiseNodeRecursive(state,bean,t));
			Bindings.bindContent(toolbar.getChildren(), actions);
		}
		Button close = new Button("_Close");
		mainNode.addEventFilter(KeyEvent.KEY_RELEASED, (e) -> {
			if (e.getCode() == KeyCode.ESCAPE)
			{
				close.fire();
			}
		});
		close.setMnemonicParsing(true);
		setCommand(close, "cancel");
		initialiseNodeRecursive(state, bean, close);

		if (toolbar != null && toolbar.getChildren().size() != 0)
		{
			// Only add close if no back or cancel action has been provided.
			if (!hasCloseAction)
			{
				toolbar.getChildren().addAll(close);
			}
		}
		else
		{
			toolbar = new HBox(close);
		}
		toolbar.getStyleClass().add("popup-buttons");

		VBox popup = new VBox(mainNode, toolbar);
		popup.getStyleClass().add("pad-meduim");

		return popup;
	}

	public <T> void processCommand(T i, FlowAction<? super T> action)
	{
		processCommand("Anon["+action.toString()+"]", i, action);
	}

	@Override
	public <T> void processCommand(String command, T i, FlowAction<? super T> action, Object... beans)
	{
		// Each command runs in a fresh child context, and the extra beans are registered there
		// before the action runs.
		ViewContext childContext = createChildContext(command);
		for (Object b : beans)
		{
			childContext.register(b);
		}
		action.execute(i, this, childContext);
	}

	// Getters and setters
	
	/**
	 * Gets the property {@link #title}. 
	 * @return the title property
	 */
	public final StringProperty titleProperty()
	{
		return title;
	}
	
	/**
	 * Gets the value for the property {@link #titleProperty()}.
	 * @return the title
	 */
	public final String getTitle()
	{
		return titleProperty().get();
	}
	
	/**
	 * Sets the value for the property {@link #titleProperty()}.
	 * @param title
	 */
	public final void setTitle(String title)
	{
		titleProperty().set(title);
	}

}
