package uk.wellarix.mediamagic.fx.control;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.debug.MLogger;

/**
 * Selection listener that builds a TabOnDemand's content the first time it is selected and runs
 * its data refresh while its refresh flag is set. It adds to the TabPane's own live tab list, so
 * added tabs appear at once.
 */
public class TabGenerator implements ChangeListener<Tab> {
    private final static Logger log =  MLogger.log(TabGenerator.class);

    /**
     * Creates a TabGenerator that will listen for data refresh changes on the provided TabPane.
     * This will cause content-less tabs to be built when selected and set them to refresh
     * when the dataSet changes. Data refresh will occur when the tab has no content
     * or when the dataSet changes and the tab is selected.
     * @param tabs the TabPane that there are to react to
     * @param dataSet the observable/property that should trigger a refresh when changed
     * @return a new TabGenerator
     * <pre>{@code
     *  TabGenerator tg = TabGenerator.create(tabPane, clientProperty)
     *      .tab("Client", ClientController::new, c->ClientController::getContainer, ClientController::getDataAvailable)
     *      .tab("Provider", ProviderController::new, c->ProviderController::getContainer, (c,s)->c.setClient(clientProperty.get()));
     *      }</pre>
     *  This will create a TabPane with two tabs, "Client" and "Provider" that will create a controller using the supplier
     *  when the tab is first accessed. Data refresh will call "getDataAvailable" for "Client" and set the ClientController on the
     *  ProviderController for "Provider" when the tab is first accessed and when clientProperty changed __if the "Provider" tab has been accessed__.
     */
    public static TabGenerator create(TabPane tabs, Observable dataSet) {
        // No graphic generator is given here, so tabs added through tab(...) get no graphic.
        TabGenerator tg = new TabGenerator(tabs.getTabs(), null);
        // A ChangeListener is not called when it is registered, so a tab that is already selected
        // is not built until the selection changes.
        tabs.getSelectionModel().selectedItemProperty().addListener(tg);
        // The Observer is attached to dataSet, not to this generator. It holds the pane weakly, so
        // a longer-lived dataSet does not keep the pane reachable. As an InvalidationListener it
        // is only told when dataSet goes from valid to invalid. For JavaFX properties, a later
        // change fires again only once the value has been read, typically by a refresh callback.
        dataSet.addListener(new Observer(tabs));
        return tg;
    }
    /**
     * Creates a TabGenerator that will listen for tab changes on the provided TabPane. This will cause
     * content-less tabs to be built when selected.
     * @param tabs the TabPane that there are to react to
     * @return a new TabGenerator
     */
    public static TabGenerator create(TabPane tabs) {
        // The cast picks the Function overload; a bare null would also match create(TabPane,
        // Observable).
        return create(tabs, (Function<String, Node>)null);
    }
    /**
     * Creates a TabGenerator that will listen for tab changes on the provided TabPane. This will cause
     * content-less tabs to be built when selected.
     * @param tabs the TabPane that there are to react to
     * @param graphicGenerator a Function to generate a graphic from a string.Used where a graphic is
     *      not explicitly specified
     * @return a new TabGenerator
     */
    public static TabGenerator create(TabPane tabs, Function<String, Node> graphicGenerator) {
        TabGenerator tg = new TabGenerator(tabs.getTabs(), graphicGenerator);
        tabs.getSelectionModel().selectedItemProperty().addListener(tg);
        return tg;
    }

