/*
 * Provides per-control strategies that connect a JavaFX control to a data value supplied by an
 * EditorHelper, and later disconnect it. Each bind fetches the value and its optional editable and
 * visible states, wires them into the control, and ends with onBind. Each unbind undoes that
 * wiring and ends with onUnbind. ControlHelperBase records the data value a control is linked to
 * in the control's property map, so unbinding can choose between two-way and one-way unbinding
 * without the caller keeping state. Text inputs follow editability through editableProperty; the
 * other editable controls bind disable to the negated editable value.
 */
package uk.wellarix.mediamagic.fx.controller.editor;

import java.util.Collection;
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
import uk.wellarix.mediamagic.fx.control.MultiSelectComboBox;

/**
 * Represents an interface used to configure the Nodes with necessary data
 * items.
 * 
 */
public interface NodeHelper<N extends Node> {
    void bind(EditorHelper editor, String id, N node);
    void unbind(EditorHelper editor, String id, N node);

    /**
     * Text goes through a fresh TextFormatter built from the editor's converter and filter. The
     * formatter's value, not the text, is what is linked to the data.
     */
    static class TextFieldHelper<N extends TextInputControl> extends ControlHelperBase<N> {
		@SuppressWarnings({"unchecked", "rawtypes"})
		@Override
		public void bind(EditorHelper e, String id, N node) {
            ObservableValue value = e.getValueProperty(id);
            ObservableBooleanValue editable = e.getEditableProperty(id, value);
            ObservableBooleanValue visible = e.getVisibleProperty(id, value);
            AutoFill<?> autoFill = e.getAutoFill(id, value);
            StringConverter<?> converter = e.getConverter(id, value);
            UnaryOperator<TextFormatter.Change> filter = e.getFilter(id, value);

            // hate to do this, but seems as good a place as any to add the autoacomplete control
            if (autoFill != null) {
                // The controller is stored under "Node-helper-autofill" so unbind can find and
                // detach it later.
                AutoFillController<?> ac = AutoFillController.createAndBind(node, autoFill, true); 
            	node.getProperties().put("Node-helper-autofill", ac);
            }

            // we should really edit the text formatter we already have...
            TextFormatter<?> textFormatter = new TextFormatter<>(converter, null, filter);
            // A null editable or visible result leaves that control property unbound.
            if (editable != null) { node.editableProperty().bind(editable); }
        	if (visible != null) { node.visibleProperty().bind(visible); }
            // Links the formatter's value to the data before the formatter is installed, so the
            // node receives a formatter that already holds the data value.
            bindBidirectionalValue(node, textFormatter.valueProperty(), value);
            node.setTextFormatter(textFormatter);
        	node.cancelEdit(); // force the reset of the text
            e.onBind(id, value, node);
		}

		@Override
		public void unbind(EditorHelper e, String id, N node) {
            // Pushes any typed but uncommitted text through the formatter into its value while the
            // link still exists, so the last edit is not lost.
            node.commitValue();
            // The formatter can be missing if bind never ran or failed before installing it.
            if (node.getTextFormatter() != null) {
            	unbindBidirectionalValue(node, node.getTextFormatter().valueProperty());
            	node.setTextFormatter(null);
            }

            // Unbinding a property that is not bound does nothing, so these calls work whether or
            // not bind set them.
            node.visibleProperty().unbind();
            node.editableProperty().unbind();

            AutoFillController<?> ac = (AutoFillController<?>) node.getProperties().get("Node-helper-autofill");
            if (ac != null) {
            	ac.unbind(); // here or earlier??
            }

            e.onUnbind(id, node);
		}
    }

    /**
     * Works like ComboBoxHelper: it sets the converter, fills the items from getValuesList, and
     * links the selected value.
     */
    static class MultiSelectComboBoxHelper extends ControlHelperBase<MultiSelectComboBox> {
		@SuppressWarnings({"unchecked", "rawtypes"})
		@Override
		public void bind(EditorHelper e, String id, MultiSelectComboBox node) {
			ObservableValue value = e.getValueProperty(id);
            ObservableBooleanValue editable = e.getEditableProperty(id, value);
            ObservableBooleanValue visible = e.getVisibleProperty(id, value);
			// Unchecked cast: the converter returned for this name must accept the control's value
			// type.
			StringConverter<Object> converter = (StringConverter<Object>) e.getConverter(id, value);

            if (converter != null) { 
            	// possibly we should do this when the setBinding is done on the helper thing?
            	node.setConverter(converter);
            }

            // nb this wont auto-update the items - need to re-bind when the items change
            node.setItems(FXCollections.observableArrayList(e.getValuesList(id, value)));

        	// Runs after the items are set, so the data value copied in can match an existing
        	// item.
        	bindBidirectionalValue(node, node.valueProperty(), value); 
        	// Disable is the inverse of editable, for example an editable value of false disables
        	// the control.
        	if (editable != null) { node.disableProperty().bind(BooleanExpression.booleanExpression(editable).not()); }
        	if (visible != null) { node.visibleProperty().bind(visible); }
            e.onBind(id, value, node);
		}

