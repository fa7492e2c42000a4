package uk.wellarix.mediamagic.fx.controller.list;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.logging.Level;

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

import uk.wellarix.mediamagic.debug.MLogger;
import uk.wellarix.mediamagic.fx.MFXMLLoader;
import uk.wellarix.mediamagic.fx.control.FxmlNamespaceAware;

/** A listCell that knows how to put something in a property. Uses a BiFunction to 
 * obtain a value 
 */
public class MListItem<T> extends ListCell<T> implements FxmlNamespaceAware {

	
	/**
	 * Nodes from the FXML namespace, keyed by fxid. Only register fills this map, so bind finds
	 * nothing until the FXML has been loaded into this cell.
	 */
	private SimpleMapProperty<String, Node> nodeNamespace = new SimpleMapProperty<>(FXCollections.observableHashMap());
	private Parent root;
	private Collection<String> fxids;
	private final BiFunction<T, String, Object> getValue;
	
	/** Generate a material item for the list. Assumes getValue gets a String for most fields, but can handle Boolean for CheckBoxes.
	 * 
	 * @param fxids fxids that you want to insert into. Can be null, and can accept any *TextInputField
	 * @param getValue the fxid and it asks you for a string
	 */
	public MListItem(String[] fxids, BiFunction<T, String, Object> getValue) {
		super();
		// A null array leaves fxids null, and register then fills it with every Node key in the
		// namespace.
		this.fxids = fxids == null ? null : Arrays.asList(fxids);
		this.getValue = getValue;
	}

	@Override
	protected void updateItem(T item, boolean empty) {
		super.updateItem(item, empty);
		// ListView reuses cells for different items, so an empty cell must drop its graphic or it
		// keeps showing the last item's view. With no view, nothing is shown.
		if (empty || getView() == null) {
			setGraphic(null); 
		}
		else {
			setGraphic(getView());
			bind(item);
		}
	}
	
	protected void bind(T item) {
		// An fxid with no matching node, or with a node of another type, is skipped.
		for(String fxid: fxids) {
			try {
				Object obj = nodeNamespace.get(fxid);
				// The order of the checks matters. CheckBox is also a Labeled, so it must be
				// tested before the Labeled branch or it would get text instead of a selection.
				if (obj instanceof TextInputControl) {
					((TextInputControl) obj).setText((String) getValue.apply(item, fxid));
				}
				else if(obj instanceof Text) {
					((Text) obj).setText((String) getValue.apply(item, fxid));
				}
				else if (obj instanceof CheckBox) {
					((CheckBox) obj).setSelected((Boolean) getValue.apply(item, fxid));
				}
				else if (obj instanceof Labeled) {
					// A Labeled takes a String as text or a Node as graphic. A null or any other
					// type leaves the control as it was.
					Object v = getValue.apply(item, fxid);
					if (v instanceof String)
						((Labeled) obj).setText((String) v);
					else if (v instanceof Node)
						((Labeled) obj).setGraphic((Node) v);
				}
			}
			catch(Exception e) {
				// The casts above throw when getValue returns the wrong type for a control.
				// Wrapping the error names the fxid that failed.
				throw new RuntimeException("While processing column "+fxid, e);
			}
		}
	}
	
	/** The root view node - the graphic for the list cell
	 * 
	 * @return the root view node
	 */
	public Parent getView() { return root; }
	
	protected void setView(Parent root) { 
		if (root == null)
			throw new IllegalArgumentException("Root cannot be set to null");
		this.root = root;
	}


	/** So we can be injected with a namespace */  
	@Override
	public void register(Map<String, ?> namespace) {
		MLogger.log(this).log(Level.FINEST, "Namespace registered");
		// Keys are collected only when no fxids were given, and a list passed in is kept as it is.
		List<String> myFxids = fxids == null ? new ArrayList<>() : null;
		for(Map.Entry<String, ?> e: namespace.entrySet()) {
			// "root" is reserved for the cell's view. Only the first root is kept and later ones
			// are ignored.
			if(e.getKey().equals("root")) {
				if (!(e.getValue() instanceof Parent))
					throw new IllegalArgumentException("root node should be a subclass of parent");
				if (getView() == null) setView((Parent)e.getValue());
			}
			else if(e.getValue() instanceof Node) {
				// A repeated fxid replaces the earlier node after a warning.
				if(nodeNamespace.containsKey(e.getKey()))
					MLogger.log(this).warning("Namespace already contains fxid "+e.getKey());
				nodeNamespace.put(e.getKey(), (Node)e.getValue());
				if (myFxids != null) myFxids.add(e.getKey());
			}
		}
		if (fxids == null) fxids = myFxids;
	}
	
	
	/** Create a list view cell factory where each cell is loaded from the given FXML.
	 * 
	 * @param fxml location of the FXML for a cell
	 * @param getValue supplies the value for an item and fxid
	 * @return the cell factory
	 */
	public static <T> Callback<ListView<T>, ListCell<T>> withFXML(URL fxml, BiFunction<T, String, Object> getValue) {
		// Each call makes a new cell that loads its own copy of the FXML, so cells never share
		// nodes. A load error is logged and the cell is still returned. If no root was registered,
		// updateItem shows nothing.
		return (listView) -> {
			MListItem<T> li = new MListItem<>(null, getValue);
			try {
				MFXMLLoader.loadFX(fxml, li);
			}
			catch(Exception e) {
				MLogger.log(MaterialListItems.class).log(Level.SEVERE, "Loading FXML", e);
			}
			return li;
		};
	}
	
}
