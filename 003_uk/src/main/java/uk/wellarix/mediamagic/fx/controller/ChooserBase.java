package uk.wellarix.mediamagic.fx.controller;

import java.util.function.Function;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import uk.wellarix.mediamagic.core.utils.Strings;
import uk.wellarix.mediamagic.fx.action.AC;
import uk.wellarix.mediamagic.fx.flow.FlowLifeCycle;
import uk.wellarix.mediamagic.fx.flow.ViewContextBase;
import uk.wellarix.mediamagic.fx.table.Decorator;

/**
 * Base controller that shows a chooser node and tracks its selected item
 *
 */
public abstract class ChooserBase<R> extends ControllerCommandBase {

    //********************************************************************************************************************************************
    //	PROPERTIES
    //********************************************************************************************************************************************

    /**
	 * The UID used to save settings
	 */
	protected final String saveSettingsUID;

	/**
	 * The region built by createView in the constructor, which is also set as the controller's
	 * view.
	 */
	private final Region view;

	//********************************************************************************************************************************************
	//	Properties
	//********************************************************************************************************************************************

	/**
	 * Row decorator
	 */
	private ObjectProperty<Decorator<R>> rowDecorator = new SimpleObjectProperty<>();

	/**
	 * Row decorator
	 * @return rowDecoratorProperty
	 * @see #setRowDecorator(Decorator)
	 * @see #getRowDecorator()
	 */
	public final ObjectProperty<Decorator<R>> rowDecoratorProperty() {
		return this.rowDecorator;
	}

	/**
	 * Set the  Row decorator.<br> See {@link #rowDecoratorProperty()}
	 * @param decorator the rowDecorator to set
	 */
	public final void setRowDecorator(Decorator<R> decorator) {
		this.rowDecorator.set(decorator);
	}

	/**
	 * The row decorator.<br> See {@link #rowDecoratorProperty()}
	 * @return the rowDecorator
	 */
	public final Decorator<R> getRowDecorator() {
		return this.rowDecorator.get();
	}

	//********************************************************************************************************************************************
	//	Properties
	//********************************************************************************************************************************************

	/**
	 * Node to use for the chooser pane
	 */
	public final ObjectProperty<Node> chooserPropertey =new SimpleObjectProperty<>();

	/**
	 * The bottom component
	 */
	protected VBox bottomPanel = new VBox();

	/**
	 * Selected item
	 */
	private ReadOnlyObjectWrapper<R> selectedItem = new ReadOnlyObjectWrapper<>(this, "selected-item");


	/**
	 * The list of objects that define the rows in the table
	 */
	final ObjectProperty<ObservableList<R>> listData = new SimpleObjectProperty<>();

	//********************************************************************************************************************************************
	//	CONSTRUCTOR
	//********************************************************************************************************************************************

	/**
	 * Create a chooser without saved settings and with a null flow lifecycle
	 */
	public ChooserBase() {
		// With no settings UID no "Save Settings" command is added, and a FlowLifeCycle.Null
		// replaces the default lifecycle.
		this(null, x -> new FlowLifeCycle.Null());
	}

	/**
	 * Create a chooser using custom save settings and flow lifecycle
	 * @param saveSettingsUID UID of this chooser used to save settings
	 * @param flowLifecycle the flowlifecycle
	 */
	public ChooserBase(String saveSettingsUID,Function<? super ChooserBase<R>,FlowLifeCycle> flowLifecycle) {
		this.saveSettingsUID = saveSettingsUID;
		// Starts from an empty command tree, so only the commands added below are offered.
		getCommands().clear();
		// The function receives this before the view and the selection binding exist, so it must
		// not rely on them. A null function keeps the lifecycle set by ControllerCommandBase.
		if(flowLifecycle != null) {
		    setFlowLifecycle(flowLifecycle.apply(this));
		}

		//Commands
		if(Strings.isNotEmpty(saveSettingsUID)) {
			getCommands()
			    .begin("Options")
					.add(AC.idText("Save Settings").action(s -> saveSettings()))
				.end()
			.end();
		}

		//Build the view
		chooserNodeProperty().addListener((observable,oldNode,newNode) -> {
		    // Unbinding first is needed because set(null) on a still-bound wrapper throws. It also
		    // stops the previous chooser from driving the selection.
		    selectedItem.unbind();

            if (newNode instanceof Chooser) {
                // The cast is unchecked; the chooser node is assumed to choose items of type R.
                Chooser<R> c = (Chooser<R>) newNode;
                selectedItem.bind(c.selectedItemProperty());

            } else {
                // A null node, or a node that is not a Chooser, clears the selected item.
                selectedItem.set(null);
            }

        });

		// The listener is already registered here, so every chooser node set later is picked up.
		view = createView(chooserNodeProperty(),bottomPanel);
		setView(view);

	}

