/*
 * Declares the data side of editor binding: a NodeHelper asks it, by data name, for the value to
 * show and then for that value's editable and visible states, items, converter, input filter and
 * autofill. Each of these lookups after getValueProperty also receives the value just fetched, so
 * answers can depend on it. onBind and onUnbind are called last, after a control has been wired or
 * released. Wrapped forwards every method to another EditorHelper.
 */
package uk.wellarix.mediamagic.fx.controller.editor;

import java.util.Collection;
import java.util.function.UnaryOperator;

import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.control.TextFormatter;
import javafx.util.StringConverter;

import uk.wellarix.mediamagic.fx.binding.AutoFill;

/**
 * Represents an interface used to configure the Nodes with necessary data
 * items.
 * 
 */
public interface EditorHelper {
	
	// for data
    Class<?> getValueClass(String name);
    /**
     * Fetched first by every NodeHelper; its result is passed into the other lookups.
     */
    ObservableValue<?> getValueProperty(String name);
    Collection<?> getValuesList(String name, ObservableValue<?> property);
    /**
     * NodeHelper implementations treat a null result as leaving the control's editability as it
     * is.
     */
    ObservableBooleanValue getEditableProperty(String name, ObservableValue<?> property);
    
    // for control
    ObservableBooleanValue getVisibleProperty(String name, ObservableValue<?> property);
    StringConverter<?> getConverter(String name, ObservableValue<?> property);
    UnaryOperator<TextFormatter.Change> getFilter(String name, ObservableValue<?> property);
    /**
     * A null result means no autocomplete controller is attached to the text control.
     */
    AutoFill<?> getAutoFill(String id, ObservableValue<?> property);
    
    /**
     * Called as the final step of each NodeHelper bind, once value, editability and visibility are
     * wired.
     */
    void onBind(String id, ObservableValue<?> property, Node n);
    void onUnbind(String id, Node n);

    // == delegating wrapper
    
    static class Wrapped implements EditorHelper {
    	/**
    	 * Every method forwards to this delegate unchanged, so a subclass can override single
    	 * methods and keep the delegate's answers for the rest.
    	 */
    	private final EditorHelper eh;
    	public Wrapped(EditorHelper eh) {
    		this.eh = eh;
    	}

		@Override
		public Class<?> getValueClass(String id) {
			return eh.getValueClass(id);
		}

		@Override
		public ObservableValue<?> getValueProperty(String id) {
			return eh.getValueProperty(id);
		}

		@Override
		public Collection<?> getValuesList(String id, ObservableValue<?> property) {
			return eh.getValuesList(id, property);
		}

		@Override
		public ObservableBooleanValue getEditableProperty(String id, ObservableValue<?> property) {
			return eh.getEditableProperty(id, property);
		}

		@Override
		public ObservableBooleanValue getVisibleProperty(String id, ObservableValue<?> property) {
			return eh.getVisibleProperty(id, property);
		}

		@Override
		public StringConverter<?> getConverter(String id, ObservableValue<?> property) {
			return eh.getConverter(id, property);
		}

		@Override
		public UnaryOperator<TextFormatter.Change> getFilter(String id, ObservableValue<?> property) {
			return eh.getFilter(id, property);
		}

		@Override
		public AutoFill<?> getAutoFill(String id, ObservableValue<?> property) {
			return eh.getAutoFill(id, property);
		}

		@Override
		public void onBind(String id, ObservableValue<?> property, Node n) {
			eh.onBind(id, property, n);
		}

		@Override
		public void onUnbind(String id, Node n) {
			eh.onUnbind(id, n);
		}
    	
    }
    
}
