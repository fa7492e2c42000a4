package uk.wellarix.mediamagic.fx.control;

import java.util.function.Function;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.layout.FlowPane;

import uk.wellarix.mediamagic.fx.binding.ListContentBinding;

/**
 * A flow pane that takes a list of typed items with a factory method to convert Typed Items to Nodes
 * Usefull for flow panes that have changing list of items of a different type (eg toolbar buttons)
 * @param <T> type of the items
 */
public class TypedFlow<T> extends FlowPane {

	//********************************************************************************************************************************************
	//	PROPERTIES
	//********************************************************************************************************************************************

    /**
     * The ObservableList of items to be shown in the TypedFlow
     */
    private final ListProperty<T> items = new SimpleListProperty<>(FXCollections.observableArrayList());

    /**
     * The ObservableList of items to be shown in the TypedFlow
     */
    public final ListProperty<T> itemsProperty() {
        return items;
    }

    /**
     * The ObservableList of items to be shown in the TypedFlow
     * @return ObservableList
     */
    public final ObservableList<T> getItems() {
        return itemsProperty().get();
    }

    /**
     * The ObservableList of items to be shown in the TypedFlow
     */
    public final void setItems(ObservableList<T> items) {
        itemsProperty().set(items);
    }

	/**
     * A function that takes an item of the given type and returns a Node to render it
     */
    private final ObjectProperty<Function<T, ? extends Node>> factory = new SimpleObjectProperty<>();

    /**
     * A function that takes an item of the given type and returns a Node to render it
     */
    public final ObjectProperty<Function<T, ? extends Node>> factoryProperty() {
        return factory;
    }

    /**
     * A function that takes an item of the given type and returns a Node to render it
	 * @return return factory
     *
     */
    public final Function<T, ? extends Node> getFactory() {
        return factoryProperty().get();
    }

    /**
     * A function that takes an item of the given type and returns a Node to render it
     * @param factory the factory to set
     */
    public final void setFactory(Function<T, ? extends Node> factory) {
        factoryProperty().set(factory);
    }

	//********************************************************************************************************************************************
	//	CONSTRUCTORS
	//********************************************************************************************************************************************

	public TypedFlow() {
		setOrientation(Orientation.HORIZONTAL);
		setAlignment(Pos.CENTER_LEFT);
		// Setting a different factory rebinds the children; setting the same instance again fires
		// nothing. No binding exists until a factory is first set.
		factory.addListener((InvalidationListener) this::rebindNodes);
	}

	//********************************************************************************************************************************************
	//  OTHER
	//********************************************************************************************************************************************

    /**
     * Rebind the list of items if the factory changes
     * @param observable the unused observable property
     */
    public void rebindNodes(Observable observable) {
        // Dropping the binding made with the previous factory first keeps the children driven by
        // one binding only. Replacing the list through setItems needs no rebind, because the
        // binding is on the ListProperty, which reports changes to whatever list it currently
        // wraps.
        ListContentBinding.unbind(getChildren(), items);
        ListContentBinding.bind(getChildren(), items, getFactory());
    }
}
