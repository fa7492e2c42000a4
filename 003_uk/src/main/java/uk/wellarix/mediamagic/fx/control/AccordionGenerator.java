/*
 * Fills an Accordion with panes whose content node is built only when the pane is first expanded,
 * and whose data is refreshed on expansion whenever it has been marked stale. The create methods
 * register the generator as a listener on the accordion's expanded pane and return it, so tab
 * calls can chain pane additions. When a data Observable is given, each invalidation marks every
 * on-demand pane stale and refreshes only the currently expanded one, leaving the rest to refresh
 * when next expanded.
 */
package uk.wellarix.mediamagic.fx.control;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.control.Accordion;
import javafx.scene.control.TitledPane;

public class AccordionGenerator implements ChangeListener<TitledPane>{


   /**
    * The Observer holds the accordion weakly, so the data source's listener does not by itself
    * keep the accordion reachable.
    */
   public static AccordionGenerator create(Accordion root, Observable data){
      AccordionGenerator tg = new AccordionGenerator(root.getPanes());
      root.expandedPaneProperty().addListener(tg);
      data.addListener(new Observer(root));
      return tg;
   }

   public static AccordionGenerator create(Accordion root){
      AccordionGenerator tg = new AccordionGenerator(root.getPanes());
      root.expandedPaneProperty().addListener(tg);
      return tg;
   }

   public static <N extends Node> TitledPane createTab(String name, Supplier<N> tabGenerator, BiConsumer<N, String> onRefreshData ){
      return new TabOnDemand<>(name, tabGenerator, onRefreshData );
   }

   public static <N extends Node> TitledPane createTab(String name, Supplier<N> tabGenerator, Consumer<String> onRefreshData ){
      return new TabOnDemand<>(name, tabGenerator, (x,y) -> onRefreshData.accept(y) );
   }

   public static <N extends Node> TitledPane createTab(String name, Supplier<N> tabGenerator, Runnable onRefreshData ){
      return new TabOnDemand<>(name, tabGenerator, (x,y) -> onRefreshData.run() );
   }

   /**
    * The accordion's live pane list, so adding here adds panes to the accordion directly.
    */
   private final List<TitledPane> nodes;

   private AccordionGenerator(List<TitledPane> nodes){
      this.nodes = nodes;
   }

   public AccordionGenerator tab(String name, Supplier<Node> tabGenerator){
      // The raw cast picks the BiConsumer overload, since a bare null would match all three; with
      // no refresher, refreshData only clears the stale flag.
      nodes.add(createTab(name, tabGenerator, (BiConsumer)null));
      return this;
   }

   public <N extends Node> AccordionGenerator tab(String name, Supplier<N> tabGenerator, BiConsumer<N, String> onRefreshData ){
      nodes.add(createTab(name, tabGenerator, onRefreshData));
      return this;
   }

   public <N extends Node> AccordionGenerator tab(String name, Supplier<N> tabGenerator, Consumer<String> onRefreshData ){
      nodes.add(createTab(name, tabGenerator, onRefreshData));
      return this;
   }

   public AccordionGenerator tab(String name, Supplier<Node> tabGenerator, Runnable onRefreshData ){
      nodes.add(createTab(name, tabGenerator, onRefreshData));
      return this;
   }


   @Override
   public void changed(ObservableValue<? extends TitledPane> observable, TitledPane oldTab, TitledPane newTab) {
      // Collapsing every pane passes a null newTab, which fails the instanceof test, so nothing
      // happens.
      if(newTab instanceof TabOnDemand) {
    	  TabOnDemand<?> g = (TabOnDemand<?>)newTab;
         if(newTab.getContent() == null) {
            g.getAndCreateNode();
         }
         // A pane that was never refreshed has no flag stored and counts as stale, so its first
         // expansion runs the refresher.
         if(g.isRefreshRequired()) {
            g.refreshData();
         }
      }
   }


   private static class Observer implements InvalidationListener {
      final WeakReference<Accordion> tabsWR;

      public Observer(Accordion tabs) {
         this.tabsWR = new WeakReference<>(tabs);
      }

      @Override
      public void invalidated(Observable observable) {
         Accordion tabs = tabsWR.get();
         // The accordion has been garbage collected, so the listener detaches itself on the first
         // invalidation after that.
         if(tabs == null) {
            observable.removeListener(this);
         } else {
            for (TitledPane t : tabs.getPanes()) {
               if (t instanceof TabOnDemand) {
                  TabOnDemand<?> rec = (TabOnDemand<?>) t;
                  if (rec != null) {
                     rec.setRefreshRequired(true);
                  }
               }
            }
            // Only the expanded pane refreshes now; collapsed panes keep the stale flag and
            // refresh in changed when next expanded.
            TitledPane t = tabs.getExpandedPane();
            if (t instanceof TabOnDemand) {
               TabOnDemand<?> rec = (TabOnDemand<?>) t;
               if (rec != null) {
                  rec.refreshData();
               }
            }
         }
      }

   }

   public static class TabOnDemand<T extends Node> extends TitledPane{

      ObjectProperty<T> node = new SimpleObjectProperty<>();
      Supplier<T> nodeGenerator;
      BiConsumer<T, String> dataRefresh;

      public TabOnDemand(String name, Supplier<T> nodeGenerator, BiConsumer<T, String> dataRefresh ){
         super(name, null);
         this.nodeGenerator = nodeGenerator;
         this.dataRefresh = dataRefresh;
         // Content is bound to node, so it must change through node; setting content directly on
         // the bound property throws.
         this.contentProperty().bind(node);
      }

      public T getAndCreateNode(){
         // The supplier is called at most once per pane while node stays set; refreshData also
         // goes through here, so a refresh on a pane with no node builds it first.
         if(node.get() == null) {
            node.set(nodeGenerator.get());
         }
         return node.get();
      }

      public void refreshData(){
         if(dataRefresh != null) {
            dataRefresh.accept(getAndCreateNode(), getText());
         }
         setRefreshRequired(false);
      }

      public void setRefreshRequired(boolean b){
         // The flag lives in the pane's properties map under a fixed key rather than in a field.
         this.getProperties().put("TabOnDemand-Refresh", b);
      }

      public boolean isRefreshRequired(){
         Boolean b = (Boolean) this.getProperties().get("TabOnDemand-Refresh");
         return b == null || b;
      }

   }

}