    /**
     * Create a tab that has it's node created when first accessed.
     * @param <C> the type of the controller
     * @param <N> the type of the Node
     * @param name the text of the tab
     * @param graphic a graphic for the tab
     * @param getController a Supplier for the controller, called when the Node is first accessed
     * @param getNode a Function, when called with the result of getController() will return the
     *      Node for the tab. This should use a lazy creation of the Node.
     * @param onRefreshData a Consumer for data refresh. Called whenever the selected tab changes
     *      and is marked as requiring a refresh, which it is by default.
     * @return An (unselected) tab
     */
    public static <C, N extends Node> Tab createTab(String name, Node graphic, Supplier<C> getController,
            Function<C, N> getNode, BiConsumer<C, String> onRefreshData) {
        return new TabOnDemand<>(name, graphic, getController, getNode, onRefreshData);
    }
    /**
     * Create a tab that has it's node created when first accessed. Having the text and graphic in
     * Observables allows them to be updated.
     * @param <C> the type of the controller
     * @param <N> the type of the Node
     * @param name the text of the tab
     * @param graphic a graphic for the tab
     * @param getController a Supplier for the controller, called when the Node is first accessed
     * @param getNode a Function, when called with the result of getController() will return the
     *      Node for the tab. This should use a lazy creation of the Node.
     * @param onRefreshData a Consumer for data refresh. Called whenever the selected tab changes
     *      and is marked as requiring a refresh, which it is by default.
     * @return An (unselected) tab
     */
    public static <C, N extends Node> Tab createTab(ObservableValue<String> name, ObservableValue<Node> graphic, Supplier<C> getController,
            Function<C, N> getNode, BiConsumer<C, String> onRefreshData) {
        return new TabOnDemand<>(name, graphic, getController, getNode, onRefreshData);
    }

    /**
     * Create a tab that has it's node created when first accessed.
     * @param <N> the type of the Node
     * @param name the text of the tab
     * @param graphic a graphic for the tab
     * @param tabGenerator a Supplier for the Node, called when the Node is first accessed
     * @param onRefreshData a Consumer for data refresh. Called whenever the selected tab changes
     *      and is marked as requiring a refresh, which it is by default.
     * @return An (unselected) tab
     */
    public static <N extends Node> Tab createTab(String name, Node graphic, Supplier<N> tabGenerator,
            BiConsumer<N, String> onRefreshData) {
        // Function.identity() makes the supplied Node serve as both controller and content, so C
        // and N are the same type.
        return new TabOnDemand<>(name, graphic, tabGenerator, Function.identity(), onRefreshData);
    }
    /**
     * Create a tab that has it's node created when first accessed.
     * @param <N> the type of the Node
     * @param name the text of the tab
     * @param graphic a graphic for the tab
     * @param tabGenerator a Supplier for the Node, called when the Node is first accessed
     * @param onRefreshData a Consumer for data refresh. Called whenever the selected tab changes
     *      and is marked as requiring a refresh, which it is by default.
     * @return A Tab
     */
    public static <N extends Node> Tab createTab(String name, Node graphic, Supplier<N> tabGenerator,
            Consumer<String> onRefreshData) {
        // onRefreshData must not be null. The wrapping lambda is never null, so the null check in
        // refreshData does not skip it and the call fails on the first refresh.
        return new TabOnDemand<>(name, graphic, tabGenerator, Function.identity(), (n,s)->onRefreshData.accept(s));
    }
    /**
     * Create a tab that has it's node created when first accessed.
     * @param <N> the type of the Node
     * @param name the text of the tab
     * @param graphic a graphic for the tab
     * @param tabGenerator a Supplier for the Node, called when the Node is first accessed
     * @param onRefreshData a Runnable for data refresh. Called whenever the selected tab changes
     *      and is marked as requiring a refresh, which it is by default.
     * @return A Tab
     */
    public static <N extends Node> Tab createTab(String name, Node graphic, Supplier<N> tabGenerator,
            Runnable onRefreshData) {
        // The same rule as the Consumer variant applies: a null Runnable only shows up when the
        // tab first refreshes.
        return new TabOnDemand<>(name, graphic, tabGenerator, Function.identity(), (n,s)->onRefreshData.run());
    }

    /**
     * Create a tab that has it's node created when first accessed.
     * @param <N> the type of the Node
     * @param name the text of the tab
     * @param tabGenerator a Supplier for the Node, called when the Node is first accessed
     * @param onRefreshData a Consumer for data refresh. Called whenever the selected tab changes
     *      and is marked as requiring a refresh, which it is by default.
     * @return An (unselected) tab
     */
    public static <N extends Node> Tab createTab(String name, Supplier<N> tabGenerator,
            BiConsumer<N, String> onRefreshData) {
        return createTab(name, null, tabGenerator, onRefreshData);
    }
    /**
     * Create a tab that has it's node created when first accessed.
     * @param <N> the type of the Node
     * @param name the text of the tab
     * @param tabGenerator a Supplier for the Node, called when the Node is first accessed
     * @param onRefreshData a Consumer for data refresh. Called whenever the selected tab changes
     *      and is marked as requiring a refresh, which it is by default.
     * @return A Tab
     */
    public static <N extends Node> Tab createTab(String name, Supplier<N> tabGenerator,
            Consumer<String> onRefreshData) {
        return createTab(name, null, tabGenerator, onRefreshData);
    }
    /**
     * Create a tab that has it's node created when first accessed.
     * @param <N> the type of the Node
     * @param name the text of the tab
     * @param tabGenerator a Supplier for the Node, called when the Node is first accessed
     * @param onRefreshData a Runnable for data refresh. Called whenever the selected tab changes
     *      and is marked as requiring a refresh, which it is by default.
     * @return A Tab
     */
    public static <N extends Node> Tab createTab(String name, Supplier<N> tabGenerator,
            Runnable onRefreshData) {
        return createTab(name, null, tabGenerator, onRefreshData);
    }

