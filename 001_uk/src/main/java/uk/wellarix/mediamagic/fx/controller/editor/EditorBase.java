package uk.wellarix.mediamagic.fx.controller.editor;

import java.util.Map;
import java.util.logging.Level;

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

import uk.wellarix.mediamagic.common.utils.Strings;
import uk.wellarix.mediamagic.debug.MLogger;
import uk.wellarix.mediamagic.fx.binding.AutoFillFactory;
import uk.wellarix.mediamagic.fx.control.FxmlNamespaceAware;
import uk.wellarix.mediamagic.fx.control.TableKeySelectable;
import uk.wellarix.mediamagic.fx.controller.ControllerCommandBase;
import uk.wellarix.mediamagic.fx.data.DataCheck;
import uk.wellarix.mediamagic.fxcommon.UserPermissions;

/**
 * Base class for editors (view defined dialogs, etc.) Supports view definitions with
 * auto-bindings. Calles {@link EditorHelper} to bind to data via an observable model.
 *
 */
public abstract class EditorBase extends ControllerCommandBase implements FxmlNamespaceAware, TableKeySelectable {

    /**
     * Every put into this map, whether from register or addNode, fires nodeAdded. Putting under an
     * existing key unbinds the old node before the new one is bound.
     */
    protected ObservableMap<String, Node> nodeNamespace = FXCollections.observableHashMap();

    private final ObjectProperty<EditorHelper> editorHelper = new SimpleObjectProperty<>();

    public final ObjectProperty<EditorHelper> editorHelperProperty() {return editorHelper;}

    public final EditorHelper getEditorHelper() {return editorHelper.get();}

    public final void setEditorHelper(EditorHelper helper) {this.editorHelper.set(helper);}

    private final ObjectProperty<UserPermissions> userPermissions = new SimpleObjectProperty<>(new UserPermissions.Default());

    public final ObjectProperty<UserPermissions> userPermissionsProperty() {return userPermissions;}

    public final UserPermissions getUserPermissions() {return userPermissions.get();}

    public final void setUserPermissions(UserPermissions permissions) {this.userPermissions.set(permissions);}

    private final ObjectProperty<AutoFillFactory> autoFillFactory = new SimpleObjectProperty<>(new AutoFillFactory.Null());

    public final ObjectProperty<AutoFillFactory> autoFillFactoryProperty() {return autoFillFactory;}

    public final AutoFillFactory getAutoFillFactory() {return autoFillFactory.get();}

    public final void setAutoFillFactory(AutoFillFactory factory) {this.autoFillFactory.set(factory);}

    private DataCheck.Callback validator = null;

    public final DataCheck.Callback getValidator() {return validator;}

    public final void addValidator(DataCheck.Callback validator)
    {
        // Each call adds to the existing validator through seq instead of replacing it. The first
        // call combines with null.
        this.validator = DataCheck.Callback.seq(this.validator, validator);
    }

    // --------------------
    // view

    @FXML public Parent root;

    @Override public Parent getView() {return root;}
    
    /**
     * If this is not specified by inheriting class in the FXML... 
     * You can use the fx:root method... then there is a good chance
     * that this will be the case because our naming convention
     * has the fx:id of the root set to "root".
     */
    protected void setView(Parent root) 
    {
        if (root == null) throw new IllegalArgumentException("Root cannot be set to null");
        this.root = root;
    }

    // --------------------
    // constructor

    public EditorBase()
    {
        // The listener is attached in the constructor, so nodes registered during FXML loading are
        // bound straight away, using whatever EditorHelper is set at that moment.
        nodeNamespace.addListener(this::nodeAdded);
    }

    @Override
    public void register(Map<String, ?> namespace)
    {
        // check that this is happening before the root is injected...
        namespace.forEach((k,v)-> 
        {
            // Only Node values are kept. Other objects in the FXML namespace are ignored.
            if (v instanceof Node)
            {
                nodeNamespace.put(k, (Node) v);
            }
        });
    }
    
    public void addNode(String id, Node node)
    {
        nodeNamespace.put(id, node);
    }
    
    /** Find a named a node. (Node must be created in the view using an fx:id) */
    public <T extends Node> T findNodeById(String id) 
    {
        // The cast is unchecked. A wrong T fails with ClassCastException at the caller's
        // assignment, and an unknown id returns null.
        return (T) nodeNamespace.get(id);
    }
    
    /**
     * Force a node rebind.
     */
    public void rebind()
    {
        nodeNamespace.forEach((k,n)->
        { 
            // The flag is cleared first, because bind skips any node already marked as bound.
            setBound(n, false);
            bind(getField(n), n);
        });
    }

    // --------------------
    // node binding

