/*
 * Drives a JavaFX screen flow: the start overloads store a start action and optionally a root
 * pane, and executeStartAction later runs that action as the "start" command. Commands are looked
 * up in the delta map by bean class, falling back to TableKeySelectable and then Object, and are
 * handed to the subclass's processCommand. The wiring methods mark nodes and menu items with a
 * "command" property, taken from an fx:id prefix or from @Command fields, and attach handlers that
 * read that property and dispatch it. A start overload must be called before executeStartAction,
 * and the root node must be set by then.
 */
package uk.wellarix.mediamagic.fx.flow;

import com.sun.javafx.scene.traversal.Direction;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;
import javafx.scene.control.ToolBar;
import javafx.scene.control.TreeTableView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;

import uk.wellarix.mediamagic.debug.MLogger;
import uk.wellarix.mediamagic.fx.control.FxmlNamespaceAware;
import uk.wellarix.mediamagic.fx.control.TableKeySelectable;
import uk.wellarix.mediamagic.fx.controller.ControllerBase;
import uk.wellarix.mediamagic.fx.data.TableKey;
import uk.wellarix.mediamagic.fx.flow.actions.Command;
import uk.wellarix.mediamagic.fx.flow.actions.CommandAndRecurse;
import uk.wellarix.mediamagic.fx.flow.actions.FlowAction;
import uk.wellarix.mediamagic.fx.flow.actions.FlowStartAction;
import uk.wellarix.mediamagic.util.Introspect;
import uk.wellarix.mediamagic.util.ReflectUtils;

/**
 * Subclasses supply setState, back and the four-argument processCommand that actually runs an
 * action. The root FlowContext, the delta map, the start action and the close callback are shared
 * by every method here.
 */
public abstract class FlowBase {

	/**
	 * Built-in command names; enum-based commands use the class-qualified form from
	 * enumToActionName instead.
	 */
	public static final String CREATE_ACTION = "new";
	public static final String EDIT_ACTION = "edit";
	public static final String SAVE_ACTION = "save";
	public static final String DELETE_ACTION = "delete";
	public static final String REFRESH_ACTION = "refresh";
	public static final String SAVE_AND_REFRESH_ACTION = "save-refresh";
	public static final String START_ACTION = "start";
	public static final String BACK_ACTION = "back";
	public static final String OK_ACTION = "ok";
	public static final String CANCEL_ACTION = "cancel";
	public static final String EDIT_WITH_CONTEXT_ACTION = "edit_context";
	public static final String TABLE_SELECT_ACTION = "table_select_action";

	private final Logger log = MLogger.log(this);

	private final FlowContext context;
	/**
	 * Registered actions keyed by bean class and then by command name, read by getAction and
	 * commandExists; setDelta replaces the whole map, so later lookups use the new one.
	 */
	private FlowMap delta = new FlowMap();
	
	/**
	 * Stays null until a start overload is called, and executeStartAction throws while it is null.
	 */
	private FlowStartAction startAction;
	private Runnable onClose;

	public FlowBase(FlowContext rootContext) {
		this.context = rootContext;
	}

	/**
	 * Only registers a start action; nothing runs until executeStartAction. The action makes the
	 * new view context current, activates the view class and moves from no state downwards into
	 * it.
	 */
	public <T> FlowBase start(Class<T> view, Pane root) {
		if (view == null) {
			throw new NullPointerException("View class cannot be null");
		} else {
			// Delegates to start(Pane, FlowStartAction), so the root node is set now rather than
			// when the action runs.
			start(root, (flow, viewContext) -> {
				getRootContext().setCurrent(viewContext);
				viewContext.setActiveBean(view);
				setState(null, viewContext, Direction.DOWN);
			});
		}
		return this;
	}

