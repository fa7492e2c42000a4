/*
 * A CellRenderer that fills the named nodes of an FXML view from each item, for use inside
 * CellWrappers.ListCellWrapper. register takes the namespace map, keeping the root entry as the
 * viewer node and other Node entries by name. updateItem calls bind, which asks getValue for each
 * fx:id. It then either binds the node's property to an observable value or sets a plain value.
 * withFXML returns a supplier that gives each cell its own renderer and loaded view.
 */
package uk.wellarix.mediamagic.fx.controller.list;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import javafx.beans.property.SimpleMapProperty;
import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.ObservableStringValue;
import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextInputControl;
import javafx.scene.text.Text;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.fx.MFXMLLoader;
import uk.wellarix.mediamagic.fx.control.FxmlNamespaceAware;

public class MaterialCell<T> implements CellRenderer<T>, FxmlNamespaceAware {
    private static final Logger log = MLogger.log(MaterialCell.class);

    private SimpleMapProperty<String, Node> nodeNamespace = new SimpleMapProperty<>( FXCollections.observableHashMap() );
    private Parent root;
    private Collection<String> fxids;
    private final BiFunction<T, String, Object> getValue;
    public MaterialCell(String[] fxids, BiFunction<T, String, Object> getValue) {
        this.fxids = fxids == null ? null : Arrays.asList( fxids );
        this.getValue = getValue;
    }

    /* (non-Javadoc)
     * @see uk.wellarix.mediamagic.fx.controller.list.CellRenderer#updateItem(T, boolean)
     */
    @Override
    public void updateItem(T item, boolean empty) {
        // An empty update binds nothing, so nodes keep the last values. The wrapper hides them
        // because getEmptyNode is null.
        if(!empty && getViewerNode() != null)
            bind(item);
     }
    protected void bind(T item) {
        // fxids must be set by the constructor or by register before the first non-empty update.
        for(String fxid : fxids) {
            try {
                Object obj = nodeNamespace.get(fxid);
                // The value is fetched once per name, even for names with no node.
                Object value = getValue.apply(item, fxid);
                // Each branch unbinds first, because the cell is reused and a bound property
                // cannot be set. An observable value is then bound so later changes show, and any
                // other value is set once.
                if (obj instanceof TextInputControl) {
                    ((TextInputControl) obj).textProperty().unbind();
                    // Objects.toString gives the text "null" for null, and "42" for an Integer 42.
                    if (value instanceof ObservableStringValue)
                        ((TextInputControl) obj).textProperty().bind((ObservableStringValue) value);
                    else
                        ((TextInputControl) obj).setText(Objects.toString(value));
                } else if (obj instanceof Text) {
                    ((Text) obj).textProperty().unbind();
                    if (value instanceof ObservableStringValue)
                        ((Text) obj).textProperty().bind((ObservableStringValue) value);
                    else
                        ((Text) obj).setText(Objects.toString(value));
                } else if (obj instanceof CheckBox) {
                    ((CheckBox) obj).selectedProperty().unbind();
                    // Tested before Labeled, since a CheckBox is a Labeled. A plain value must be
                    // a Boolean; null fails the unboxing and is rethrown below.
                    if (value instanceof ObservableBooleanValue)
                        ((CheckBox) obj).selectedProperty().bind((ObservableBooleanValue) value);
                    else
                        ((CheckBox) obj).setSelected((Boolean) value);
                } else if (obj instanceof Labeled) {
                    ((Labeled) obj).textProperty().unbind();
                    // Only the text is unbound. A Node value becomes the graphic with the text
                    // untouched, and null sets an empty string.
                    if (value instanceof ObservableStringValue)
                        ((Labeled) obj).textProperty().bind((ObservableStringValue) value);
                    else if (value instanceof Node)
                    ((Labeled) obj).setGraphic((Node) value);
                    else
                    ((Labeled) obj).setText(Objects.toString(value, ""));
                }
            } catch (Exception e) {
                // Rethrown with the fx:id that failed.
                throw new RuntimeException( "While processing column " + fxid, e );
            }
        }
    }

    /* (non-Javadoc)
     * @see uk.wellarix.mediamagic.fx.controller.list.CellRenderer#getViewerNode()
     */
    @Override
    public Parent getViewerNode() {
        // Null until register sees a root entry; until then updateItem skips binding.
        return root;
    }
    /* (non-Javadoc)
     * @see uk.wellarix.mediamagic.fx.controller.list.CellRenderer#getEmptyNode()
     */
    @Override
    public Node getEmptyNode() {
        return null;
    }

    protected void  setViewerNode(Parent root) {
        if(root == null)
            throw new IllegalArgumentException( "Root cannot be set to null" );
        this.root = root;
    }

    @Override
    public void register(Map<String, ?> namespace) {
        log.trace( "Namespace registered" );
        // Names are collected only when the constructor got none; a given list stays in force.
        List<String> myFxids = fxids == null ? new ArrayList<>() : null;

        for(Map.Entry<String, ?> e : namespace.entrySet()) {
            if (e.getKey().equals("root")) {
                if (!(e.getValue() instanceof Parent))
                    throw new IllegalArgumentException( "root node should be a subclass of parent" );
                // Only the first root is kept, and the root is not added to nodeNamespace.
                if (getViewerNode() == null)
                    setViewerNode((Parent) e.getValue());
            } else if (e.getValue() instanceof Node) {
                // Non-Node values are ignored. A repeated name is logged, and the newer node
                // replaces the old one.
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
     * Supplier for CellWrappers.forList: each get makes a renderer with its own loaded view. A
     * load failure is only logged, and the renderer is still returned.
     */
    public static <T>  Supplier<CellRenderer<T>> withFXML(URL fxml, BiFunction<T, String, Object> getValue) {
        return () -> {
            MaterialCell<T> li = new MaterialCell<>(null, getValue);
            try {
                MFXMLLoader.loadFX(fxml, li);
            } catch (Exception e) {
                log.error("Loading FXML", e);
            }
            return li;
        };
    }
}