    protected void nodeAdded(MapChangeListener.Change<? extends String, ? extends Node> change)
    {
        String key = change.getKey();
        // The "root" entry is never bound. It only supplies the view if none has been set yet, so
        // the first root seen is the one kept.
        if (Strings.equals(key, "root"))
        {
            if (change.getValueAdded() instanceof Parent && getView() == null)
            {
                setView((Parent) change.getValueAdded());
            }
        }
        else
        {
            // The old value is handled before the new one, so a replaced key releases its previous
            // node before the new node is bound.
            if (change.getValueRemoved() != null)
            {
                Node n = change.getValueRemoved();
                unbind( getField(n), n);
            }

            if (change.getValueAdded() != null)
            {
                Node n = change.getValueAdded();

                // The convention runs before bind, so an "field_xxx" id has its binding name in
                // place by the time bind reads it.
                configureByConvention(key, n);
                bind( getField(n), n);
            }
        }
    }

    /** Bind this node to its property */
    protected <T extends Node> void bind(String id, T node)
    {
        try
        {
            // Only binding names starting with "#" are bound, and each node only once. For
            // example, "#title" binds the property "title".
            if (Strings.startsWith(id, "#") && !isBound(node))
            {
                id = id.substring(1);
                NodeHelper<T> helper = createHelper(id, node.getClass());
                helper.bind(getEditorHelper(), id, node);
                // The node is marked bound only after helper.bind returns. A node whose binding
                // throws stays unbound and can be tried again.
                setBound(node, true);
            }
        }
        catch (Throwable e)
        {
            // The failure is logged rather than rethrown, so one bad node does not stop the others
            // in the namespace from binding.
            MLogger.log(this).log(Level.SEVERE, "While binding " + id, e);
        }
    }

    /** Unbind this node from its property */
    protected <T extends Node> void unbind(String id,T node)
    {
        try
        {
            // There is no isBound check here. The "#" name alone decides whether unbinding runs.
            if (Strings.startsWith(id, "#"))
            {
                id = id.substring(1);
                NodeHelper<T> helper = createHelper(id, node.getClass());
                helper.unbind(getEditorHelper(), id, node);
                setBound(node, false);
            }
        }
        catch (Throwable e)
        {
            MLogger.log(this).log(Level.SEVERE, "While unbinding " + id, e);
        }
    }

    /**
     * Create a helper for this class type.
     * Override for custom helper or unsupported types.
     */
    protected <T extends Node> NodeHelper<T> createHelper(String id, Class<?> cls)
    {
        // Classes are matched exactly, so a subclass of these controls throws below; that
        // exception is logged by bind. TableView is the one type that also accepts subclasses.
        if (cls == TextField.class) return new NodeHelper.TextFieldHelper();
        if (cls == TextArea.class) return new NodeHelper.TextFieldHelper();
        if (cls == ComboBox.class) return (NodeHelper<T>) new NodeHelper.ComboBoxHelper();
        if (cls == ChoiceBox.class) return (NodeHelper<T>) new NodeHelper.ChoiceBoxHelper();
        if (cls == CheckBox.class) return (NodeHelper<T>) new NodeHelper.CheckBoxHelper();
        if (cls == DatePicker.class) return (NodeHelper<T>) new NodeHelper.DatePickerHelper();
        if (TableView.class.isAssignableFrom(cls)) return (NodeHelper<T>) new NodeHelper.TableViewHelper();

        throw new UnsupportedOperationException("No helper for type " + cls.getName());
    }

    /**
     * Setup this node with a binding and other properties they it should have, using the fxid
     * as a convention/automatically.
     * Override for more control.
     */
    public static void configureByConvention(String fxid, Node value)
    {
        // convention: an fx:id of "field_xxx" binds to "#xxx"
        if (fxid.startsWith("field_") && !isFieldSet(value))
        {
            // 6 is the length of "field_", so "field_name" becomes "#name". A binding already set
            // on the node wins over this convention.
            setField(value, "#" + fxid.substring(6));
        }
    }

    public static boolean isBound(Node o)
    {
        // The flag lives in the node's own properties, so it follows the node rather than the
        // editor. If it is absent, the node counts as unbound.
        Boolean bound = (Boolean) o.getProperties().get(EditorBase.class.getName() + ".processed");
        return bound == null  ?  false : bound;
    }

    public static void setBound(Node o, boolean value)
    {
        o.getProperties().put(EditorBase.class.getName() + ".processed", value);
    }

    // --------------------
    // node field setup

    public static boolean isFieldSet(Node o)
    {
        // containsKey is used, so a key present with a null value still counts as set and blocks
        // the convention.
        return o.getProperties().containsKey("binding");
    }

    public static void setField(Node o, String fieldname)
    {
        o.getProperties().put("binding", fieldname);
    }

    public static String getField(Node o)
    {
        return (String) o.getProperties().get("binding");
    }


}
