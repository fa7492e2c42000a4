/*
 * Fills a TabPane with tabs whose controller and content are built lazily on first selection, and
 * whose data is reloaded only when the tab is marked stale. A generator instance listens to the
 * pane's selected tab. When a tab is selected, it builds any missing content and runs the tab's
 * refresh callback if the stale flag is set. Staleness comes from refreshTabs, from an optional
 * data-set listener, or from a tab never having been refreshed. Tabs are added through chained
 * tab() calls directly into the pane's tab list, each with an optional graphic made from its name.
 */
package uk.wellarix.mediamagic.fx.control;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

import uk.wellarix.mediamagic.debug.MLogger;

public class TabGenerator implements ChangeListener<Tab> {

    /**
     * Besides the selection listener, any invalidation of dataSet marks every on-demand tab in
     * this pane as stale. No graphic generator is used with this form.
     */
    public static TabGenerator create(TabPane tabs, Observable dataSet) {
        TabGenerator tg = new TabGenerator(tabs.getTabs(), null);
        tabs.getSelectionModel().selectedItemProperty().addListener(tg);
        dataSet.addListener(new Observer(tabs));
        return tg;
    }

    /**
     * The cast selects the Function overload over the Observable one for the null argument.
     */
    public static TabGenerator create(TabPane tabs) {
        return create(tabs, (Function<String, Node>) null);
    }

    public static TabGenerator create(TabPane tabs, Function<String, Node> graphicGenerator) {
        TabGenerator tg = new TabGenerator(tabs.getTabs(), graphicGenerator);
        tabs.getSelectionModel().selectedItemProperty().addListener(tg);
        return tg;
    }

    /**
     * Nothing is built here: the controller and node are made only when the tab is first selected.
     */
    public static <C, N extends Node> Tab createTab(String name, Node graphic, Supplier<C> getController, Function<C, N> getNode, BiConsumer<C, String> onRefreshData) {
        return new TabOnDemand<>(name, graphic, getController, getNode, onRefreshData);
    }

    public static <C, N extends Node> Tab createTab(ObservableValue<String> name, ObservableValue<Node> graphic, Supplier<C> getController, Function<C, N> getNode, BiConsumer<C, String> onRefreshData) {
        return new TabOnDemand<>(name, graphic, getController, getNode, onRefreshData);
    }

    /**
     * The supplied node serves as both the controller and the content, through
     * Function.identity().
     */
    public static <N extends Node> Tab createTab(String name, Node graphic, Supplier<N> tabGenerator, final BiConsumer<N, String> onRefreshData) {
        return new TabOnDemand<>(name, graphic, tabGenerator, Function.identity(), onRefreshData);
    }
    /**
     * The Consumer form and the Runnable form wrap the callback in a BiConsumer. The Consumer form
     * drops the node, and the Runnable form drops the tab text as well.
     */
    public static <N extends Node> Tab createTab(String name, Node graphic, Supplier<N> tabGenerator, final Consumer<String> onRefreshData) {
        return new TabOnDemand<>(name, graphic, tabGenerator, Function.identity(), (n, s) -> onRefreshData.accept(s));
    }
    public static <N extends Node> Tab createTab(String name, Node graphic, Supplier<N> tabGenerator, final Runnable onRefreshData) {
        return new TabOnDemand<>(name, graphic, tabGenerator, Function.identity(), (n, s) -> onRefreshData.run());
    }

    public static <N extends Node> Tab createTab(String name, Supplier<N> tabGenerator, final BiConsumer<N, String> onRefreshData) {
        return createTab(name, null, tabGenerator, onRefreshData);
    }

    public static <N extends Node> Tab createTab(String name, Supplier<N> tabGenerator, final Consumer<String> onRefreshData) {
        return createTab(name, null, tabGenerator, onRefreshData);
    }
    public static <N extends Node> Tab createTab(String name, Supplier<N> tabGenerator, final Runnable onRefreshData) {
        return createTab(name, null, tabGenerator, onRefreshData);
    }

