/*
 * A standalone Label that shows one item with an FXML-built view as its graphic. Setting the item
 * property fires a listener that calls updateItem. updateItem shows the registered root view and
 * copies values from getValue into the named nodes, or clears the graphic when the item is null.
 * register keeps the root and the named nodes from the loaded namespace, and throws if no root
 * arrived. withDate builds an item with the icon, date, title, subtitle and description slots.
 */
package uk.wellarix.mediamagic.fx.controller.list;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

import javafx.beans.property.SimpleMapProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableMap;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextInputControl;
import javafx.scene.text.Text;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.fx.MFXMLLoader;
import uk.wellarix.mediamagic.fx.control.FxmlNamespaceAware;
import uk.wellarix.mediamagic.common.util.DateUtils;

public class MaterialItem<T>  extends Label implements FxmlNamespaceAware {
    private static final Logger log = MLogger.log(MaterialItem.class);

    private SimpleMapProperty<String, Node> nodeNamespace = new SimpleMapProperty<>( FXCollections.observableHashMap() );
    /**
     * Setting a value equal to the current one fires no change, so it does not redraw.
     */
    private SimpleObjectProperty<T> item = new SimpleObjectProperty<>();
    private Parent root;
    private Collection<String> fxids;
    private final BiFunction<T, String, Object> getValue;

    public MaterialItem(String[] fxids, BiFunction<T, String, Object> getValue) {
        // Style class hook for CSS.
        getStyleClass().add( "material-item" );
        this.fxids = fxids == null ? null : Arrays.asList( fxids );
        this.getValue = getValue;
        // A null item counts as empty and clears the graphic.
        item.addListener((ChangeListener<T>) (v, o, n) -> updateItem(n, n == null));
        // An unbounded maximum size lets a parent layout stretch the label.
        setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
    }
    protected void updateItem(T item, boolean empty) {
        // Nothing is shown until register has set a root.
        if(!empty && getView() != null) {
            setGraphic(getView());
            bind(item);
        } else
            setGraphic(null);
    }
    protected void bind(T item) {
        // fxids must be set by the constructor or by register.
        for(String fxid : fxids) {
            try {
                Object obj = nodeNamespace.get(fxid);
                // CheckBox comes before Labeled because a CheckBox is a Labeled. Wrong value types
                // fail the casts and are rethrown below.
                if (obj instanceof TextInputControl) {
                    ((TextInputControl) obj).setText((String) getValue.apply(item, fxid) );
                } else if (obj instanceof Text) {
                    ((Text) obj).setText((String) getValue.apply(item, fxid) );
                } else if (obj instanceof CheckBox) {
                    ((CheckBox) obj).setSelected((Boolean) getValue.apply(item, fxid) );
                } else if (obj instanceof Labeled) {
                    // A value that is neither a String nor a Node, null included, leaves the label
                    // unchanged.
                    Object v = getValue.apply(item, fxid);
                    if (v instanceof String)
                        ((Labeled) obj).setText((String) v);
                    else if (v instanceof Node)
                        ((Labeled) obj).setGraphic((Node) v);
                }
            } catch (Exception e) {
                throw new RuntimeException( "While processing column " + fxid, e );
            }
        }
    }
    public Parent getView() {
        return root;
    }
    protected void  setView(Parent root) {
        if(root == null)
            throw new IllegalArgumentException( "Root cannot be set to null" );
        this.root = root;
    }
    @Override
    public void register(Map<String, ?> namespace) {
        log.trace( "Namespace registered" );
        // Names come from the namespace only when the constructor got none.
        List<String> myFxids = fxids == null ? new ArrayList<>() : null;
        for(Map.Entry<String, ?> e : namespace.entrySet()) {
            if (e.getKey().equals("root")) {
                if (!(e.getValue() instanceof Parent))
                    throw new IllegalArgumentException( "root node should be a subclass of parent" );
                // The first root is kept, and it does not enter nodeNamespace.
                if (getView() == null)
                    setView((Parent) e.getValue());
            } else if (e.getValue() instanceof Node) {
                // Only Node values reach here. A repeated name is logged and then replaced.
                if (nodeNamespace.containsKey(e.getKey()))
                    log.warn( "Namespace already contains fxid " + e.getKey() );
                nodeNamespace.put(e.getKey(), (Node) e.getValue());
                if(myFxids != null)
                    myFxids.add(e.getKey());
            }
        }
        if(fxids == null)
            fxids = myFxids;
        // Unlike the cell classes, a namespace without a root, when no root was set before, is an
        // error here.
        if (getView() == null)
            throw new IllegalStateException( "Root view has not been set" );
    }

    /**
     * Returns one ready item rather than a supplier. If loadFX throws, the error is only logged
     * and the item is returned, possibly without a view.
     */
    public static <T> MaterialItem<T> withDate (
            Function<T, Node> icon,
            Function<T, LocalDateTime> date,
            Function<T, String> title,
            Function<T, String> subtitle,
            Function<T, String> description) {

        MaterialItem<T> i = new MaterialItem<>(new String[] {"icon", "date", "title", "subtitle", "description"}, (d, c) -> {
            if(icon != null && "icon".equals(c)) return icon.apply(d);
            // The date reaches the item formatted by DateUtils.formatShortest.
            if(date != null && "date".equals(c)) return DateUtils.formatShortest(date.apply(d));
            if(title != null && "title".equals(c)) return title.apply(d);
            if(subtitle != null && "subtitle".equals(c)) return subtitle.apply(d);
            if(description != null && "description".equals(c)) return description.apply(d);
            return null;
        });
        try {
            // The layout is looked up relative to MaterialListItems, not this class.
            MFXMLLoader.loadFX(MaterialListItems.class.getResource("MaterialListItem.fxml"), i);
        } catch (Exception e) {
            log.error("Loading FXML", e);
        }
        return i;
    }

    public final SimpleMapProperty<String, Node> nodeNamespaceProperty() {
        return nodeNamespace;
    }

    public final ObservableMap<String, Node> getNodeNamespace() {
        return nodeNamespaceProperty().get();
    }

    /**
     * Replacing the map changes where register stores nodes and what bind reads. Nodes registered
     * earlier stay only in the old map.
     */
    public final void setNodeNamespace(ObservableMap<String, Node> nodeNamespace) {
        nodeNamespaceProperty().set(nodeNamespace);
    }

    public final SimpleObjectProperty<T> itemProperty() {
        return item;
    }

    public final T getItem() {
        return itemProperty().get();
    }

    /**
     * Triggers a redraw through the listener set up in the constructor, but only when the value
     * differs.
     */
    public final void setItem(T item) {
        itemProperty().set(item);
    }
}
