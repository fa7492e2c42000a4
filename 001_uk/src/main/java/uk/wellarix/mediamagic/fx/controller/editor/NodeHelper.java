/*
 * Links JavaFX input controls to values that an EditorHelper supplies by id. Each bind asks the
 * EditorHelper for the value observable and for optional editable, visible, converter, filter,
 * item list or auto-fill settings, wires whichever are non-null onto the node, and finishes with
 * onBind; each unbind undoes this and finishes with onUnbind. The node's own properties map
 * carries state from bind to unbind: "Node-helper-value-property" records the value that was
 * linked, which later decides how to unlink it, and text controls also keep their
 * AutoFillController there. bind is expected once per node before unbind, since a second bind
 * without unbind trips an assertion when assertions are enabled.
 */
package uk.wellarix.mediamagic.fx.controller.editor;

import java.util.function.UnaryOperator;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.Property;
import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.DatePicker;
import javafx.scene.control.ListView;
import javafx.scene.control.TableView;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.TextInputControl;
import javafx.util.StringConverter;

import uk.wellarix.mediamagic.fx.binding.AutoFill;
import uk.wellarix.mediamagic.fx.binding.AutoFillController;

/**
 * Helper for editor
 */
public interface NodeHelper<N extends Node>
{
    /**
     * Connects node to the value e provides for id; parts that e returns as null are simply left
     * unbound.
     */
    void bind(EditorHelper e, String id, N node);
    
    /**
     * Reverses bind using what the node itself recorded, so e is only consulted for the onUnbind
     * callback.
     */
    void unbind(EditorHelper e, String id, N node);
    
    /**
     * Works for any TextInputControl; the model value is bound to a TextFormatter's value rather
     * than to the raw text, so e's converter and filter sit between what is typed and what is
     * stored.
     */
    public static class TextFieldHelper<N extends TextInputControl> extends ControlHelperBase<N>
    {
        @Override
        public void bind(EditorHelper e, String id, N node)
        {
            // Every later lookup receives this same value, so the EditorHelper can derive
            // editability, visibility and so on from it.
            ObservableValue value = e.getValueProperty(id);
            ObservableBooleanValue editable = e.getEditableProperty(id, value);
            ObservableBooleanValue visible = e.getVisibleProperty(id, value);
            AutoFill autoFill = e.getAutoFill(id, value);
            StringConverter converter = e.getConverter(id, value);
            UnaryOperator<TextFormatter.Change> filter = e.getFilter(id, value);
    
            if (autoFill != null)
            {
                // The controller is stored on the node so unbind can find it again and release it.
                AutoFillController ac = AutoFillController.createAndBind(node, autoFill, true);
                node.getProperties().put("Node-helper-autofill", ac);
            }
            
            // The formatter starts with a null default value; the converter turns text into the
            // typed value and back, and the filter can veto individual edits.
            TextFormatter tf =  new TextFormatter(converter, null, filter);
            // Unlike the other helpers, editable binds straight to the control's editable property
            // instead of being inverted into disable.
            if (editable != null) node.editableProperty().bind(editable);
            if (visible != null) node.visibleProperty().bind(visible);
            
            // Linking happens before the formatter is installed, so the formatter already holds
            // the model value when it is attached to the node.
            bindBidirectionalValue(node, tf.valueProperty(), value);
            node.setTextFormatter(tf);
            // cancelEdit resets the text to the formatter's last committed value, discarding text
            // typed before binding.
            node.cancelEdit();
            e.onBind(id, value, node);
        }
    
        @Override
        public void unbind(EditorHelper e, String id, N node)
        {
            // commitValue pushes any pending text through the formatter into the model before the
            // link is removed, so an unconfirmed edit is not lost.
            node.commitValue();
            if (node.getTextFormatter() != null)
            {
                // Only the formatter value was linked in bind; the text property itself was never
                // bound.
                unbindBidirectionalValue(node, node.getTextFormatter().valueProperty());
                node.setTextFormatter(null);
            }
            node.visibleProperty().unbind();
            node.editableProperty().unbind();
            
            // Null when bind received no AutoFill for this id.
            AutoFillController ac = (AutoFillController) node.getProperties().get("Node-helper-autofill");
            if (ac != null) 
            {
                ac.unbind();
            }
            
            e.onUnbind(id, node);
        }
    }
    