	public <T> FlowBase start(Class<T> view, Pane root, TableKey key) {
		if (view == null) {
			throw new NullPointerException("View class cannot be null");
		} else {
			start(root, (flow, viewContext) -> {
				getRootContext().setCurrent(viewContext);
				// The only difference from the overload above is that the TableKey is registered
				// on the view context before the bean class is activated.
				viewContext.register(key);
				viewContext.setActiveBean(view);
				setState(null, viewContext, Direction.DOWN);
			});
		}
		return this;
	}

	/**
	 * Unlike start(FlowStartAction), this sets the root node immediately, which lets the
	 * no-argument executeStartAction pass its root-node check.
	 */
	public <T> FlowBase start(Pane root, FlowStartAction action) {
		if (action == null) {
			throw new NullPointerException("View class cannot be null");
		} else {
			getRootContext().setRootNode(root);
			startAction = action;
		}
		return this;
	}

	/**
	 * The supplier receives the freshly created ViewContext and builds the bean instance that is
	 * activated together with its class.
	 */
	public <T> FlowBase start(Class<T> viewClass, Pane root, Function<ViewContext, T> supplier) {
		if (supplier == null) {
			throw new NullPointerException("View class cannot be null");
		} else {
			start(root, (flow, viewContext) -> {
				getRootContext().setCurrent(viewContext);
				viewContext.setActiveBean(viewClass, supplier.apply(viewContext));
				setState(null, viewContext, Direction.DOWN);
			});
		}
		return this;
	}

	/**
	 * Requires both a start action and an already-set root node. The action is dispatched as
	 * START_ACTION with a null bean, and the lambda ignores the bean argument.
	 */
	public void executeStartAction() {
		if (startAction == null) {
			throw new IllegalStateException("Start action is not set");
		}
		if (getRootContext().getRootNode() == null) {
			throw new IllegalStateException("Root node is not set");
		}
		processCommand(START_ACTION, null, (v, flow, viewContext) -> startAction.start(flow, viewContext));
	}	
	
	/**
	 * Overloads without a Pane leave the root node alone, so they pair with
	 * executeStartAction(Pane), or with a root set elsewhere.
	 */
	public <T> FlowBase start(Class<T> view) {
		if (view == null) {
			throw new NullPointerException("View class cannot be null");
		} else {
			start((flow, viewContext) -> {
				getRootContext().setCurrent(viewContext);
				viewContext.setActiveBean(view);
				setState(null, viewContext, Direction.DOWN);
			});
		}
		return this;
	}

	public <T> FlowBase start(Class<T> view, TableKey key) {
		if (view == null) {
			throw new NullPointerException("View class cannot be null");
		} else {
			start((flow, viewContext) -> {
				getRootContext().setCurrent(viewContext);
				viewContext.register(key);
				viewContext.setActiveBean(view);
				setState(null, viewContext, Direction.DOWN);
			});
		}
		return this;
	}

	public <T> FlowBase start(Class<T> viewClass, Function<ViewContext, T> supplier) {
		if (supplier == null) {
			throw new NullPointerException("View class cannot be null");
		} else {
			start((flow, viewContext) -> {
				getRootContext().setCurrent(viewContext);
				viewContext.setActiveBean(viewClass, supplier.apply(viewContext));
				setState(null, viewContext, Direction.DOWN);
			});
		}
		return this;
	}

	public <T> FlowBase start(FlowStartAction action) {
		if (action == null) {
			throw new NullPointerException("View class cannot be null");
		} else {
			startAction = action;
		}
		return this;
	}

	/**
	 * Sets the root node before running, replacing any root given earlier through a start(Pane,
	 * ...) overload.
	 */
	public void executeStartAction(Pane root) {
		if (startAction == null) {
			throw new IllegalStateException("Start action is not set");
		}
		getRootContext().setRootNode(root);
		processCommand(START_ACTION, null, (v, flow, viewContext) -> startAction.start(flow, viewContext));
	}

	public ViewContext createChildContext(Enum<?> command) {
		return createChildContext(Flow.enumToActionName(command));
	}