		@Override
		public void unbind(EditorHelper e, String id, MultiSelectComboBox node) {
        	// Releases the value link before clearing the items.
        	unbindBidirectionalValue(node, node.valueProperty());
        	node.visibleProperty().unbind();
        	node.disableProperty().unbind();
        	node.setItems(FXCollections.emptyObservableList());
            e.onUnbind(id, node);
		}
    }

    /**
     * Sets the optional converter, fills the items once from getValuesList, links the selected
     * value to the data, and binds disable to not-editable.
     */
    static class ComboBoxHelper extends ControlHelperBase<ComboBox> {
		@Override
		public void bind(EditorHelper e, String id, ComboBox node) {
            @SuppressWarnings("unchecked")
			ObservableValue<Object> value = (ObservableValue<Object>) e.getValueProperty(id);
            ObservableBooleanValue editable = e.getEditableProperty(id, value);
            ObservableBooleanValue visible = e.getVisibleProperty(id, value);
            @SuppressWarnings("unchecked")
			StringConverter<Object> converter = (StringConverter<Object>) e.getConverter(id, value);

            if (converter != null) { 
            	// possibly we should do this when the setBinding is done on the helper thing?
            	node.setConverter(converter); // it will auto-convert to string
            }

            // nb this wont auto-update the items - need to re-bind when the items change
            node.setItems(FXCollections.observableArrayList(e.getValuesList(id, value)));

        	bindBidirectionalValue(node, node.valueProperty(), value); 
        	if (editable != null) { node.disableProperty().bind(BooleanExpression.booleanExpression(editable).not()); }
        	if (visible != null) { node.visibleProperty().bind(visible); }
            e.onBind(id, value, node);
		}

		@Override
		public void unbind(EditorHelper e, String id, ComboBox node) {
        	unbindBidirectionalValue(node, node.valueProperty());
        	node.visibleProperty().unbind();
        	node.disableProperty().unbind();
        	node.setItems(FXCollections.emptyObservableList());
            e.onUnbind(id, node);
		}
    }

    /**
     * Follows the same steps as ComboBoxHelper for a ChoiceBox.
     */
    static class ChoiceBoxHelper extends ControlHelperBase<ChoiceBox> {
		@Override
		public void bind(EditorHelper e, String id, ChoiceBox node) {
            @SuppressWarnings("unchecked")
			ObservableValue<Object> value = (ObservableValue<Object>) e.getValueProperty(id);
            ObservableBooleanValue editable = e.getEditableProperty(id, value);
            ObservableBooleanValue visible = e.getVisibleProperty(id, value);
            @SuppressWarnings("unchecked")
			StringConverter<Object> converter = (StringConverter<Object>) e.getConverter(id, value);

            if (converter != null) { 
            	// possibly we should do this when the setBinding is done on the helper thing?
            	node.setConverter(converter); // it will auto-convert to string
            }

            // nb this wont auto-update the items - need to re-bind when the items change
            node.setItems(FXCollections.observableArrayList(e.getValuesList(id, value)));

        	bindBidirectionalValue(node, node.valueProperty(), value); 
        	if (editable != null) { node.disableProperty().bind(BooleanExpression.booleanExpression(editable).not()); }
        	if (visible != null) { node.visibleProperty().bind(visible); }
            e.onBind(id, value, node);
		}

		@Override
		public void unbind(EditorHelper e, String id, ChoiceBox node) {
        	unbindBidirectionalValue(node, node.valueProperty());
        	node.visibleProperty().unbind();
        	node.disableProperty().unbind();
        	node.setItems(FXCollections.emptyObservableList());
            e.onUnbind(id, node);
		}
    }

    /**
     * The items property follows the data value one way; no editable lookup, converter or value
     * link is used. The data value is expected to hold the list the control displays.
     */
    static class ListViewHelper extends ControlHelperBase<ListView> {
		@Override
		public void bind(EditorHelper e, String id, ListView node) {
            @SuppressWarnings("unchecked")
			ObservableValue<Collection<?>> value = (ObservableValue<Collection<?>>) e.getValueProperty(id);
            ObservableBooleanValue visible = e.getVisibleProperty(id, value);
        	// Binds directly rather than through ControlHelperBase, so no value marker is recorded
        	// for this control.
        	node.itemsProperty().bind(value);
        	if (visible != null) { node.visibleProperty().bind(visible); }
            e.onBind(id, value, node);
		}

		@Override
		public void unbind(EditorHelper e, String id, ListView node) {
        	// Unbinding comes first, because JavaFX refuses a set on a bound property, and
        	// setItems after it would otherwise throw.
        	node.itemsProperty().unbind();
        	node.visibleProperty().unbind();
        	node.disableProperty().unbind();
        	node.setItems(FXCollections.emptyObservableList());
            e.onUnbind(id, node);
		}
    }