    /**
     * The choices come from e.getValuesList and are copied into a new observable list owned by the
     * box.
     */
    public static class ComboBoxHelper extends ControlHelperBase<ComboBox>
    {
        @Override
        public void bind(EditorHelper e, String id, ComboBox node)
        {
            ObservableValue value = e.getValueProperty(id);
            ObservableBooleanValue editable = e.getEditableProperty(id, value);
            ObservableBooleanValue visible = e.getVisibleProperty(id, value);
            StringConverter converter = e.getConverter(id, value);
            
            if (converter != null) node.setConverter(converter);
            node.setItems(FXCollections.observableArrayList(e.getValuesList(id, value)));
            bindBidirectionalValue(node, node.valueProperty(), value);
            
            // The inverted editable value drives disable, so a non-editable field shows as a
            // greyed-out box; e.g. editable false gives disable true.
            if (editable != null) node.disableProperty().bind(BooleanExpression.booleanExpression(editable).not());
            if (visible != null) node.visibleProperty().bind(visible);
            
            e.onBind(id, value, node);
        }
        
        @Override
        public void unbind(EditorHelper e, String id, ComboBox node)
        {
            unbindBidirectionalValue(node, node.valueProperty());
            node.visibleProperty().unbind();
            node.disableProperty().unbind();
            
            // Replacing the items with an empty list keeps stale choices from lingering once the
            // box is unbound.
            node.setItems(FXCollections.emptyObservableList());
            e.onUnbind(id, node);
        }
    }
    
    /**
     * Same steps as ComboBoxHelper, applied to a ChoiceBox.
     */
    public static class ChoiceBoxHelper extends ControlHelperBase<ChoiceBox>
    {
        @Override
        public void bind(EditorHelper e, String id, ChoiceBox node)
        {
            ObservableValue value = e.getValueProperty(id);
            ObservableBooleanValue editable = e.getEditableProperty(id, value);
            ObservableBooleanValue visible = e.getVisibleProperty(id, value);
            StringConverter converter = e.getConverter(id, value);
            
            if (converter != null) node.setConverter(converter);
            node.setItems(FXCollections.observableArrayList(e.getValuesList(id, value)));
            bindBidirectionalValue(node, node.valueProperty(), value);
            
            if (editable != null) node.disableProperty().bind(BooleanExpression.booleanExpression(editable).not());
            if (visible != null) node.visibleProperty().bind(visible);
            
            e.onBind(id, value, node);
        }
        
        @Override
        public void unbind(EditorHelper e, String id, ChoiceBox node)
        {
            unbindBidirectionalValue(node, node.valueProperty());
            node.visibleProperty().unbind();
            node.disableProperty().unbind();
            
            node.setItems(FXCollections.emptyObservableList());
            e.onUnbind(id, node);
        }
    }
    
    /**
     * Shows a list held by the model; the value must supply the list itself, and there is no
     * editable handling.
     */
    public static class ListViewHelper extends ControlHelperBase<ListView>
    {
        @Override
        public void bind(EditorHelper e, String id, ListView node)
        {
            ObservableValue value = e.getValueProperty(id);
            ObservableBooleanValue visible = e.getVisibleProperty(id, value);
           
            // A one-way bind: the items track the model, and the list view cannot replace the
            // model's list.
            node.itemsProperty().bind(value);
            
            if (visible != null) node.visibleProperty().bind(visible);
            
            e.onBind(id, value, node);
        }
        
        @Override
        public void unbind(EditorHelper e, String id, ListView node)
        {
            node.itemsProperty().unbind();
            node.visibleProperty().unbind();
            // disable was never bound here; unbinding an unbound property has no effect.
            node.disableProperty().unbind();
            
            // itemsProperty is unbound first because a bound property cannot be set.
            node.setItems(FXCollections.emptyObservableList());
            e.onUnbind(id, node);
        }
    }
    
    /**
     * Same one-way list binding as ListViewHelper, applied to a TableView.
     */
    public static class TableViewHelper extends ControlHelperBase<TableView>
    {
        @Override
        public void bind(EditorHelper e, String id, TableView node)
        {
            ObservableValue value = e.getValueProperty(id);
            ObservableBooleanValue visible = e.getVisibleProperty(id, value);
           
            node.itemsProperty().bind(value);
            
            if (visible != null) node.visibleProperty().bind(visible);
            
            e.onBind(id, value, node);
        }
        
        @Override
        public void unbind(EditorHelper e, String id, TableView node)
        {
            node.itemsProperty().unbind();
            node.visibleProperty().unbind();
            node.disableProperty().unbind();
            
            node.setItems(FXCollections.emptyObservableList());
            e.onUnbind(id, node);
        }
    }
    