    /**
     * Holds the TabPane's own tab list, so each tab() call appends directly to the pane.
     */
    private final List<Tab> nodes;
    /**
     * May be null; otherwise it is called with each String tab name to build that tab's graphic.
     * Tabs with observable names never get one from it.
     */
    private final Function<String, Node> graphicGenerator;
    private final Logger logger = MLogger.log(this);

    private TabGenerator(List<Tab> nodes, Function<String, Node> graphicGenerator) {
        this.nodes = nodes;
        this.graphicGenerator = graphicGenerator;
    }

    /**
     * Marks every on-demand tab as stale. The selected tab refreshes at once through
     * setRefreshRequired, and the others refresh on their next selection.
     */
    public void refreshTabs() {
        for (Tab t : nodes) {
            if (t instanceof TabGenerator.TabOnDemand) {
                TabGenerator.TabOnDemand rec = (TabGenerator.TabOnDemand) t;
                rec.setRefreshRequired(true);
            }
        }
    }

    /**
     * Visits only controllers that already exist, so tabs that were never opened are not forced to
     * build one.
     */
    public void forEachController(Consumer<Object> each) {
        for (Tab t : nodes) {
            if (t instanceof TabGenerator.TabOnDemand) {
                TabGenerator.TabOnDemand rec = (TabGenerator.TabOnDemand) t;
                if (rec.isControllerSet()) {
                    each.accept(rec.getController());
                }
            }
        }
    }

    public <C> TabGenerator tab(String name, Supplier<C> controllerGenerator, Function<C, Node> nodeGenerator, BiConsumer<C, String> onRefreshData) {
        Node graphic = graphicGenerator==null?null:graphicGenerator.apply(name);
        nodes.add(createTab(name, graphic, controllerGenerator, nodeGenerator, onRefreshData));
        return this;
    }

    /**
     * No graphic is passed, so the constructor binds the tab's text to name.
     */
    public <C> TabGenerator tab(ObservableValue<String> name, Supplier<C> controllerGenerator, Function<C, Node> nodeGenerator, BiConsumer<C, String> onRefreshData) {
        nodes.add(createTab(name, null, controllerGenerator, nodeGenerator, onRefreshData));
        return this;
    }

    /**
     * The refresh callback is null, so selecting this tab only clears its stale flag.
     */
    public TabGenerator tab(String name, Supplier<Node> tabGenerator) {
        Node graphic = graphicGenerator==null?null:graphicGenerator.apply(name);
        nodes.add(createTab(name, graphic, tabGenerator, (BiConsumer)null));
        return this;
    }

    public <N extends Node> TabGenerator tab(String name, Supplier<N> tabGenerator, final BiConsumer<N, String> onRefreshData) {
        Node graphic = graphicGenerator==null?null:graphicGenerator.apply(name);
        nodes.add(createTab(name, graphic, tabGenerator, onRefreshData));
        return this;
    }

    public <N extends Node> TabGenerator tab(String name, Supplier<N> tabGenerator, final Consumer<String> onRefreshData) {
        Node graphic = graphicGenerator==null?null:graphicGenerator.apply(name);
        nodes.add(createTab(name, graphic, tabGenerator, onRefreshData));
        return this;
    }
    public TabGenerator tab(String name, Supplier<Node> tabGenerator, final Runnable onRefreshData) {
        Node graphic = graphicGenerator==null?null:graphicGenerator.apply(name);
        nodes.add(createTab(name, graphic, tabGenerator, onRefreshData));
        return this;
    }
    
    
    /**
     * Matches on the current tab text. A null name throws NullPointerException as soon as any tab
     * is checked.
     */
    public boolean contains(final String name){
        return nodes.stream().map(Tab::getText).filter(s -> name.equals(s)).findAny().isPresent();
    }

    @Override
    public void changed(ObservableValue<? extends Tab> observable, Tab oldTab, Tab newTab) {
        if (newTab instanceof TabGenerator.TabOnDemand) {
            TabGenerator.TabOnDemand g = (TabGenerator.TabOnDemand) newTab;
            if (newTab.getContent() == null) {
                g.getAndCreateNode();
            }
            if (g.isRefreshRequired()) {
                logger.log(Level.FINE, () -> "Calling refresh " + newTab.getText());
                g.refreshData();
            }
        }
    }

