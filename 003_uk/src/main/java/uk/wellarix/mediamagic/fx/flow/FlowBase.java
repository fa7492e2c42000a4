/*
 * Maps command strings to registered flow actions and wires JavaFX controls so that clicking them
 * fires those commands. The start overloads only record a start action, and sometimes the root
 * pane. executeStartAction later runs that action through processCommand, which subclasses
 * implement along with setState and back. Commands are resolved per state class from the delta
 * map. The initialise methods load FXML or scan annotated fields, tag nodes and menu items with a
 * "command" property, and wrap their handlers so that an unconsumed event dispatches that command
 * against the given state class and bean.
 */
package uk.wellarix.mediamagic.fx.flow;

import com.sun.javafx.scene.traversal.Direction;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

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

import org.slf4j.ext.XLogger;

import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.fx.control.FxmlNamespaceAware;
import uk.wellarix.mediamagic.fx.control.TableKeySelectable;
import uk.wellarix.mediamagic.fx.controller.ControllerBase;
import uk.wellarix.mediamagic.fx.data.TableKey;
import uk.wellarix.mediamagic.fx.flow.actions.Command;
import uk.wellarix.mediamagic.fx.flow.actions.CommandAndRecurse;
import uk.wellarix.mediamagic.fx.flow.actions.FlowAction;
import uk.wellarix.mediamagic.fx.flow.actions.FlowStartAction;
import uk.wellarix.mediamagic.core.utils.Introspect;
import uk.wellarix.mediamagic.core.utils.ReflectUtils;

/**
 * Flow base provides more convenient access and methods
 * around the core flow code.
 */
public abstract class FlowBase {

    private static final XLogger log = MLogger.xlog(FlowBase.class);

    /**
     * Command names used as keys in the delta map; START_ACTION is the command name
     * executeStartAction dispatches under.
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

    /**
     * Shared by every method through getRootContext; it holds the current view context, the root
     * node and the display callback.
     */
    private final FlowContext context;
    /**
     * Per-class table of command name to action, read by getAction and commandExists and
     * replaceable through setDelta.
     */
    private FlowMap delta = new FlowMap();
    /**
     * Stored by the start overloads and run only by executeStartAction; a later start call
     * replaces the earlier action.
     */
    private FlowStartAction startAction;
    private Runnable onClose;

    /**
     * Initialise with the root flow context
     */
    public FlowBase(FlowContext rootContext) {
        context = rootContext;
    }

    /**
     * Nothing is shown yet: the lambda runs only from executeStartAction, where it makes the
     * supplied context current, sets the view class as its active bean and moves to it with no
     * previous state in the DOWN direction.
     */
    public <T> FlowBase start(Class<T> view, Pane root) {
        if (view == null) {
            throw new NullPointerException("View class cannot be null");
        }
        start(root, (f, c) -> {
            getRootContext().setCurrent(c);
            c.setActiveBean(view);
            setState(null, c, Direction.DOWN);
        });
        return this;
    }

    public <T> FlowBase start(Class<T> view, Pane root, TableKey key) {
        if (view == null) {
            throw new NullPointerException("View class cannot be null");
        }
        // Same start sequence as the view-only overload, except the key is registered in the new
        // context before the active bean is set.
        start(root, (f, c) -> {
            getRootContext().setCurrent(c);
            c.register(key);
            c.setActiveBean(view);
            setState(null, c, Direction.DOWN);
        });
        return this;
    }

    /**
     * 
     * Set the root node and the action run on start
     * 
     */
    public <T> FlowBase start(Pane root, FlowStartAction action) {
        if (action == null) {
            throw new NullPointerException("View class cannot be null");
        }
        // The root node is set immediately, so the no-argument executeStartAction can later pass
        // its root-node check.
        getRootContext().setRootNode(root);
        this.startAction = action;
        return this;
    }