    public static class CheckBoxHelper extends ControlHelperBase<CheckBox>
    {
        @Override
        public void bind(EditorHelper e, String id, CheckBox node)
        {
            ObservableValue value = e.getValueProperty(id);
            ObservableBooleanValue editable = e.getEditableProperty(id, value);
            ObservableBooleanValue visible = e.getVisibleProperty(id, value);
            
            // The value is expected to hold a Boolean for the check mark.
            bindBidirectionalValue(node, node.selectedProperty(), value);
            
            if (editable != null) node.disableProperty().bind(BooleanExpression.booleanExpression(editable).not());
            if (visible != null) node.visibleProperty().bind(visible);
            
            e.onBind(id, value, node);
        }
        
        @Override
        public void unbind(EditorHelper e, String id, CheckBox node)
        {
            unbindBidirectionalValue(node, node.selectedProperty());
            node.visibleProperty().unbind();
            node.disableProperty().unbind();
            
            e.onUnbind(id, node);
        }
    }
    
    public static class DatePickerHelper extends ControlHelperBase<DatePicker>
    {
        @Override
        public void bind(EditorHelper e, String id, DatePicker node)
        {
            ObservableValue value = e.getValueProperty(id);
            ObservableBooleanValue editable = e.getEditableProperty(id, value);
            ObservableBooleanValue visible = e.getVisibleProperty(id, value);
            
            // The value is expected to hold the picker's date type.
            bindBidirectionalValue(node, node.valueProperty(), value);
            
            if (editable != null) node.disableProperty().bind(BooleanExpression.booleanExpression(editable).not());
            if (visible != null) node.visibleProperty().bind(visible);
            
            e.onBind(id, value, node);
        }
        
        @Override
        public void unbind(EditorHelper e, String id, DatePicker node)
        {
            unbindBidirectionalValue(node, node.valueProperty());
            node.visibleProperty().unbind();
            node.disableProperty().unbind();
            
            e.onUnbind(id, node);
        }
    }
    
    /**
     * Holds the value-linking logic shared by all control helpers, keyed on the node's properties
     * map.
     */
    public static abstract class ControlHelperBase<N extends Control> implements NodeHelper<N>
    {
        /**
         * Bind two ways this node to it's value.
         * Ie. the editor updates it's value, and the node updates it's value.
         * @param nodeValue Use a property from the node eg textField.textProperty()
         * @param value Observable value (not neccesarily a property). 
         *      The value will be updated with the values form the nodeProperty.
         *      Unbinding is done in two ways, depending on the fact the value IS or IS NOT
         *      a property (from if tests on the type).
         */
        protected <T> void bindBidirectionalValue(N node, Property<T> nodeValue, ObservableValue<T> value)
        {
            // A stored value means this node is still linked from an earlier bind; with assertions
            // off the old link is dropped before the new one is made.
            Property oldBinding = (Property) node.getProperties().get("Node-helper-value-property");
            if (oldBinding != null) 
            {
                assert false : "node is already bound " + oldBinding.getName();
                unbindBidirectionalValue(node, oldBinding);
            }
                    
            if (value != null)
            {
                node.getProperties().put("Node-helper-value-property", value);
                // Copying first makes the model, not the node, the source of the starting value.
                nodeValue.setValue(value.getValue());
                // A writable Property gets a two-way link; a read-only ObservableValue gets a
                // one-way bind, so edits on the node cannot reach the model.
                if (value instanceof Property)
                {
                    // both are properties
                    Bindings.bindBidirectional(nodeValue, (Property) value);
                }
                else
                {
                    // value is not a property 
                    nodeValue.bind(value);
                }
            }
            else
            {
                // With no value there is no link to record, and the node keeps whatever value it
                // already shows.
                node.getProperties().remove("Node-helper-value-property");
            }
        }
        
        /** 
         * Unbind two ways this node from it's value.
         * Ie this tells the value not to update when the node updates, and vice versa.
         * @param nodeValue A property from the node eg textField.textProperty()
         */
        protected void unbindBidirectionalValue(N node, Property<?> nodeValue)
        {
            // The stored value, not the node property, decides which unlink style to use, matching
            // how bind linked them.
            Object value = node.getProperties().get("Node-helper-value-property");
            if (value != null)
            {
                if (value instanceof Property)
                {
                    Bindings.unbindBidirectional(nodeValue, value);
                }
                else
                {
                    nodeValue.unbind();
                }
                // Removing the record lets a later bind proceed without tripping the already-bound
                // check.
                node.getProperties().remove("Node-helper-value-property");
            }
        }
    }
    
}
