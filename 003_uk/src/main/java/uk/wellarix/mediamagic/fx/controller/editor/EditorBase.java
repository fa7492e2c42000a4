/*
 * Connects controls loaded from FXML to data through a name-keyed map of nodes, where every put
 * fires nodeAdded. nodeAdded first unbinds any node being replaced, then applies the "field_"
 * naming convention and binds the new node. Only nodes whose "binding" property starts with "#"
 * are bound: the rest of that string is the data name, handed to a NodeHelper chosen by control
 * class, which pulls values from the current EditorHelper. A flag in each node's properties stops
 * a node from being bound twice. The view follows whatever node is stored under "root".
 */
package uk.wellarix.mediamagic.fx.controller.editor;

import java.util.Map;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableMap;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.utils.Strings;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.fx.binding.AutoFillFactory;
import uk.wellarix.mediamagic.fx.control.FxmlNamespaceAware;
import uk.wellarix.mediamagic.fx.control.MultiSelectComboBox;
import uk.wellarix.mediamagic.fx.control.TableKeySelectable;
import uk.wellarix.mediamagic.fx.controller.ControllerCommandBase;
import uk.wellarix.mediamagic.fx.data.DataCheck;
import uk.wellarix.mediamagic.fxcommon.UserPermissions;

/**
 * Represents a base class for EditorBase implementations. It is not
 * <em>required</em> that subclasses extend this class.
 * 
 */
public abstract class EditorBase extends ControllerCommandBase implements FxmlNamespaceAware, TableKeySelectable {
    private static final Logger log = MLogger.log(EditorBase.class);

    /**
     * Holds only Node values, keyed by fx:id or by the id given to addNode. The constructor
     * installs the listener, so each put, including an overwrite, is routed through nodeAdded.
     */
    protected ObservableMap<String, Node> nodeNamespace = FXCollections.observableHashMap();
    
//    
// property editorHelper
// -------------------
    private final ObjectProperty<EditorHelper> editorHelper = new SimpleObjectProperty<>();
    /**
     * The helper current at bind time is the one passed to each NodeHelper. If it is null, a
     * NodeHelper's call on it throws; bind logs that and leaves the node unflagged, so a later
     * rebind can try again.
     */
    public final ObjectProperty<EditorHelper> editorHelperProperty() { return editorHelper; }
    public final EditorHelper getEditorHelper() { return editorHelper.get(); }
    public final void setEditorHelper(EditorHelper f) { this.editorHelper.set(f); }

//
// property userPermissions
// -------------------
    private final ObjectProperty<UserPermissions> userPermissions = new SimpleObjectProperty<>(new UserPermissions.Default());
    /**
     * Starts as a UserPermissions.Default instance rather than null.
     */
    public final ObjectProperty<UserPermissions> userPermissionsProperty() { return userPermissions; }
    public final UserPermissions getUserPermissions() { return userPermissions.get(); }
    public final void setUserPermissions(UserPermissions p) { this.userPermissions.set(p); }

//
// property autoFillFactory
// -------------------
    private final ObjectProperty<AutoFillFactory> autoFillFactory = new SimpleObjectProperty<>(new AutoFillFactory.Null());
    /**
     * Starts as an AutoFillFactory.Null instance rather than null.
     */
    public final ObjectProperty<AutoFillFactory> autoFillFactoryProperty() { return autoFillFactory; }
    public final AutoFillFactory getAutoFillFactory() { return autoFillFactory.get(); }
    public final void setAutoFillFactory(AutoFillFactory factory) { this.autoFillFactory.set(factory); }

//
// property validator
// -------------------
    private DataCheck.Callback validator = null;
    public final DataCheck.Callback getValidator() { return validator; }
    /**
     * Each call combines the existing chain and the new callback with DataCheck.Callback.seq. On
     * the first call the existing chain is still null.
     */
    public final void addValidator(DataCheck.Callback v) { validator = DataCheck.Callback.seq(validator, v); }

//
// fx:id="root"
// -------------------
    @FXML public Parent root;
    

// ==== public api
    
    public EditorBase() {
    	// Registered before any node is stored, so the first put already triggers binding.
    	nodeNamespace.addListener(this::nodeAdded);
    	// Bindings.valueAt follows the map entry "root", so the bound view changes whenever that
    	// key is put or removed.
    	bindView(Bindings.valueAt(nodeNamespace, "root"));
    }

    /**
     * Copies only the Node entries of the FXML namespace and skips other objects. Each copied
     * entry goes through nodeAdded and is bound on the spot.
     */
    @Override
    public void register(Map<String, ?> namespace) {
    	namespace.forEach((k,v) -> { if (v instanceof Node) { nodeNamespace.put(k, (Node) v); }});
    }

    public void addNode(String id, Node node) {
    	nodeNamespace.put(id, node);
    }

