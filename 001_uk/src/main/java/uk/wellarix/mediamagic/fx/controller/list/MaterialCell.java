/*
 * Renders one list item by copying values from an item into named nodes of a layout built from
 * FXML. The layout's namespace is handed to register, which keeps the "root" node as the viewer
 * node and records every other Node by its fxid. On each updateItem, bind asks getValue for the
 * value of each fxid and either binds the node's property to an observable value or sets it
 * directly. withFXML wraps construction and FXML loading in a Supplier so each call yields a new
 * renderer with its own nodes.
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
import java.util.logging.Level;

import javafx.beans.property.SimpleMapProperty;
import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.ObservableStringValue;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextInputControl;
import javafx.scene.text.Text;

import uk.wellarix.mediamagic.debug.MLogger;
import uk.wellarix.mediamagic.fx.MFXMLLoader;
import uk.wellarix.mediamagic.fx.control.FxmlNamespaceAware;

public class MaterialCell<T> implements CellRenderer<T>, FxmlNamespaceAware
{
	/**
	 * Map from fxid to node, filled by register and read by bind; updates go to the nodes stored
	 * here.
	 */
	private SimpleMapProperty<String, Node> nodeNamespace =
			new SimpleMapProperty<>(FXCollections.observableHashMap());

	private Parent root;
	/**
	 * May start as null and then be set once by register to every node fxid found in the
	 * namespace.
	 */
	private Collection<String> fxids;
	private final BiFunction<T, String, Object> getValue;

	/**
	 * 
	 * @param fxids The fxids to fill in on each update. If null, every node found in the
	 *  registered namespace is used.
	 * 
	 * @param getValue Supplies the value for an item and an fxid
	 */
	public MaterialCell(String[] fxids, BiFunction<T, String, Object> getValue)
	{
		// Null is kept as null so register can tell that it must collect the fxids itself.
		this.fxids = fxids == null ? null : Arrays.asList(fxids);
		this.getValue = getValue;
	}

	/**
	 * Fills the nodes with the item's values, unless the cell is empty or no root node is set.
	 */
	@Override
	public void updateItem(T item, boolean empty)
	{
		// With no root, FXML loading did not reach register, so the nodes are not there to fill.
		if ( !empty && getViewerNode() != null)
		{
			bind(item);
		}
	}

	protected void bind(T item)
	{
		// An fxid that is not in the namespace gives a null obj, matches no branch and is skipped,
		// though getValue is still called for it.
		for (String fxid : fxids)
		{
			try
			{
				Object obj = nodeNamespace.get(fxid);
				Object value = getValue.apply(item, fxid);
				// The unbind comes first because a renderer is reused for new items: the old
				// binding must go, and JavaFX throws if setText is called on a bound property.
				if (obj instanceof TextInputControl)
				{
					((TextInputControl) obj).textProperty().unbind();
					// Bind to property if one exists
					if (value instanceof ObservableStringValue)
					{
						((TextInputControl) obj).textProperty()
								.bind((ObservableStringValue) value);
					}
					else
					{
						((TextInputControl) obj).setText(Objects.toString(value));
					}
				}
				else if (obj instanceof Text)
				{
					((Text) obj).textProperty().unbind();
					// Bind to property if one exists
					if (value instanceof ObservableStringValue)
					{
						((Text) obj).textProperty().bind((ObservableStringValue) value);
					}
					else
					{
						((Text) obj).setText(Objects.toString(value));
					}
				}
				else if (obj instanceof CheckBox)
				{
					((CheckBox) obj).selectedProperty().unbind();
					// Bind to property if one exists
					if (value instanceof ObservableBooleanValue)
					{
						((CheckBox) obj).selectedProperty()
								.bind((ObservableBooleanValue) value);
					}
					else
					{
						((CheckBox) obj).setSelected((Boolean) value);
					}
				}
				else if (obj instanceof Labeled)
				{
					((Labeled) obj).textProperty().unbind();
					// Bind to property if one exists
					if (value instanceof ObservableStringValue)
					{
						((Labeled) obj).textProperty()
								.bind((ObservableStringValue) value);
					}
					else if (value instanceof Node)
					{
						((Labeled) obj).setGraphic((Node) value);
					}
					else
					{
						((Labeled) obj).setText(Objects.toString(value, ""));
					}
				}
			} catch (Exception e) { throw new RuntimeException("While processing column " + fxid, e); }
		}
	}

	@Override
	public Parent getViewerNode()
	{
		return root;
	}

	@Override
	public Node getEmptyNode()
	{
		// Null tells the caller there is no separate node for empty cells.
		return null;
	}

	protected void setViewerNode(Parent root)
	{
		if (root == null) { throw new IllegalArgumentException("Root cannot be set to null"); }
		this.root = root;
	}

	/**
	 * Called by a FXMLLoader if this object is specified as the controller
	 */
	@Override
	public void register(Map<String, ?> namespace)
	{
		MLogger.log(this).log(Level.FINEST, "Namespace registered");
		// A list is built only when no fxids were given to the constructor.
		List<String> myFxids = fxids == null ? new ArrayList<>() : null;
		for (Map.Entry<String, ?> e : namespace.entrySet())
		{
			if (e.getKey().equals("root"))
			{
				if (e.getValue() instanceof Parent)
				{
					// Only the first root is kept; a later namespace cannot replace it.
					if (getViewerNode() == null) setViewerNode((Parent) e.getValue());
				}
				else
				{
					throw new IllegalArgumentException("root node should be a subclass of parent");
				}
			}
			else if (e.getValue() instanceof Node)
			{
				// A repeated fxid is logged and the newer node overwrites the older one.
				if (nodeNamespace.containsKey(e.getKey()))
				{
					MLogger.log(this).warning("Namespace already contains fxid " + e.getKey());
				}
				nodeNamespace.put(e.getKey(), (Node) e.getValue());
				if (myFxids != null) myFxids.add(e.getKey());
			}
		}
		if (fxids == null) fxids = myFxids;
	}

	/**
	 * Create a method that when called supplies a new CellRenderer
	 */
	public static <T> Supplier<CellRenderer<T>> withFXML(final URL fxml,
			final BiFunction<T, String, Object> getValue)
	{
		return () ->
		{
			MaterialCell<T> li = new MaterialCell<T>(null, getValue);
			try
			{
				// On failure the error is only logged and the renderer is still returned, possibly
				// with no root, so updateItem never binds it.
				MFXMLLoader.loadFX(fxml, li);
			} catch (Exception e)
			{
				MLogger.log(MaterialListItems.class).log(Level.SEVERE, "Loading FXML", e);
			}
			return li;
		};
	}
}