	/**
	 * Both branches pick the root context, so every child context is parented directly on the root
	 * and named after the command.
	 */
	public ViewContext createChildContext(String command) {
		ContextBase parent;
		if (getRootContext().isEmpty()) {
			parent = getRootContext();
		}
		else {
			parent = getRootContext();
		}
		ViewContext childContext = new ViewContext(parent, command);
		return childContext;
	}

	/**
	 * The command is resolved against the active state class and active bean of the root context's
	 * current view context.
	 */
	public <T> void executeCommand(String command) {
		ViewContext currentState = getRootContext().current();
		processCommand(currentState.getActiveState(), currentState.getActiveBean(), command);
	}

	public <T> void executeCommand(Enum<?> command) {
		ViewContext currentState = getRootContext().current();
		processCommand(currentState.getActiveState(), currentState.getActiveBean(), enumToActionName(command));
	}

	/**
	 * The key travels to the action as an extra argument through processCommand's varargs.
	 */
	public <T> void executeCommand(String command, TableKey key) {
		ViewContext currentState = getRootContext().current();
		processCommand(currentState.getActiveState(), currentState.getActiveBean(), command, key);
	}

	public <T> void executeCommand(Enum<?> command, TableKey key) {
		executeCommand(enumToActionName(command), key);
	}

	/**
	 * A missing action is logged at SEVERE and not thrown, so an unknown or mistyped command has
	 * no other effect.
	 */
	public <T> void processCommand(Class<T> cls, T bean, String command, Object... beans) {
		log.entering("Flow", "processCommand", command);
		FlowAction<? super T> action = getAction(cls, command);
		if (action != null) {
			log.log(Level.FINE, () -> "Command execute " + cls + " -> " + command);
			processCommand(command, bean, action, beans);
		} else {
			log.log(Level.SEVERE, "Command not found {0} -> {1}", new Object[] { cls, command });
		}
	}

	protected abstract <T> void setState(ViewContext from, ViewContext to, Direction direction);

	public abstract boolean back(boolean force);

	/**
	 * Every dispatch path in this class ends here, with the action already resolved.
	 */
	public abstract <T> void processCommand(String command, T bean, FlowAction<? super T> action, Object... beans);

	protected FlowMap getDelta() {
		return delta;
	}

	protected void setDelta(FlowMap delta) {
		this.delta = delta;
	}

	public FlowContext getRootContext() {
		return context;
	}

	public void setOnDisplayNode(Function<Node, Runnable> displayNode) {
		getRootContext().setOnDisplayNewNode(displayNode);
	}

	public Runnable getOnClose() {
		return onClose;
	}

	public void setOnClose(Runnable onClose) {
		this.onClose = onClose;
	}

	/**
	 * Checks only the entry for the exact class, whereas getAction also falls back to
	 * TableKeySelectable and Object. So this can return false for a command that getAction would
	 * still find.
	 */
	public <T> boolean commandExists(Class<T> clazz, String command) {
		Map<String, FlowAction<? super T>> actions = getDelta().get(clazz);
		if (actions == null) {
			return false;
		} else {
			FlowAction<? super T> action = actions.get(command);
			if (action == null) {
				return false;
			} else {
				return true;
			}
		}
	}

	public <T> boolean commandExists(Class<T> clazz, Enum<?> command) {
		return commandExists(clazz, enumToActionName(command));
	}

	/**
	 * The lookup runs in three steps: the exact class, then TableKeySelectable if cls implements
	 * it, then Object. For example, a TableKeySelectable bean with no "edit" entry of its own
	 * picks up the "edit" registered for TableKeySelectable, or failing that the one for Object;
	 * null means none was found.
	 */
	public <T> FlowAction<? super T> getAction(Class<T> cls, String command) {
		FlowAction<? super T> action = getDelta().getAction(cls, command);
		if (action == null && TableKeySelectable.class.isAssignableFrom(cls)) {
			action = getDelta().getAction(TableKeySelectable.class, command);
		}
		if (action == null) {
			action = getDelta().getAction(Object.class, command);
		}
		return action;
	}