    /**
     * The cast is unchecked, so asking for the wrong type fails with a ClassCastException where
     * the caller uses the result. An unknown id gives null.
     */
    @SuppressWarnings("unchecked")
	public <T extends Node> T findNodeById(String id) {
    	return (T) nodeNamespace.get(id);
    }

    /**
     * Goes through bind, which skips nodes already flagged as bound, so only nodes that never
     * bound or failed to bind are retried.
     */
    public void rebind() {
    	nodeNamespace.forEach((k,n) -> bind(getField(n), n));
    }

    /**
     * The map key only feeds the naming convention; binding itself reads the node's "binding"
     * property.
     */
    protected void nodeAdded(MapChangeListener.Change<? extends String, ? extends Node> change) {
    	String key = change.getKey();
    	// Removal is handled before addition, so a replaced node is released before its successor
    	// takes the same data name.
    	if (change.getValueRemoved() != null) {
    		Node n = change.getValueRemoved();
    		unbind(getField(n), n);
    	}
    	if (change.getValueAdded() != null) {
    		Node n = change.getValueAdded();
            configureByConvention(key, n);
    		bind(getField(n), n);
    	}
    }

    /**
     * For example, a binding of "#title" becomes the data name "title". Any failure, such as an
     * unsupported control type, is logged and swallowed, and the bound flag then stays unset.
     */
    protected <T extends Node> void bind(String id, T node) {
    	try {
    		if ((Strings.startsWith(id, "#")) && (!isBound(node)) ) {
    			id = id.substring(1);
    			NodeHelper<T> helper = createHelper(id, node.getClass());
    			helper.bind(getEditorHelper(), id, node);
    			setBound(node, true);
    		}
    	} catch (Throwable e) {
    		log.error("While binding "+id, e);
    	}
    }

    /**
     * Unlike bind, this does not check the bound flag, so helper.unbind also runs for a node that
     * never finished binding.
     */
    protected <T extends Node> void unbind(String id, T node) {
    	try {
    		if (Strings.startsWith(id, "#")) {
    			id = id.substring(1);
    			NodeHelper<T> helper = createHelper(id, node.getClass());
    			helper.unbind(getEditorHelper(), id, node);
    			setBound(node, false);
    		}
    	} catch (Throwable e) {
    		log.error("While unbinding "+id, e);
    	}
    }

    /**
     * Matches the exact class, so a subclass of TextField, ComboBox and so on reaches the
     * exception. TableView is the only type that also accepts subclasses.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected <T extends Node> NodeHelper<T> createHelper(String id, Class<?> cls) {
    	if (cls == TextField.class) { return (NodeHelper<T>) (NodeHelper) new NodeHelper.TextFieldHelper<TextField>(); }
    	if (cls == TextArea.class) { return (NodeHelper<T>) (NodeHelper) new NodeHelper.TextFieldHelper<TextArea>(); }
    	if (cls == ComboBox.class) { return (NodeHelper<T>) (NodeHelper) new NodeHelper.ComboBoxHelper(); }
    	if (cls == MultiSelectComboBox.class) { return (NodeHelper<T>) (NodeHelper) new NodeHelper.MultiSelectComboBoxHelper(); }
    	if (cls == ChoiceBox.class) { return (NodeHelper<T>) (NodeHelper) new NodeHelper.ChoiceBoxHelper(); }
    	if (cls == CheckBox.class) { return (NodeHelper<T>) (NodeHelper) new NodeHelper.CheckBoxHelper(); }
    	if (cls == DatePicker.class) { return (NodeHelper<T>) (NodeHelper) new NodeHelper.DatePickerHelper(); }
    	if (TableView.class.isAssignableFrom(cls)) { return (NodeHelper<T>) (NodeHelper) new NodeHelper.TableViewHelper(); }
    	throw new UnsupportedOperationException("No helper for type "+cls.getName());
    }

    /* Maps an fx:id of the form "field_xxx" to the binding "#xxx", unless a binding is already set. */
    public static void configureByConvention(String fxid, Node value) {
    	if (fxid.startsWith("field_")) { // not converted yet...
        	if (!isFieldSet(value)) {
        		setField(value, "#"+fxid.substring(6));
        	}
        }
    }

    /**
     * The key is this class's name plus ".processed". A missing entry counts as not bound.
     */
    public static boolean isBound(Node o) { 
        Boolean bound = (Boolean) o.getProperties().get(EditorBase.class.getName() + ".processed");
        return (bound == null) ? false : bound.booleanValue();
    }

    public static void setBound(Node o, boolean value) { 
        o.getProperties().put(EditorBase.class.getName() + ".processed", value);
    }

    /**
     * The same "binding" key is written by the convention, so an explicitly set value always takes
     * precedence.
     */
    public static boolean isFieldSet(Node o) { return o.getProperties().containsKey("binding"); }
    public static void setField(Node o, String fieldname) { o.getProperties().put("binding", fieldname); }
    public static String getField(Node o) { return (String) o.getProperties().get("binding"); }


}