    /**
     * This is the TabPane's own tab list. Tabs added here are shown at once, and refreshTabs,
     * forEachController and contains see every tab in the pane, including ones not added by this
     * generator.
     */
    private final List<Tab> nodes;
    private final Function<String, Node> graphicGenerator;
    private TabGenerator(List<Tab> nodes, Function<String, Node> graphicGenerator) {
            this.nodes = nodes;
            this.graphicGenerator = graphicGenerator;
    }
    /** Call on every TabOnDemand marking them as requiring refresh */
    public void refreshTabs() {
            for (Tab t : nodes) {
                    if (t instanceof TabOnDemand) {
                            final TabOnDemand<?,?> rec = (TabOnDemand<?,?>)t;
                            // A selected tab refreshes at once, creating its controller if it has
                            // none yet; other tabs wait until they are next selected.
                            rec.setRefreshRequired(true);
                    }
            }
    }
    /**
     * Iterate across each controller that has been created
     * @param each specifies an action to perform on controller that has been generated. Usually a lambda.
     */
    public void forEachController(Consumer<Object> each) {
        for (Tab t : nodes) {
            if (t instanceof TabOnDemand) {
                final TabOnDemand<?, ?> rec = (TabOnDemand<?, ?>)t;
                // Only controllers that already exist are passed, because getController would
                // create one. For tabs built from a Supplier of a Node, the controller is that
                // Node.
                if (rec.isControllerSet()) each.accept(rec.getController());
            }
        }
    }
    /**
     * Add a tab that when accessed will use the controllerGenerator to create a controller,
     * pass this to the nodeGenerator to create a node and then call onRefreshData to refresh.
     * @param <C> the type of the controller
     * @param name the Tab text
     * @param controllerGenerator a Supplier for the controller
     * @param nodeGenerator a Function that will when called with the controller generate a Node for the tab.
     *      generally this returns a property within the controller
     * @param onRefreshData a Consumer that should be used to set data in the controller.  Called for each
     *      selection if the data is marked as refresh required. So in most cases this should just update
     *      the controller to a new data object (or a field within that object). Data will be refreshed
     *      for all tabs when {@link #refreshTabs()} is called.also called for the initial selection
     * @return the TabGenerator so this can be chained
     */
    public <C> TabGenerator tab(String name, Supplier<C> controllerGenerator, Function<C, Node> nodeGenerator, BiConsumer<C, String> onRefreshData) {
        Node graphic = graphicGenerator == null ? null : graphicGenerator.apply(name);
        nodes.add(createTab(name, graphic, controllerGenerator, nodeGenerator, onRefreshData));
        return this;
    }
    /**
     * Add a tab that when accessed will use the controllerGenerator to create a controller,
     * pass this to the nodeGenerator to create a node and then call onRefreshData to refresh.
     * @param <C> the type of the controller
     * @param name the observable containing the Tab text
     * @param controllerGenerator a Supplier for the controller
     * @param nodeGenerator a Function that will when called with the controller generate a Node for the tab.
     *      generally this returns a property within the controller
     * @param onRefreshData a Consumer that should be used to set data in the controller.  Called for each
     *      selection if the data is marked as refresh required. So in most cases this should just update
     *      the controller to a new data object (or a field within that object). Data will be refreshed
     *      for all tabs when {@link #refreshTabs()} is called.also called for the initial selection
     * @return the TabGenerator so this can be chained
     */
    public <C> TabGenerator tab(ObservableValue<String> name, Supplier<C> controllerGenerator, Function<C, Node> nodeGenerator, BiConsumer<C, String> onRefreshData) {
        // Passing a null graphic is what makes TabOnDemand bind the tab text to name.
        nodes.add(createTab(name, null, controllerGenerator, nodeGenerator, onRefreshData));
        return this;
    }
    /**
     * Add a tab that when accessed will use the tabGenerator to create a node.
     * Useful for tabs that have no data and need no refresh.
     * @param name the Tab text
     * @param nodeSupplier a Supplier for the Node that is generated when the tab is first selected
     * @return the TabGenerator so this can be chained
     */
    public TabGenerator tab(String name, Supplier<Node> nodeSupplier) {
            Node graphic = graphicGenerator == null ? null : graphicGenerator.apply(name);
            // The cast selects the BiConsumer overload among those that accept null. A null
            // refresh means refreshData only clears the flag.
            nodes.add(createTab(name, graphic, nodeSupplier, (BiConsumer<Node, String>)null));
            return this;
    }
    /**
     * Add a tab that when accessed will use the Supplier to create a node and then call
     * onRefreshData to refresh.
     * @param <N> the type of node
     * @param name the Tab text
     * @param controllerGenerator a Supplier for the Node that is generated when the tab is first selected
     * @param onRefreshData a Consumer that should be used to set data in the node.  Called for each
     *      selection if the data is marked as refresh required. So in most cases this should just update
     *      the node to a new data object (or a field within that object). Data will be refreshed
     *      for all tabs when {@link #refreshTabs()} is called.
     * @return the TabGenerator so this can be chained
     */
    public <N extends Node> TabGenerator tab(String name, Supplier<N> controllerGenerator, BiConsumer<N, String> onRefreshData) {
        Node graphic = graphicGenerator == null ? null : graphicGenerator.apply(name);
        nodes.add(createTab(name, graphic, controllerGenerator, onRefreshData));
        return this;
    }
    /**
     * Add a tab that when accessed will use the Supplier to create a node and then call
     * onRefreshData to refresh.
     * @param <N> the type of node
     * @param name the Tab text
     * @param controllerGenerator a Supplier for the Node that is generated when the tab is first selected
     * @param onRefreshData a Consumer, called with the tab text, that should be used to refresh the data.
     *      Called for each selection if the data is marked as refresh required. Data will be refreshed
     *      for all tabs when {@link #refreshTabs()} is called.
     * @return the TabGenerator so this can be chained
     */
    public <N extends Node> TabGenerator tab(String name, Supplier<N> controllerGenerator, Consumer<String> onRefreshData) {
        Node graphic = graphicGenerator == null ? null : graphicGenerator.apply(name);
        nodes.add(createTab(name, graphic, controllerGenerator, onRefreshData));
        return this;
    }
    /**
     * Add a tab that when accessed will use the Supplier to create a node and then call
     * onRefreshData to refresh.
     * @param name the Tab text
     * @param controllerGenerator a Supplier for the Node that is generated when the tab is first selected
     * @param onRefreshData a Runnable that should refresh the node
     * @return the TabGenerator so this can be chained
     */
    public TabGenerator tab(String name, Supplier<Node> controllerGenerator, Runnable onRefreshData) {
        Node graphic = graphicGenerator == null ? null : graphicGenerator.apply(name);
        nodes.add(createTab(name, graphic, controllerGenerator, onRefreshData));
        return this;
    }
    /**
     * Does the tab pane have a tab with the give name
     * @param name the name to check
     * @return true if a tab with that name exists
     */
    public boolean contains(String name) {
        // name must not be null. Tabs with null text never match.
        return nodes.stream()
            .map(nn->nn.getText())
            .filter(s->name.equals(s))
            .findAny().isPresent();
    }