    /**
     * 
     * Start at the specific state
     * 
     */
    public <T> FlowBase start(Class<T> viewClass, Pane root, Function<ViewContext, T> supplier) {
        if (supplier == null) {
            throw new NullPointerException("View class cannot be null");
        }
        // The supplier is not called here; it is called at start time with the new context, and
        // its result becomes the active bean for viewClass.
        start(root, (f, c) -> {
            getRootContext().setCurrent(c);
            c.setActiveBean(viewClass, supplier.apply(c));
            setState(null, c, Direction.DOWN);
        });
        return this;
    }

    /**
     * Needs both a start action and a root node, otherwise IllegalStateException. The start action
     * is wrapped as the action for START_ACTION with a null bean, so the subclass's processCommand
     * decides how and when it actually runs.
     */
    public void executeStartAction() {
        if (startAction == null) {
            throw new IllegalStateException("Start action is not set");
        }
        if (getRootContext().getRootNode() == null) {
            throw new IllegalStateException("Root node is not set");
        }
        processCommand(START_ACTION, null, (v, f, c) -> startAction.start(f, c));
    }

    /**
     * 
     * Start at the specific state
     */
    public <T> FlowBase start(Class<T> view) {
        if (view == null) {
            throw new NullPointerException("View class cannot be null");
        }
        // Unlike the Pane overloads, this leaves the root node untouched, so it pairs with
        // executeStartAction(Pane), which supplies the root.
        start((f, c) -> {
            getRootContext().setCurrent(c);
            c.setActiveBean(view);
            setState(null, c, Direction.DOWN);
        });
        return this;
    }

    public <T> FlowBase start(Class<T> view, TableKey key) {
        if (view == null) {
            throw new NullPointerException("View class cannot be null");
        }
        start((f, c) -> {
            getRootContext().setCurrent(c);
            c.register(key);
            c.setActiveBean(view);
            setState(null, c, Direction.DOWN);
        });
        return this;
    }

    /**
     * 
     * Start at the specific state
     * 
     */
    public <T> FlowBase start(Class<T> viewClass, Function<ViewContext, T> supplier) {
        if (supplier == null) {
            throw new NullPointerException("View class cannot be null");
        }
        start((f, c) -> {
            getRootContext().setCurrent(c);
            c.setActiveBean(viewClass, supplier.apply(c));
            setState(null, c, Direction.DOWN);
        });
        return this;
    }

    /**
     * 
     * Set the action run on start
     * 
     */
    public <T> FlowBase start(FlowStartAction action) {
        if (action == null) {
            throw new NullPointerException("View class cannot be null");
        }
        // Only stores the action; a root node must be supplied before or when the flow is
        // executed.
        startAction = action;
        return this;
    }

    /**
     * 
     * Set the root node and run the start action
     * 
     */
    public void executeStartAction(Pane root) {
        if (startAction == null) {
            throw new IllegalStateException("Start action is not set");
        }
        // Sets the root node first and then runs the start action; this overload does not check
        // the root node for null.
        getRootContext().setRootNode(root);
        processCommand(START_ACTION, null, (v, f, c) -> startAction.start(f, c));
    }

    public ViewContext createChildContext(Enum<?> command) {
        // The enum is turned into its command name with Flow.enumToActionName before the context
        // is built.
        return createChildContext(Flow.enumToActionName(command));
    }

    public ViewContext createChildContext(String command) {

        ContextBase parent;
        if (getRootContext().isEmpty()) {
            parent = getRootContext();
        } else {
            parent = getRootContext();
        }
        // The new context is parented on the root context and named after the command; it is
        // returned without being made current.
        return new ViewContext(parent, command);
    }

    /**
     * 
     * Fire a command in the current context
     * 
     */
    public <T> void executeCommand(String command) {
        // Dispatches against the active state class and bean of the current context, so a current
        // context must already exist, normally set by the start action.
        ViewContext currentState = getRootContext().current();
        processCommand(currentState.getActiveState(), currentState.getActiveBean(), command);
    }

    /**
     * 
     * Fire a command in the current context
     * 
     */
    public <T> void executeCommand(Enum<?> command) {
        ViewContext currentState = getRootContext().current();
        // The enum becomes a command name through enumToActionName, so it matches actions
        // registered under the same formatted name.
        processCommand(currentState.getActiveState(), currentState.getActiveBean(), enumToActionName(command));
    }