    /**
     * Holds the pane weakly so that the data set, which may outlive the pane, does not keep it
     * alive. Once the pane is collected, the next invalidation removes this listener.
     */
    private static class Observer implements InvalidationListener {

        final WeakReference<TabPane> tabsWR;

        public Observer(TabPane tabs) {
            this.tabsWR = new WeakReference<>(tabs);
        }

        /**
         * Does the same marking as refreshTabs, reading the tabs from the pane each time so that
         * tabs added later are included.
         */
        @Override
        public void invalidated(Observable observable) {
            TabPane tabs = tabsWR.get();
            if (tabs == null) {
                observable.removeListener(this);
            } else {
                for (Tab t : tabs.getTabs()) {
                    if (t instanceof TabGenerator.TabOnDemand) {
                        TabGenerator.TabOnDemand rec = (TabGenerator.TabOnDemand) t;
                        rec.setRefreshRequired(true);
                    }
                }
            }
        }
    }

    /**
     * Content is bound to the node property, so it changes only through getAndCreateNode. Calling
     * setContent directly on this tab would throw, because the property is bound.
     */
    public static class TabOnDemand<C, T extends Node> extends Tab {

        private ObjectProperty<T> node = new SimpleObjectProperty<>();
        private ObjectProperty<C> controller = new SimpleObjectProperty<>();
        private Supplier<C> controllerGenerator;
        private Function<C, T> nodeGenerator;
        private BiConsumer<C, String> dataRefresh;

        /**
         * The text is set in both branches; the graphic is set only when one is given.
         */
        public TabOnDemand(String name, Node graphic, Supplier<C> controllerGenerator, Function<C, T> nodeGenerator, BiConsumer<C, String> dataRefresh) {
            if(graphic == null){
                setText(name);
            }else{
                setText(name);
                setGraphic(graphic);
            }
            this.nodeGenerator = nodeGenerator;
            this.controllerGenerator = controllerGenerator;
            this.dataRefresh = dataRefresh;
            contentProperty().bind(node);
        }

        public TabOnDemand(ObservableValue<String> name, ObservableValue<Node> graphic, Supplier<C> controllerGenerator, Function<C, T> nodeGenerator, BiConsumer<C, String> dataRefresh) {
            if(graphic == null){
                textProperty().bind(name);
            }else{
                graphicProperty().bind(graphic);
            }
            this.nodeGenerator = nodeGenerator;
            this.controllerGenerator = controllerGenerator;
            this.dataRefresh = dataRefresh;
            contentProperty().bind(node);
        }

        public boolean isControllerSet() {
            return controller.get()!=null;
        }

        /**
         * Creates the controller on the first call and keeps it. If the generator returns null,
         * the controller stays unset and the generator is asked again on the next call.
         */
        public C getController() {
            if (controller.get() == null) {
                controller.set(controllerGenerator.get());
            }
            return controller.get();
        }

        /**
         * Creates the controller first if needed, then builds the node from it, once.
         */
        public T getAndCreateNode() {
            if (node.get() == null) {
                node.set(nodeGenerator.apply(getController()));
            }
            return node.get();
        }

        /**
         * Passes the tab text as the second argument. Clearing the flag with false cannot start
         * another refresh.
         */
        public void refreshData() {
            if (dataRefresh != null) {
                dataRefresh.accept(getController(), getText());
            }
            setRefreshRequired(false);
        }

        /**
         * The flag lives in the tab's properties map under a fixed key. Setting it to true on the
         * selected tab refreshes at once, which resets it to false, so the flag stays true only on
         * unselected tabs.
         */
        public void setRefreshRequired(boolean b) {
            getProperties().put("TabOnDemand-Refresh", b);
            if (b && isSelected()) {
                refreshData();
            }
        }

        /**
         * A missing entry reads as true, so a new tab counts as stale until its first refresh.
         */
        public boolean isRefreshRequired() {
            Boolean b = (Boolean) getProperties().get("TabOnDemand-Refresh");
            return b == null || b;
        }

    }
}