    /** When the tab changes if the new tab is a TabOnDemand and has refresh required then
     * refresh the Tab's data
     */
    @Override
    public void changed(ObservableValue<? extends Tab> observable, Tab oldTab, Tab newTab) {
            // newTab is null when the selection is cleared, and instanceof then skips it.
            if (newTab instanceof TabOnDemand) {
                    final TabOnDemand<?,?> onDemand = (TabOnDemand<?,?>)newTab;
                    // The content is built before refreshing so the refresh callback acts on the
                    // controller whose node is now shown.
                    if (newTab.getContent() == null) {
                        onDemand.getAndCreateNode();
                    }
                    // A tab with no stored flag counts as needing refresh, so its first selection
                    // always refreshes.
                    if (onDemand.isRefreshRequired()) {
                            if (log.isDebugEnabled()) log.debug("Calling refresh {}", newTab.getText());
                            onDemand.refreshData();
                    }
            }
    }

    /**
     * Marks every TabOnDemand in the pane for refresh when the watched dataSet is invalidated; the
     * selected tab refreshes at once.
     */
    private static class Observer implements InvalidationListener {
        final WeakReference<TabPane> tabsWR;
        public Observer(TabPane tabs) {
            tabsWR = new WeakReference<>(tabs);
        }

        @Override
        public void invalidated(Observable observable) {
            TabPane tabs = tabsWR.get();
            // Once the pane has been collected, the listener removes itself on the next event
            // rather than staying on dataSet.
            if (tabs == null) observable.removeListener(this);
            else {
                for (Tab t : tabs.getTabs()) {
                    if (t instanceof TabOnDemand) {
                        final TabOnDemand<?, ?> rec = (TabOnDemand<?, ?>)t;
                        rec.setRefreshRequired(true);
                    }
                }
            }
        }
    }