    /**
     * 
     * Fire a command in the current context
     * 
     */
    public <T> void executeCommand(String command, TableKey key) {
        ViewContext currentState = getRootContext().current();
        // The key is passed on as an extra bean argument, reaching the action together with the
        // active bean.
        processCommand(currentState.getActiveState(), currentState.getActiveBean(), command, key);
    }

    /**
     * 
     * Fire a command in the current context
     * 
     */
    public <T> void executeCommand(Enum<?> command, TableKey key) {
        executeCommand(enumToActionName(command), key);
    }

    /**
     * 
     * Look up the action for the command and execute it
     * 
     */
    public <T> void processCommand(Class<T> cls, T bean, String command, Object... beans) {
        // An unresolved command is only logged as an error; no exception is thrown and nothing
        // runs.
        log.entry(command);
        FlowAction<? super T> action = getAction(cls, command);
        if (action != null) {
            log.debug("Command execute {} -> {}", cls, command);
            processCommand(command, bean, action, beans);
        } else {
            log.error("Command not found {} -> {}", cls, command);
        }
    }

    /**
     * Subclasses perform the transition between contexts; the start lambdas call it with a null
     * from-context and Direction.DOWN.
     */
    protected abstract <T> void setState(ViewContext from, ViewContext cs, Direction direction);

    /**
     * 
     * Go back to a previous context.
     * 
     * @return True if we did go back.
     */
    public abstract boolean back(boolean ignoreSaveState);

    /**
     * 
     * Execute the action for the command
     */
    public abstract <T> void processCommand(String command, T bean, FlowAction<? super T> action, Object... beans);

    protected FlowMap getDelta() {
        return delta;
    }

    /** Set the delta map. */
    protected void setDelta(FlowMap delta) {
        this.delta = delta;
    }

    public FlowContext getRootContext() {
        return context;
    }

    /**
     * The callback is stored on the root context; it receives the newly displayed node and returns
     * a Runnable.
     */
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
     * Checks only the entry for the exact class in the delta map, with none of getAction's
     * fallbacks. It can therefore return false for a command that getAction would still resolve
     * through TableKeySelectable or Object.
     */
    public <T> boolean commandExists(Class<T> clazz, String command) {
        Map<String, FlowAction<? super T>> actions = getDelta().get(clazz);

        if (actions == null) {
            return false;
        }
        FlowAction<? super T> action = actions.get(command);
        if (action == null) {
            return false;
        }
        return true;
    }

    public <T> boolean commandExists(Class<T> clazz, Enum<?> command) {
        return commandExists(clazz, enumToActionName(command));
    }

    // Falls back to TableKeySelectable actions, then to actions registered for Object
    public <T> FlowAction<? super T> getAction(Class<T> cls, String command) {
        // Resolution order: first the given class, then TableKeySelectable if the class implements
        // it, then Object. For a class implementing TableKeySelectable with "edit" registered only
        // under Object, the first two lookups give null and the Object action is returned; null
        // comes back if none match.
        FlowAction<? super T> action = getDelta().getAction(cls, command);
        if (action == null && TableKeySelectable.class.isAssignableFrom(cls)) {
            action = (FlowAction<? super T>) getDelta().getAction(TableKeySelectable.class, command);
        }

        if (action == null) {
            action = getDelta().getAction(Object.class, command);
        }
        return action;
    }

    /* *********************************************************************************************************
     * HANDLERS FOR NODES
     * *******************************************************************************************************
     */