	protected Region createView(ObjectProperty<Node> center,Node bottom) {
		BorderPane view = new BorderPane();
		view.setBottom(bottom);

		// The centre follows the chooser node property, so replacing the chooser swaps what the
		// pane shows. Because the centre is bound, it cannot be set directly on the pane.
		view.centerProperty().bind(chooserPropertey);

		return view;
	}

	/**
	 * Add a row decorator for decorating the table rows
	 * @param rowDec Row decorator
	 */
	public void addRowDecorator(Decorator<R> rowDec) {
		// Keeps decorators added earlier by combining them with the new one instead of replacing
		// the current one.
		setRowDecorator(Decorator.seq(getRowDecorator(), rowDec));
	}

	protected void saveSettings() {
		Node n = getChooserNode();
		// Only a Chooser node can save settings; any other node is silently ignored.
		if(n instanceof Chooser) ((Chooser<?>)n).saveSettings(saveSettingsUID);

	}

	@Override
	public boolean saveAndRefresh() {
		// The state is restored only after a successful save, and without forcing. The result
		// reports whether the save happened.
		boolean saved = saveState(getContext());
		if(saved) {
			restoreState(getContext(), false);
		}
		return saved;

	}

	  /**
     * Node to use for the chooser pane
     *
     * @return chooserPropertey
     */
    public final ObjectProperty<Node> chooserNodeProperty() {
        return this.chooserPropertey;
    }

	/**
     * Node to use for the chooser pane
     *
     * @param chooserNode to set
     */
    public final void setChooserNode(Node chooserNode) {
        this.chooserPropertey.set(chooserNode);
    }

	/**
     * Get the Node to use for the chooser pane
     *
     * @return the Node to use for the chooser pane
     */
    public final Node getChooserNode() {
        return this.chooserPropertey.get();
    }

	/**
	 * Add component to bottom panel
	 * @param node Component to add
	 */
	public void addBottom(Node node) {
		bottomPanel.getChildren().add(node);
	}

	@Override
	public void restoreState(ViewContextBase context, boolean force) {
		// Capture the focused row before restoring, since a restore can change the selection. The
		// row is refocused afterwards; a negative value means there is nothing to refocus.
		int focusedRow = getFocusedRow();
		super.restoreState(context, force);
		if(focusedRow >= 0) {
			scrollToAndFocus(focusedRow);
		}
	}

	public int getFocusedRow() {
		Node n = getChooserNode();
		if(n instanceof Chooser) {
			return ((Chooser<?>)n).getFocusedRow();
		}
		// Returns -1 when there is no chooser, the same value a selection model reports when
		// nothing is selected.
		return -1;
	}

	public void scrollToAndFocus(int row) {
		Node n = getChooserNode();
        if (n instanceof Chooser) {
            ((Chooser<R>) n).scrollToAndFocus(row);
        }
	}

	/**
	 * The list of objects that define the rows in the table
	 * @return the listData
	 */
	public ReadOnlyObjectProperty<ObservableList<R>> listDataProperty() {
	    // Exposed read-only; only code in this package can write listData.
	    return listData;
	}

    /**
     * Selected Item
     * @return selectedRow
     * @see #getSelectedItem()
     */
    public final ReadOnlyObjectProperty<R> selectedItemProperty() {
        return this.selectedItem.getReadOnlyProperty();
    }

    /**
     * Selected item
     * @return the selectedRow
     *
     */
    public final R getSelectedItem() {
        return this.selectedItemProperty().get();
    }

    public final ObservableList<R> getSelectedItems() {
        Node n = getChooserNode();
        if(n instanceof Chooser) {
            return ((Chooser<R>)n).getSelectedItems();
        }
        // Never null: returns an empty, unmodifiable list when there is no chooser.
        return FXCollections.emptyObservableList();
    }

    //********************************************************************************************************************************************
    //	INNER CLASSES
    //********************************************************************************************************************************************

    /**
     * Nodes implementing this interface can be used as a chooser.
     * @param <RT> type of the chosen items
     */
    public interface Chooser<RT> {

        /**
         * A negative value means no focused row.
         */
        int getFocusedRow();

        void scrollToAndFocus(int row);

        ReadOnlyObjectProperty<RT> selectedItemProperty();

        ObservableList<RT> getSelectedItems();

        /**
         * The uid is the chooser's saveSettingsUID; restoreSettings reads back what this call
         * writes.
         */
        void saveSettings(String uid);

        void restoreSettings(String uid);

    }
}