    /**
     * Follows the same steps as ListViewHelper; createHelper picks this helper for TableView and
     * any of its subclasses.
     */
    static class TableViewHelper extends ControlHelperBase<TableView> {
		@Override
		public void bind(EditorHelper e, String id, TableView node) {
            @SuppressWarnings("unchecked")
			ObservableValue<Collection<?>> value = (ObservableValue<Collection<?>>) e.getValueProperty(id);
            ObservableBooleanValue visible = e.getVisibleProperty(id, value);
        	node.itemsProperty().bind(value);
        	if (visible != null) { node.visibleProperty().bind(visible); }
            e.onBind(id, value, node);
		}

		@Override
		public void unbind(EditorHelper e, String id, TableView node) {
        	node.itemsProperty().unbind();
        	node.visibleProperty().unbind();
        	node.disableProperty().unbind();
        	node.setItems(FXCollections.emptyObservableList());
            e.onUnbind(id, node);
		}
    }
    
    /**
     * The selected state is linked to the data value, which is expected to hold a Boolean.
     */
    static class CheckBoxHelper extends ControlHelperBase<CheckBox> {
		@SuppressWarnings({"unchecked", "rawtypes"})
		@Override
		public void bind(EditorHelper e, String id, CheckBox node) {
			ObservableValue value = e.getValueProperty(id);
            ObservableBooleanValue editable = e.getEditableProperty(id, value);
            ObservableBooleanValue visible = e.getVisibleProperty(id, value);

        	// The raw Property cast lets the untyped data value be linked to the BooleanProperty.
        	bindBidirectionalValue(node, (Property) node.selectedProperty(), value); 
        	if (editable != null) { node.disableProperty().bind(BooleanExpression.booleanExpression(editable).not()); }
        	if (visible != null) { node.visibleProperty().bind(visible); }
            e.onBind(id, value, node);
		}

		@Override
		public void unbind(EditorHelper e, String id, CheckBox node) {
        	unbindBidirectionalValue(node, node.selectedProperty());
        	node.visibleProperty().unbind();
        	node.disableProperty().unbind();
            e.onUnbind(id, node);
		}
    }

    /**
     * Links the picker's value to the data value, which is expected to hold the type the picker
     * edits. No converter or items are fetched.
     */
    static class DatePickerHelper extends ControlHelperBase<DatePicker> {
		@SuppressWarnings({"unchecked", "rawtypes"})
		@Override
		public void bind(EditorHelper e, String id, DatePicker node) {
			ObservableValue value = e.getValueProperty(id);
            ObservableBooleanValue editable = e.getEditableProperty(id, value);
            ObservableBooleanValue visible = e.getVisibleProperty(id, value);

        	bindBidirectionalValue(node, node.valueProperty(), value);
        	if (editable != null) { node.disableProperty().bind(BooleanExpression.booleanExpression(editable).not()); }
        	if (visible != null) { node.visibleProperty().bind(visible); }
            e.onBind(id, value, node);
		}

		@Override
		public void unbind(EditorHelper e, String id, DatePicker node) {
        	unbindBidirectionalValue(node, node.valueProperty());
        	node.visibleProperty().unbind();
        	node.disableProperty().unbind();
            e.onUnbind(id, node);
		}
    }


    /**
     * Keeps the link between a control and its data value under the "Node-helper-value-property"
     * entry of the control's property map.
     */
    static abstract class ControlHelperBase<N extends Control> implements NodeHelper<N> {

    	@SuppressWarnings("unchecked")
		protected <T> void bindBidirectionalValue(N node, Property<T> nodeValue, ObservableValue<T> value) {
            // A second bind without an unbind fails here with an AssertionError when assertions
            // are enabled; otherwise the old link is released first.
            Property<?> oldBinding = (Property<?>) node.getProperties().get("Node-helper-value-property");
            if (oldBinding != null) { 
            	assert false : "node is already bound "+oldBinding.getName(); 
            	unbindBidirectionalValue(node, oldBinding);
            }

    		// A null data value creates no link and removes the marker, so the control keeps
    		// whatever value it already had.
    		if (value != null) { 
                node.getProperties().put("Node-helper-value-property", value);
                
                // there are two ways we could do this; bidirectional bind or unidirectional with commit-back.
            	// maybe we use unidirectional when the value is not a property.
                
                nodeValue.setValue(value.getValue()); // must be possible
                // A writable Property is linked both ways, so edits reach the data. A read-only
                // value is bound one way, and the control cannot write back.
                if (value instanceof Property) {
                	Bindings.bindBidirectional(nodeValue, (Property<T>) value);
                } else {
                	nodeValue.bind(value);
                }
            } else {
            	node.getProperties().remove("Node-helper-value-property");
            }
    	}

    	/**
    	 * Reads the stored marker to decide how to unbind. With no marker, for example after a
    	 * bind with a null value, it does nothing.
    	 */
    	protected void unbindBidirectionalValue(N node, Property<?> nodeValue) {
            Object value = node.getProperties().get("Node-helper-value-property");
            if (value != null) { 
            	if (value instanceof Property) {
            		Bindings.unbindBidirectional(nodeValue, value);
            	} else {
            		nodeValue.unbind();
            	}
            	// The marker is cleared so the next bind does not treat the control as still
            	// linked.
            	node.getProperties().remove("Node-helper-value-property");
            }
    	}

    }

}