	// ------------------------- Initiators ---------------------

	public EventHandler<Event> createOnCloseRequestHandler() {
		// If the flow can go back, it is forced back and the event is consumed, so the window
		// stays open. Otherwise, with a current context, the close is blocked only when saveState
		// on the root node returns false. With no context at all, the close proceeds.
		return new EventHandler<Event>() {
			@Override
			public void handle(Event e) {
				MLogger.log(FlowBase.class).info("Close request");
				if (FlowBase.this.getRootContext().isBackAvailable()) {
					FlowBase.this.back(true);
					e.consume();
				} else if (!FlowBase.this.getRootContext().isEmpty()) {
					if (!FlowBase.this.getRootContext().current().saveState(FlowBase.this.getRootContext().getRootNode())) {
						MLogger.log(FlowBase.class).info("Blocking close request");
						e.consume();
					}
				}
			}
		};
	}

	/**
	 * The handler fires only for the primary button and only when the click count equals clicks
	 * exactly, so a triple click does not trigger a double-click handler. A source node without a
	 * command logs null and leaves the event unconsumed.
	 */
	public <T> EventHandler<MouseEvent> createClickCommand(Class<T> state, T bean, int clicks) {
		return new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent e) {
				if ((e.getButton() == MouseButton.PRIMARY) && e.getClickCount() == clicks) {
					String command = getCommand((Node) e.getSource());
					MLogger.log(FlowBase.this).log(Level.INFO, "Fire Command {0}", command);
					if (command != null) {
						processCommand(state, bean, command);
						e.consume();
					}
				}
			}
		};
	}

	/**
	 * Loads the FXML resource named by the bean's FXMLController annotation, resolved relative to
	 * the bean's class, with the bean as controller. Any Throwable is logged and turned into an
	 * error node, so callers always get a Node back.
	 */
	public <T> Node initialiseController(Class<T> state, T bean) {
		try {
			FXMLController resourceAnnotaion = bean.getClass().getAnnotation(FXMLController.class);
			FXMLLoader loader = new FXMLLoader(bean.getClass().getResource(resourceAnnotaion.value()));
			loader.setController(bean);
			Node view = loader.load();
			Map<String, Object> namespace = loader.getNamespace();
			// The bean sees the namespace before any command handlers are attached.
			if (bean instanceof FxmlNamespaceAware) {
				((FxmlNamespaceAware) bean).register(namespace);
			}
			if (bean.getClass().isAnnotationPresent(Introspect.class)) {
				System.out.println("**************** Found introspect annotation");
				initialiseAnnotatedBean(state, bean);
			}
			// configureByConvention runs first for each entry, so an fx:id such as "command_save"
			// has its command property set before isCommandSet checks it.
			for (Map.Entry<String, Object> e : namespace.entrySet()) {
				Object o = e.getValue();
				configureByConvention(e.getKey(), o);
				if (o instanceof Node && isCommandSet((Node) o)) {
					if (o instanceof Button) {
						Button b = (Button) o;
						// Setting a bound JavaFX property throws, hence the check. Any existing
						// handler is wrapped and still runs before the command is dispatched.
						if (!b.onActionProperty().isBound()) {
							b.setOnAction(createCommandActionHandler(state, bean, b.getOnAction()));
						}
					}
					if (o instanceof TableView) {
						TableView<?> b = (TableView) o;
						if (!b.onMouseClickedProperty().isBound()) {
							// A table gets the double-click command handler only when no mouse
							// handler is present yet.
							if (b.onMouseClickedProperty().get() == null) {
								b.setOnMouseClicked(createClickCommand(state, bean, 2));
							}
						}
					}
				} else if (o instanceof MenuItem && isCommandSet((MenuItem) o)) {
					MenuItem b = (MenuItem) o;
					if (!b.onActionProperty().isBound()) {
						b.setOnAction(createCommandActionHandler(state, bean, b.getOnAction()));
					}
				}
			}
			return view;
		} catch (Throwable e) {
			log.log(Level.SEVERE, "Exception while initialing controller", e);
			return FXErrors.exceptionNode(e);
		}
	}

	/**
	 * Handles ButtonBase, which is broader than Button in initialiseController, and also
	 * TableView, ListView and TreeTableView. Other node types that carry a command are passed over
	 * without a log, while nodes without a command log a warning.
	 */
	public <T> void setCommandAction(Class<? super T> state, T bean, Node node) {
		log.log(Level.FINEST, "Set command on {0} -> {1}", new Object[] { node.getClass(), node.getId() });
		if (isCommandSet(node)) {
			if ((node instanceof ButtonBase)) {
				ButtonBase b = (ButtonBase) node;
				if (!b.onActionProperty().isBound()) {
					b.setOnAction(createCommandActionHandler(state, bean, b.getOnAction()));
				} else {
					log.log(Level.WARNING, "Got button that has command annotation with a bound property {0} as {1}", new Object[] { state, b.getText() });
				}
			} else if (node instanceof TableView) {
				TableView<?> b = (TableView) node;
				if (!b.onMouseClickedProperty().isBound() && b.onMouseClickedProperty().get() == null) {
					log.log(Level.FINEST, "Binding to the table {0}", state);
					b.setOnMouseClicked(createClickCommand(state, bean, 2));
				} else {
					log.log(Level.WARNING, "Got button that has command annotation with a bound mouse clicked property {0}", state);
				}
			} else if (node instanceof ListView) {
				ListView<?> b = (ListView) node;
				if (!b.onMouseClickedProperty().isBound() && b.onMouseClickedProperty().get() == null) {
					log.log(Level.FINEST, "Binding to the table {0}", state);
					b.setOnMouseClicked(createClickCommand(state, bean, 2));
				} else {
					log.log(Level.WARNING, "Got button that has command annotation with a bound mouse clicked property {0}", state);
				}
			} else if (node instanceof TreeTableView) {
				TreeTableView<?> b = (TreeTableView) node;
				if (!b.onMouseClickedProperty().isBound() && b.onMouseClickedProperty().get() == null) {
					log.log(Level.FINEST, "Binding to the table {0}", state);
					b.setOnMouseClicked(createClickCommand(state, bean, 2));
				} else {
					log.log(Level.WARNING, "Got button that has command annotation with a bound mouse clicked property {0}", state);
				}
			}
		} else {
			log.log(Level.WARNING, "No command on {0} -> {1}", new Object[] { node, node.getProperties() });
		}
	}

	/**
	 * The original handler runs first, and if it consumed the event no command is dispatched.
	 * Otherwise the command is read from the source's properties and dispatched. Exceptions are
	 * logged together with the command and then rethrown.
	 */
	private <T> EventHandler<ActionEvent> createCommandActionHandler(Class<T> state, T bean, EventHandler<ActionEvent> handler) {
		return new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				if (handler != null) {
					handler.handle(e);
				}
				if (e.isConsumed()) {
					return;
				}
				Object src = e.getSource();
				if (src instanceof Node) {
					String command = null;
					try {
						command = getCommand((Node) src);
						processCommand(state, bean, command);
						e.consume();
					} catch (Throwable exc) {
						log.severe("Exception in node " + src.getClass() + " on command " + command);
						throw exc;
					}
				} else if (src instanceof MenuItem) {
					String command = null;
					try {
						command = getCommand((MenuItem) src);
						processCommand(state, bean, command);
						e.consume();
					} catch (Throwable exc) {
						log.severe("Exception in menu item " + src.getClass() + " on command " + command);
						throw exc;
					}
				}
			}
		};
	}

	public <T> void setCommandAction(Class<T> state, T bean, MenuItem menuItem) {
		// The check is true for every non-null item, so only a null item reaches the warning
		// branch.
		if (menuItem instanceof MenuItem) {
			MenuItem b = (MenuItem) menuItem;
			if (!b.onActionProperty().isBound()) {
				b.setOnAction(createCommandActionHandler(state, bean, b.getOnAction()));
			}
		} else {
			log.log(Level.WARNING, "No command on {0}", menuItem);
		}
	}

	public <T> void initialiseAnnotatedBean(Class<T> state, T bean) {
		configureFieldsByAnnotation(bean);
		List<Node> nodes = ReflectUtils.annotatedValues(bean, Node.class, Command.class);
		for (Node node : nodes) {
			setCommandAction(state, bean, node);
		}
		List<Node> nodes2 = ReflectUtils.annotatedValues(bean, Node.class, CommandAndRecurse.class);
		for (Node node : nodes2) {
			initialiseNodeRecursive(state, bean, node);
		}
	}

	public <T> void initialiseNodeRecursive(T bean, Node node) {
		// Uses the bean's runtime class as the state through an unchecked cast.
		Class<T> type = (Class<T>) bean.getClass();
		initialiseNodeRecursive(type, bean, node);
	}

	/**
	 * Every visited node goes through setCommandAction, so descendants without a command each log
	 * a warning. MenuButton items go to the menu recursion, and ToolBar contents are walked
	 * through getItems. Any other Parent is walked through its children.
	 */
	public <T> void initialiseNodeRecursive(Class<? super T> state, T bean, Node node) {
		setCommandAction(state, bean, node);
		if (node instanceof MenuButton) {
			for (MenuItem menuItem : ((MenuButton) node).getItems()) {
				initialiseMenuRecursive(state, bean, menuItem);
			}
		} else if (node instanceof ToolBar) {
			for (Node n : ((ToolBar) node).getItems()) {
				initialiseNodeRecursive(state, bean, n);
			}
		} else if (node instanceof Parent) {
			for (Node n : ((Parent) node).getChildrenUnmodifiable()) {
				initialiseNodeRecursive(state, bean, n);
			}
		}
	}

	/**
	 * Only leaf items get handlers, so a Menu itself is never wired, only the items inside it.
	 */
	public <T> void initialiseMenuRecursive(Class<T> state, T bean, MenuItem menuItem) {
		if (menuItem instanceof Menu) {
			for (MenuItem i : ((Menu) menuItem).getItems()) {
				initialiseMenuRecursive(state, bean, i);
			}
		} else {
			setCommandAction(state, bean, menuItem);
		}
	}

	// ----------------------------- Initialisation stuff -------------------------------------

	public <T> Node initialiseBean(Class<T> state, T bean) {
		// View construction is chosen in this order: the FXMLController annotation wins over
		// ControllerBase, which wins over Node. Any other bean type throws
		// IllegalArgumentException.
		if (state == null) {
			throw new NullPointerException("State cannot be null");
		}
		if (bean == null) {
			throw new NullPointerException("State cannot be null");
		}
		if (bean.getClass().isAnnotationPresent(FXMLController.class)) {
			return initialiseController(state, bean);
		} else if (bean instanceof ControllerBase) {
			initialiseAnnotatedBean(state, bean);
			return ((ControllerBase) bean).getView();
		} else if (bean instanceof Node) {
			initialiseAnnotatedBean(state, bean);
			return ((Node) bean);
		} else {
			throw new IllegalArgumentException("Unable to initialise type " + bean.getClass());
		}
	}

	/**
	 * Builds the command name from the constant's class name and its toString. For example,
	 * constant EDIT of enum a.b.Mode gives "a.b.Mode.EDIT". An overridden toString changes the
	 * result.
	 */
	public static final String enumToActionName(Enum<?> e) {
		return e.getClass().getName() + "." + e.toString();
	}

	/**
	 * Every flow root is an AnchorPane.
	 */
	public static final Pane createRootPane() {
		return new AnchorPane();
	}

	/**
	 * Stores only the controller's class name, under the "controller-comment" key of the node's
	 * properties.
	 */
	public static void setControllerComment(Node n, Object controller) {
		getProperties(n).put("controller-comment", controller.getClass().getName());
	}

	public static String getControllerComment(Node n) {
		return (String) getProperties(n).get("controller-comment");
	}

	/**
	 * All command setters and getters share the single "command" key, so a later set overwrites an
	 * earlier one.
	 */
	public static void setCommand(Node n, String command) {
		getProperties(n).put("command", command);
	}

	public static void setCommand(Node n, Enum<?> command) {
		getProperties(n).put("command", Flow.enumToActionName(command));
	}

	public static String getCommand(Node n) {
		return (String) getProperties(n).get("command");
	}

	public static void setCommand(MenuItem n, String command) {
		getProperties(n).put("command", command);
	}

	public static void setCommand(MenuItem n, Enum<?> command) {
		getProperties(n).put("command", Flow.enumToActionName(command));
	}

	public static String getCommand(MenuItem n) {
		Map<Object, Object> properties = getProperties(n);
		return (String) properties.get("command");
	}

	/**
	 * Uses containsKey, so a "command" entry whose value is null still counts as set.
	 */
	public static boolean isCommandSet(Node n) {
		Map<Object, Object> properties = getProperties(n);
		return properties.containsKey("command");
	}

	public static boolean isCommandSet(MenuItem n) {
		Map<Object, Object> properties = getProperties(n);
		return properties.containsKey("command");
	}

	/**
	 * Set the command based on the fxid, commands start with command_
	 */
	public static void configureByConvention(String fxid, Object o) {
		// substring(8) strips the eight-character "command_" prefix, so "command_save" becomes
		// "save". A command that is already set is kept, and objects other than Node or MenuItem
		// are ignored.
		if (fxid.startsWith("command_")) {
			if (o instanceof Node && !isCommandSet((Node) o)) {
				setCommand((Node) o, fxid.substring(8));
			} else if (o instanceof MenuItem && !isCommandSet((MenuItem) o)) {
				setCommand((MenuItem) o, fxid.substring(8));
			}
		}
	}

	public static void configureFieldsByAnnotation(Object o) {
		List<Field> fields = ReflectUtils.annotatedFields(o.getClass(), Command.class);
		for (Field f : fields) {
			try {
				Command annot = f.getAnnotation(Command.class);
				String name = annot.value();
				if ((name != null && name.length() > 0)) {
					if (!f.isAccessible()) {
						f.setAccessible(true);
					}
					Object value = f.get(o);
					if (value instanceof Node) {
						setCommand((Node) value, name);
					} else if (value instanceof MenuItem) {
						setCommand((MenuItem) value, name);
					}
				}
			} catch (IllegalArgumentException | IllegalAccessException e) {
				MLogger.log(FlowBase.class).log(Level.SEVERE, "Exception during configure by annotation", e);
			}
		}
		List<Field> rec = ReflectUtils.annotatedFields(o.getClass(), CommandAndRecurse.class);
		for (Field f : rec) {
			try {
				if (!f.isAccessible()) {
					f.setAccessible(true);
				}
				Object value = f.get(o);
				configureFieldsByAnnotation(value);
			} catch (IllegalArgumentException | IllegalAccessException e) {
				MLogger.log(FlowBase.class).log(Level.SEVERE, "Exception during configure by annotation", e);
			}
		}
	}

	/**
	 * Get props for Objects that have them or Node or MenuItem else throw IllegalArgumentException
	 */
	public static Map<Object, Object> getProperties(Object o) {
		if (o == null) {
			throw new NullPointerException();
		}
		// Node and MenuItem expose getProperties separately, since MenuItem is not a Node, hence
		// the two branches.
		if (o instanceof Node) {
			return ((Node) o).getProperties();
		} else if (o instanceof MenuItem) {
			return ((MenuItem) o).getProperties();
		}
		throw new IllegalArgumentException("No properties for " + o.getClass().getName());
	}

}