    /** A tab added to {@link TabPane} with a Node that is generated
     *  only if the tab is actually opened. This class should not be
     *  used directly but via {@link TabGenerator}.
     *
     */
    public static class TabOnDemand<C,T extends Node> extends Tab {
            /**
             * contentProperty is bound to this property. Content can only be filled through
             * getAndCreateNode, and calling setContent on this tab throws.
             */
            private ObjectProperty<T> node = new SimpleObjectProperty<>();
            private ObjectProperty<C> controller = new SimpleObjectProperty<>();
            private Supplier<C> controllerGenerator;
            private Function<C, T> nodeGenerator;
            /**
             * This may be null; refreshData then only clears the refresh flag.
             */
            private BiConsumer<C, String> dataRefresh;

            public TabOnDemand(String name, Node graphic, Supplier<C> controllerGenerator, Function<C, T> nodeGenerator, BiConsumer<C, String> dataRefresh) {
                setText(name); if (graphic != null) setGraphic(graphic);
                this.nodeGenerator = nodeGenerator;
                this.controllerGenerator = controllerGenerator;
                this.dataRefresh = dataRefresh;
                this.contentProperty().bind(node);
            }
            public TabOnDemand(ObservableValue<String> name, ObservableValue<Node> graphic, Supplier<C> controllerGenerator, Function<C, T> nodeGenerator, BiConsumer<C, String> dataRefresh) {
                if (graphic == null) textProperty().bind(name); else graphicProperty().bind(graphic);
                this.nodeGenerator = nodeGenerator;
                this.controllerGenerator = controllerGenerator;
                this.dataRefresh = dataRefresh;
                this.contentProperty().bind(node);
            }
            public boolean isControllerSet() {
                return controller.get() != null;
            }
            public C getController() {
                // The controller is created on first use. A generator that returns null is called
                // again on every later call.
                if (controller.get() == null)
                    controller.set(controllerGenerator.get());
                return controller.get();
            }
            public T getAndCreateNode() {
                // Creating the node also creates the controller. The node is kept once it is
                // non-null, so nodeGenerator normally runs once per tab.
                if (node.get() == null)
                    node.set(nodeGenerator.apply(getController()));
                return node.get();
            }
            public void refreshData() {
                if (dataRefresh != null) dataRefresh.accept(getController(), getText());
                // The flag is cleared after the callback, so a callback that throws leaves the tab
                // flagged and it is retried on the next selection.
                setRefreshRequired(false);
            }

            public void setRefreshRequired(boolean refresh) {
                // The flag lives in the Tab's properties map; an absent entry reads as true.
                this.getProperties().put("TabOnDemand-Refresh", refresh);
                // A selected tab would not see another selection change, so it refreshes now.
                // refreshData passes false, so this does not recurse.
                if (refresh && isSelected()) refreshData();
            }
            public boolean isRefreshRequired() {
                    // Anything other than a Boolean stored under this key makes this cast throw.
                    Boolean refresh = (Boolean)this.getProperties().get("TabOnDemand-Refresh");
                    return (refresh == null || refresh);
            }
    }
}
