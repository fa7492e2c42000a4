/*
 * A ListView cell whose graphic is a view built from FXML, filled for each item by a value
 * function keyed by fx:id. withFXML creates the cell and passes it to MFXMLLoader.loadFX. register
 * takes the namespace map, keeping the root entry as the view and other Node entries by name.
 * updateItem then shows the view, and bind copies values into the named nodes.
 */
package uk.wellarix.mediamagic.fx.controller.list;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import javafx.beans.property.SimpleMapProperty;
import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextInputControl;
import javafx.scene.text.Text;
import javafx.util.Callback;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.fx.MFXMLLoader;
import uk.wellarix.mediamagic.fx.control.FxmlNamespaceAware;

public class MListItem<T> extends ListCell<T> implements  FxmlNamespaceAware {
    private static final Logger log = MLogger.log(MListItem.class);

    private SimpleMapProperty<String, Node> nodeNamespace = new SimpleMapProperty<>( FXCollections.observableHashMap() );
    private Parent root;
    private Collection<String> fxids;
    /**
     * Maps an item and an fx:id to that node's value: a String for text nodes, a Boolean for a
     * CheckBox, and a String or Node for a Labeled.
     */
    private final BiFunction<T, String, Object> getValue;
    public MListItem(String[] fxids, BiFunction<T, String, Object> getValue) {
        this.fxids = fxids == null ? null : Arrays.asList( fxids );
        this.getValue = getValue;
    }
    @Override
    protected void updateItem(T item, boolean empty) {
        super.updateItem(item, empty);
        // Empty cells, and any cell before a root is registered, get no graphic, so a reused cell
        // shows nothing stale.
        if(!empty && getView() != null) {
            setGraphic(getView());
            bind(item);
        } else
            setGraphic(null);
    }
    protected void bind(T item) {
        // Needs fxids set, either by the constructor or by register.
        for(String fxid : fxids) {
            try {
                Object obj = nodeNamespace.get(fxid);
                // CheckBox is tested before Labeled because a CheckBox is itself a Labeled. A name
                // with no node matches no branch and is skipped.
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
                // Failures such as a wrong cast are rethrown naming the fx:id being filled.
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
        // Names are collected from the namespace only when the constructor got none.
        List<String> myFxids = fxids == null ? new ArrayList<>() : null;

        for(Map.Entry<String, ?> e : namespace.entrySet()) {
            if (e.getKey().equals("root")) {
                if (!(e.getValue() instanceof Parent))
                    throw new IllegalArgumentException( "root node should be a subclass of parent" );
                // The first root wins if register runs again, and the root is never stored in
                // nodeNamespace.
                if (getView() == null)
                    setView((Parent) e.getValue());
            } else if (e.getValue() instanceof Node) {
                // Entries whose value is not a Node never reach here. A repeated key is logged and
                // then replaced by the newer node.
                if (nodeNamespace.containsKey(e.getKey()))
                    log.warn( "Namespace already contains fxid " + e.getKey() );
                nodeNamespace.put(e.getKey(), (Node) e.getValue());
                if(myFxids != null)
                    myFxids.add(e.getKey());
            }
        }
        if(fxids == null)
            fxids = myFxids;
    }

    /**
     * Cell factory for ListView. A load failure is only logged, and the cell is returned anyway.
     */
    public static <T>  Callback<ListView<T>, ListCell<T>> withFXML(URL fxml, BiFunction<T, String, Object> getValue) {
        return list -> {
            MListItem<T> li = new MListItem<>(null, getValue);
            try {
                MFXMLLoader.loadFX(fxml, li);
            } catch (Exception e) {
                log.error("Loading FXML", e);
            }
            return li;
        };
    }

}