    /**
     * 
     * @return Event handler for close requests
     */
    public EventHandler<Event> createOnCloseRequestHandler() {
        // When a back step is available, the close request moves back without saving and the event
        // is consumed, so the window stays open. Otherwise a non-empty context is asked to save
        // state against the root node, and the close is blocked when that returns false; with an
        // empty root context the close goes ahead.
        return new EventHandler<Event>() {

            @Override
            public void handle(Event e) {
                log.info("Close request");
                if (getRootContext().isBackAvailable()) {
                    back(true);
                    e.consume();
                } else if (!getRootContext().isEmpty()) {
                    if (!getRootContext().current().saveState(getRootContext().getRootNode())) {
                        log.info("Blocking close request");
                        e.consume();
                    }
                }
            }

        };
    }

    /**
     * Fires only for the primary button when the click count equals clicks exactly; with clicks of
     * 2 a double-click dispatches but a triple-click, which reports 3, does not.
     */
    public <T> EventHandler<MouseEvent> createClickCommand(Class<T> state, T bean, int clicks) {
        return new EventHandler<MouseEvent>() {

            @SuppressWarnings("unchecked")
            @Override
            public void handle(MouseEvent e) {
                if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() == clicks) {
                    // The command is read from the clicked node's properties at event time; with
                    // no command the event is left unconsumed for other handlers.
                    String command = getCommand((Node) e.getSource());
                    log.info("Fire Command {0}", command);
                    if (command != null) {
                        processCommand(state, bean, command);
                        e.consume();
                    }
                }
            }
        };
    }

    /**
     * 
     * This will basically initialise a fxml controller node.
     * 
     */
    public <T> Node initialiseController(Class<T> state, T bean) {
        // Any Throwable during loading or wiring is logged and turned into an error node, so
        // callers always receive a node to display rather than an exception.
        try {
            // The bean's class must carry FXMLController; its value is a resource path resolved
            // relative to that class.
            FXMLController resourceAnnotaion = bean.getClass().getAnnotation(FXMLController.class);
            FXMLLoader loader = new FXMLLoader(bean.getClass().getResource(resourceAnnotaion.value()));
            // The controller must be set before load so FXML field injection and handler
            // references bind to this bean.
            loader.setController(bean);
            Node view = loader.load();
            // The namespace maps every fx:id in the loaded FXML to its object, which drives the
            // wiring loop below.
            Map<String, Object> namespace = loader.getNamespace();

            if (bean instanceof FxmlNamespaceAware) {
                ((FxmlNamespaceAware) bean).register(namespace);
            }

            // The Introspect annotation adds annotated-field wiring on top of the namespace wiring
            // that follows.
            if (bean.getClass().isAnnotationPresent(Introspect.class)) {
                System.out.println("**************** Found introspect annotation");
                initialiseAnnotatedBean(state, bean);
            }

            for (Map.Entry<String, Object> e : namespace.entrySet()) {
                Object value = e.getValue();

                // Convention tagging runs before the isCommandSet checks, so a "command_" fx:id is
                // already tagged when it is tested.
                configureByConvention(e.getKey(), value);

                if (value instanceof Node && isCommandSet((Node) value)) {
                    if (value instanceof Button) {
                        Button button = (Button) value;

                        // A bound onAction is left alone; otherwise any existing handler is
                        // wrapped so it runs before the command.
                        if (!button.onActionProperty().isBound()) {
                            button.setOnAction(createCommandActionHandler(state, bean, button.getOnAction()));
                        }
                    }
                    if (value instanceof TableView) {
                        TableView<?> table = (TableView<?>) value;
                        // A table gets double-click dispatch only when it has no click handler and
                        // the property is not bound.
                        if (!table.onMouseClickedProperty().isBound() && table.onMouseClickedProperty().get() == null) {
                            table.setOnMouseClicked(createClickCommand(state, bean, 2));

                        }
                    }

                } else if (value instanceof MenuItem && isCommandSet((MenuItem) value)) {
                    // Menu items are not Nodes, so they are tagged and wired through this separate
                    // branch.
                    MenuItem menuItem = (MenuItem) value;
                    if (!menuItem.onActionProperty().isBound()) {

                        menuItem.setOnAction(createCommandActionHandler(state, bean, menuItem.getOnAction()));
                    }
                }
            }
            return view;
        } catch (Throwable e) {
            log.error("Exception while initialing controller", e);
            return FXErrors.exceptionNode(e);
        }
    }

    /**
     * Attach the command handler to the node
     */
    public <T> void setCommandAction(Class<? super T> state, T bean, Node node) {
        // Supports ButtonBase, TableView, ListView and TreeTableView. Any other node type carrying
        // a command gets no handler and no log, while an untagged node only logs a warning.
        log.debug("Set command on {} -> {}", node.getClass(), node.getId());
        if (isCommandSet(node)) {
            if (node instanceof ButtonBase) {
                ButtonBase button = (ButtonBase) node;
                if (!button.onActionProperty().isBound()) {
                    button.setOnAction(createCommandActionHandler(state, bean, button.getOnAction()));
                } else {
                    log.warn("Got button that has command annotation with a bound property {} as {}", state,
                            button.getText());
                }
            } else if (node instanceof TableView) {
                TableView<?> table = (TableView<?>) node;
                if (!table.onMouseClickedProperty().isBound() && table.onMouseClickedProperty().get() == null) {
                    log.debug("Binding to the table {}", state);
                    table.setOnMouseClicked(createClickCommand(state, bean, 2));
                } else {
                    log.warn("Got button that has command annotation with a bound mouse clicked property {}", state);
                }

            } else if (node instanceof ListView) {
                ListView<?> list = (ListView<?>) node;
                if (!list.onMouseClickedProperty().isBound() && list.onMouseClickedProperty().get() == null) {
                    log.debug("Binding to the table {}", state);
                    list.setOnMouseClicked(createClickCommand(state, bean, 2));
                } else {
                    log.warn("Got button that has command annotation with a bound mouse clicked property {}", state);
                }
            } else if (node instanceof TreeTableView) {
                TreeTableView<?> treeTable = (TreeTableView<?>) node;
                if (!treeTable.onMouseClickedProperty().isBound() && treeTable.onMouseClickedProperty().get() == null) {
                    log.debug("Binding to the table {}", state);
                    treeTable.setOnMouseClicked(createClickCommand(state, bean, 2));
                } else {
                    log.warn("Got button that has command annotation with a bound mouse clicked property {}", state);
                }
            }
        } else {
            log.warn("No command on {} -> {}", node, node.getProperties());
        }
    }

    /**
     * The wrapped handler runs first; if it consumes the event, no command is dispatched.
     * Otherwise the command is read from the source node or menu item at event time, processed
     * against state and bean, and the event is consumed. A source of any other type is ignored.
     */
    private <T> EventHandler<ActionEvent> createCommandActionHandler(Class<T> state, T bean,
            EventHandler<ActionEvent> handler) {
        return new EventHandler<ActionEvent>() {

            @SuppressWarnings("unchecked")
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
                        log.error("Exception in node {}  on command {}", src.getClass(), command);
                        // Rethrowing a caught Throwable is allowed without a throws clause because
                        // the try body throws no checked exceptions; the log only adds the source
                        // and command.
                        throw exc;
                    }
                } else if (src instanceof MenuItem) {
                    String command = null;
                    try {
                        command = getCommand((MenuItem) src);
                        processCommand(state, bean, command);
                        e.consume();
                    } catch (Throwable exc) {
                        log.error("Exception in menu item {} on command {}", src.getClass(), command);
                        throw exc;
                    }
                }

            }
        };
    }

    /**
     * Attach the command handler to the menu item
     */
    public <T> void setCommandAction(Class<T> state, T bean, MenuItem menuItem) {
        // The handler is wrapped whether or not a command is set; the command is read only when
        // the item fires, and a bound onAction is left alone.
        if (menuItem instanceof MenuItem) {
            MenuItem item = menuItem;
            if (!item.onActionProperty().isBound()) {
                item.setOnAction(createCommandActionHandler(state, bean, item.getOnAction()));
            }
        } else {
            log.warn("No command on {}", menuItem);
        }
    }

    public <T> void initialiseAnnotatedBean(Class<T> state, T bean) {
        // Fields are tagged before the nodes are wired, because setCommandAction only attaches
        // handlers to nodes whose command is already set.
        configureFieldsByAnnotation(bean);
        List<Node> nodes = ReflectUtils.annotatedValues(bean, Node.class, Command.class);

        for (Node node : nodes) {
            setCommandAction(state, bean, node);
        }
        // Nodes in CommandAndRecurse fields are wired together with all their descendants, not
        // only the node itself.
        List<Node> nodes2 = ReflectUtils.annotatedValues(bean, Node.class, CommandAndRecurse.class);
        for (Node node : nodes2) {
            initialiseNodeRecursive(state, bean, node);
        }

    }

    public <T> void initialiseNodeRecursive(T bean, Node node) {
        // Uses the bean's runtime class as the state class for dispatch.
        initialiseNodeRecursive((Class<? super T>) bean.getClass(), bean, node);
    }

    public <T> void initialiseNodeRecursive(Class<? super T> state, T bean, Node node) {

        // Every node visited is passed to setCommandAction, so each untagged node in the tree logs
        // a warning.
        setCommandAction(state, bean, node);
        if (node instanceof MenuButton) {
            for (MenuItem menuItem : ((MenuButton) node).getItems()) {
                initialiseMenuRecursive(state, bean, menuItem);
            }
        } else if (node instanceof ToolBar) {
            for (Node child : ((ToolBar) node).getItems()) {
                initialiseNodeRecursive(state, bean, child);
            }

        } else if (node instanceof Parent) {
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                initialiseNodeRecursive(state, bean, child);
            }

        }
    }

    public <T> void initialiseMenuRecursive(Class<T> state, T bean, MenuItem menuItem) {
        // Menu containers are only descended into; only leaf items are wired.
        if (menuItem instanceof Menu) {
            for (MenuItem item : ((Menu) menuItem).getItems()) {
                initialiseMenuRecursive(state, bean, item);
            }
        } else {
            setCommandAction(state, bean, menuItem);
        }
    }

    public <T> Node initialiseBean(Class<T> state, T bean) {
        if (state == null) {
            throw new NullPointerException("State cannot be null");
        }
        if (bean == null) {
            throw new NullPointerException("State cannot be null");
        }
        // Checked in this order: FXML controller, then ControllerBase, whose view is returned,
        // then a bean that is itself a Node. Any other type is rejected with
        // IllegalArgumentException.
        if (bean.getClass().isAnnotationPresent(FXMLController.class)) {
            return initialiseController(state, bean);
        } else if (bean instanceof ControllerBase) {
            initialiseAnnotatedBean(state, bean);
            return ((ControllerBase) bean).getView();
        } else if (bean instanceof Node) {
            initialiseAnnotatedBean(state, bean);
            return (Node) bean;
        } else {
            throw new IllegalArgumentException("Unable to initialise type " + bean.getClass());
        }
    }

    public final static String enumToActionName(Enum<?> e) {
        // For a constant SAVE of enum com.example.Cmd this yields "com.example.Cmd.SAVE". A
        // constant with its own body has an anonymous subclass, so getClass returns that subclass
        // name instead.
        return e.getClass().getName() + "." + e.toString();
    }

    /**
     * 
     * Convenience method for creating root pane.
     * 
     * @return the new root pane
     */
    public final static Pane createRootPane() {
        // AnchorPane is used so children can be pinned to the pane's edges.
        return new AnchorPane();
    }

    public static void setControllerComment(Node node, Object controller) {
        // Stores the controller's class name, not the controller itself, under the
        // "controller-comment" key of the node's property map.
        node.getProperties().put("controller-comment", controller.getClass().getName());
    }

    public static String getControllerComment(Node node) {
        return (String) node.getProperties().get("controller-comment");
    }

    @SuppressWarnings("unchecked")
    public static void setCommand(Node node, String command) {
        // Every command method uses the "command" property key, and handlers read it at event
        // time, so changing it later changes what a wired control fires.
        node.getProperties().put("command", command);
    }

    @SuppressWarnings("unchecked")
    public static void setCommand(Node node, Enum<?> command) {
        node.getProperties().put("command", Flow.enumToActionName(command));
    }

    public static String getCommand(Node node) {
        // Returns null when no command is set; the cast fails if a non-String value was stored
        // under the key.
        return (String) node.getProperties().get("command");
    }

    @SuppressWarnings("unchecked")
    public static void setCommand(MenuItem menuItem, String command) {
        menuItem.getProperties().put("command", command);
    }

    @SuppressWarnings("unchecked")
    public static void setCommand(MenuItem menuItem, Enum<?> command) {
        menuItem.getProperties().put("command", Flow.enumToActionName(command));
    }

    public static String getCommand(MenuItem menuItem) {
        // Goes through getProperties, which rejects null with NullPointerException.
        Map<Object, Object> properties = getProperties(menuItem);
        return (String) properties.get("command");
    }

    public static boolean isCommandSet(Node node) {
        Map<Object, Object> properties = node.getProperties();
        // containsKey means a key stored with a null value still counts as set.
        return properties.containsKey("command");
    }

    public static boolean isCommandSet(MenuItem menuItem) {
        Map<Object, Object> properties = menuItem.getProperties();
        return properties.containsKey("command");
    }

    /**
     * 
     * If the fxid of the object starts with 'command_' then use the remainder as the command
     * 
     */
    public static void configureByConvention(String fxid, Object obj) {
        // For fxid "command_save", substring(8) drops the eight characters of "command_" and
        // leaves "save". An existing command is never overwritten by the convention.
        if (fxid.startsWith("command_")) {
            if (obj instanceof Node) {
                if (!isCommandSet((Node) obj)) {
                    setCommand((Node) obj, fxid.substring(8));
                }
            } else if (obj instanceof MenuItem) {
                if (!isCommandSet((MenuItem) obj)) {
                    setCommand((MenuItem) obj, fxid.substring(8));
                }
            }
        }
    }

    /**
     * Searches all fields for the annotation and then updates the command
     */
    public static void configureFieldsByAnnotation(Object obj) {
        // A non-empty Command value overwrites any command already on the node, unlike the
        // convention; an empty value leaves the field's object untouched.
        List<Field> fields = ReflectUtils.annotatedFields(obj.getClass(), Command.class);
        for (Field field : fields) {
            try {
                Command annot = field.getAnnotation(Command.class);
                String name = annot.value();
                if (name != null && name.length() > 0) {
                    // Needed so private annotated fields can be read.
                    if (!field.isAccessible()) {
                        field.setAccessible(true);
                    }
                    Object value = field.get(obj);
                    if (value instanceof Node) {
                        setCommand((Node) value, name);
                    } else if (value instanceof MenuItem) {
                        setCommand((MenuItem) value, name);
                    }
                }
            } catch (IllegalArgumentException | IllegalAccessException e) {
                log.error("Exception during configure by annotation", e);
            }

        }
        // For each CommandAndRecurse field, the same annotation scan is applied to the object the
        // field holds, so nested controls are tagged too.
        List<Field> rec = ReflectUtils.annotatedFields(obj.getClass(), CommandAndRecurse.class);
        for (Field field : rec) {
            try {
                if (!field.isAccessible()) {
                    field.setAccessible(true);
                }
                Object value = field.get(obj);
                configureFieldsByAnnotation(value);
            } catch (IllegalArgumentException | IllegalAccessException e) {
                log.error("Exception during configure by annotation", e);
            }
        }
    }

    /**
     * Throws NullPointerException for null and IllegalArgumentException for anything that is
     * neither a Node nor a MenuItem.
     */
    public static Map<Object, Object> getProperties(Object obj) {
        if (obj == null) {
            throw new NullPointerException();
        }
        if (obj instanceof Node) {
            return ((Node) obj).getProperties();
        } else if (obj instanceof MenuItem) {
            return ((MenuItem) obj).getProperties();
        }
        throw new IllegalArgumentException("No properties for " + obj.getClass().getName());
    }
}
