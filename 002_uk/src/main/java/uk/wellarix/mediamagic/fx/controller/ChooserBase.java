/*
 * A base controller that shows a chooser node in the center of a BorderPane, with a VBox panel
 * below it, and copies its selection and focus when that node implements Chooser. The constructor
 * clears the inherited commands, installs a lifecycle built from this controller and can add an
 * Options, Save Settings command. A listener on the center property binds selectedItem again each
 * time the chooser node is swapped. The delegating methods check the current center on every call
 * and return -1, an empty list or nothing when it is not a Chooser. restoreState notes the focused
 * row before delegating and focuses it again afterwards.
 */
package uk.wellarix.mediamagic.fx.controller;

import java.util.function.Function;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import uk.wellarix.mediamagic.common.utils.Strings;
import uk.wellarix.mediamagic.fx.action.AC;
import uk.wellarix.mediamagic.fx.flow.FlowLifeCycle;
import uk.wellarix.mediamagic.fx.flow.ViewContextBase;
import uk.wellarix.mediamagic.fx.table.Decorator;

public abstract class ChooserBase<R> extends ControllerCommandBase {
	final protected String saveSettingsUID;
	private final BorderPane view;
	/**
	 * Starts with a null value; addRowDecorator chains each new decorator onto the current one
	 * through Decorator.seq.
	 */
	private ObjectProperty<Decorator<R>> rowDecorator;

	public final ObjectProperty<Decorator<R>> rowDecoratorProperty() {
		return rowDecorator;
	}

	public final void setRowDecorator(Decorator<R> decorator) {
		rowDecorator.set(decorator);
	}

	public final Decorator<R> getRowDecorator() {
		return rowDecorator.get();
	}

	public ChooserBase() {
		// No settings UID, so no Save Settings command, and a FlowLifeCycle.Null lifecycle.
		this(null, x -> new FlowLifeCycle.Null());
	}

	/**
	 *
	 * @param saveSettingsUID if null or empty then do not add save settings command option
	 */
	public ChooserBase(String saveSettingsUID, Function<? super ChooserBase<R>, FlowLifeCycle> lifeCycle) {
		view = new BorderPane();
		this.rowDecorator = new SimpleObjectProperty<>();
		bottomPanel = new VBox();

		this.saveSettingsUID = saveSettingsUID;
		// Empties the RootCommand created by ControllerCommandBase before this class adds its own
		// entries.
		getCommands().clear();

		//setup default lifecycle
		if (lifeCycle != null) {
			// The function receives this during construction, when this class's fields are set but
			// a subclass's are not yet; a null function keeps the empty lifecycle set by the
			// superclass.
			setFlowLifecycle(lifeCycle.apply(this));
		}
		view.setBottom(bottomPanel);

		//init commands
		if (Strings.isNotEmpty(saveSettingsUID)) {
			getCommands().begin("Options").add(AC.idText("Save Settings").action(c -> saveSettings())).end().end();
		}
		//set selection property
		chooserNodeProperty().addListener((ChangeListener<Node>) (observable, oldValue, n) -> {
			// A bound property throws if set directly, so it is unbound before both the rebind and
			// the set to null.
			selectedItem.unbind();
			if (n instanceof Chooser) {
				// Unchecked cast: the chooser's element type is assumed to be R.
				Chooser<R> c = (Chooser<R>) n;
				selectedItem.bind(c.selectedItemProperty());
			} else {
				selectedItem.set(null);
			}
		});
	}

	public void addRowDecorator(Decorator<R> rowDec) {
		setRowDecorator(Decorator.seq(getRowDecorator(), rowDec));
	}

	protected void saveSettings() {
		Node n = getChooserNode();
		if (n instanceof Chooser) {
			((Chooser<?>) n).saveSettings(saveSettingsUID);
		}
	}

	@Override
	public boolean saveAndRefresh() {
		// The restoreState call dispatches to the override below, so the focused row survives the
		// refresh.
		boolean saved = saveState(getContext());
		if (saved) {
			restoreState(getContext(), false);
		}
		return saved;
	}

	@Override
	public Region getView() {
		return view;
	}

	public ObjectProperty<Node> chooserNodeProperty() {
		return view.centerProperty();
	}

	public void setChooserNode(Node chooserNode) {
		view.setCenter(chooserNode);
	}

	public Node getChooserNode() {
		return view.getCenter();
	}

	/**
	 * Created in the constructor and placed at the bottom of the view; addBottom stacks nodes in
	 * it below the chooser.
	 */
	protected VBox bottomPanel;

	public void addBottom(Node node) {
		bottomPanel.getChildren().add(node);
	}

	@Override
	public void restoreState(ViewContextBase context, boolean force) {
		// Read before super.restoreState, which may replace the rows; -1 (no chooser or no
		// selection) skips refocusing.
		int focusedRow = getFocusedRow();
		super.restoreState(context, force);
		if (focusedRow >= 0) {
			scrollToAndFocus(focusedRow);
		}
	}

	/**
	 * @return return -1 if no chooser node
	 */
	public int getFocusedRow() {
		Node n = getChooserNode();
		if (n instanceof Chooser) {
			return ((Chooser<?>) n).getFocusedRow();
		} else {
			return -1;
		}
	}

	public void scrollToAndFocus(int row) {
		Node n = getChooserNode();
		if (n instanceof Chooser) {
			((Chooser<?>) n).scrollToAndFocus(row);
		}
	}

	// -- listData
	final ObjectProperty<ObservableList<R>> listData = new SimpleObjectProperty<>();

	public ReadOnlyObjectProperty<ObservableList<R>> listDataProperty() {
		return listData;
	}

	// Selected item, bound to the chooser's selectedItemProperty()
	private ReadOnlyObjectWrapper<R> selectedItem = new ReadOnlyObjectWrapper<>(this, "selected-item");

	/**
	 * Read-only view of the wrapper that the center-change listener binds.
	 */
	public final ReadOnlyObjectProperty<R> selectedItemProperty() {
		return selectedItem.getReadOnlyProperty();
	}

	public final R getSelectedItem() {
		return selectedItemProperty().get();
	}

	//selected items
	public final ObservableList<R> getSelectedItems() {
		Node n = getChooserNode();
		if (n instanceof Chooser) {
			return ((Chooser<R>) n).getSelectedItems();
		} else {
			return FXCollections.emptyObservableList();
		}
	}

	public interface Chooser<RT> {
		int getFocusedRow();

		void scrollToAndFocus(int index);

		public ReadOnlyObjectProperty<RT> selectedItemProperty();

		public ObservableList<RT> getSelectedItems();

		/**
		 * IF saveSettingsUID is null or empty then saving should be skipped!
		 */
		void saveSettings(String saveSettingsUID);

		/**
		 * IF saveSettingsUID is null or empty then restoring should be skipped!
		 */
		void restoreSettings(String saveSettingsUID);
	}
}
