/*
 * Drives a two-pane browser over a list of items: a tree built from the items' '/'-separated
 * paths, and a list of the items that pass a filter. The filter is rebuilt from the selected tree
 * node and the search text whenever either changes. The list contents are rebuilt whenever the
 * filter or the item list changes. Selecting a list item shows its long description, and a
 * double-click hands the item to a consumer supplied by the caller. All bindings are set up in
 * initialize, so the FXML fields must be injected before initialize runs and before
 * createPredicate is called.
 */
package uk.wellarix.mediamagic.fx.plugins;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;

import uk.wellarix.mediamagic.core.utils.Strings;
import uk.wellarix.mediamagic.accio.AwesomeIcon;
import uk.wellarix.mediamagic.fx.MFXMLLoader;
import uk.wellarix.mediamagic.fx.data.PathTreeItem;
import uk.wellarix.mediamagic.fx.flow.ApplicationContext;
import uk.wellarix.mediamagic.fx.flow.AutoInject;
import uk.wellarix.mediamagic.fx.flow.FXMLController;
import uk.wellarix.mediamagic.common.util.MCollectionsBase;

@FXMLController(value = "TreeListPane.fxml")
public class TreeListController<T extends TreeListItem> implements Initializable {
	/**
	 * Passes only visible items. It is the starting filter and also the search predicate used when
	 * the search text is empty.
	 */
	private final Predicate<T> ALL_PLUGINS = (p -> p.isVisible());

	@AutoInject
	public ApplicationContext context;

	@FXML
	TextField searchField;

	@FXML
	ListView<T> reportsList;

	@FXML
	public TreeView<String> reportsTree;

	 @FXML
	public TextArea longDescription;
	
	@FXML
	Node root;

	/**
	 * Label shown for the tree node whose value is null, which is how the tree cell renders the
	 * root.
	 */
	public StringProperty rootNodeText = new SimpleStringProperty("All");

	public final StringProperty rootNodeTextProperty() {
		return this.rootNodeText;
	}

	public final String getRootNodeText() {
		return this.rootNodeTextProperty().get();
	}

	public final void setRootNodeText(final String rootNodeText) {
		this.rootNodeTextProperty().set(rootNodeText);
	}

	/**
	 * Source items for both panes; replacing this list rebuilds both the tree and the filtered
	 * list.
	 */
	private ListProperty<T> pluginsList = new SimpleListProperty<>();
	private ObjectProperty<Predicate<T>> filter = new SimpleObjectProperty<>(ALL_PLUGINS);

	public TreeListController() {
	}

	public Node getView() {
		return root;
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// A new FilteredList over the current items is built each time the items or the filter
		// change, so the list never keeps an old predicate.
		reportsList.itemsProperty().bind(Bindings.createObjectBinding(() -> {
			return pluginsList.filtered(filter.get());
		}, pluginsList, filter));

		// Selected index and search text are the only dependencies; createPredicate reads the
		// selected item and the text afresh on each change.
		filter.bind(Bindings.createObjectBinding(this::createPredicate, reportsTree.getSelectionModel().selectedIndexProperty(), searchField.textProperty()));
		reportsList.setCellFactory((v) -> new DefaultListCell<>());
		reportsList.setOnMouseClicked((e) -> onMouseClicked(e));
		reportsTree.rootProperty().bind(treeRoot);
		reportsTree.setCellFactory((t) -> new MTreeCell());
		reportsTree.rootProperty().bind(Bindings.createObjectBinding(() -> {
			return getReportsRoot(pluginsList.get());
		}, pluginsList));
		// Evaluates to null when nothing is selected, which empties the text area.
		longDescription.textProperty().bind(Bindings.createStringBinding(()->{
		    TreeListItem p = reportsList.getSelectionModel().getSelectedItem();
		    return p ==  null ? null : p.getLongDescription();
		}, reportsList.getSelectionModel().selectedItemProperty()));
	}

	/**
	 * Matches visible items whose path equals the selected node's value or lies beneath it. For
	 * example, with "Sales" selected, "Sales" and "Sales/Monthly" match, but "SalesArchive" does
	 * not, because of the added "/". No selection, or a node with a null value, leaves the parent
	 * empty, so every path matches.
	 */
	public Predicate<T> createPredicate() {
		String searchText = searchField.getText();
		if (searchText == null)
			searchText = "";
		TreeItem<String> parentItem = reportsTree.getSelectionModel().getSelectedItem();
		String parent = parentItem == null ? "" : parentItem.getValue();
		if (parent == null)
			parent = "";
		String finalParent = parent;
		Predicate<T> mainFilter = (r) -> (finalParent.isEmpty() || r.getPath().equals(finalParent) || r.getPath().startsWith(finalParent + "/")) && r.isVisible();
		return mainFilter.and(searchPredicateFactory(searchText));
	}

	/**
	 * Acts only on a double click, and only when an item is selected and a double-click consumer
	 * has been set.
	 */
	private void onMouseClicked(MouseEvent e) {
		if (e.getClickCount() == 2) {
			T r = reportsList.getSelectionModel().getSelectedItem();
			Consumer<T> onDoubleClicked = getOnDoubleClickedAction();
			if (r != null && onDoubleClicked != null) {
				onDoubleClicked.accept(r);
			}
		}
	}

	/**
	 * Case-insensitive substring test across description, long description, path and name; a match
	 * in any one of them is enough.
	 */
	public Predicate<T> searchPredicateFactory(String s) {
		if (s == null || s.length() == 0)
			return ALL_PLUGINS;
		return (r) -> Strings.containsIgnoreCase(r.getDescription(), s) || Strings.containsIgnoreCase(r.getLongDescription(), s) || Strings.containsIgnoreCase(r.getPath(), s)
				|| Strings.containsIgnoreCase(r.getName(), s);
	}

	public ObjectProperty<TreeItem<String>> treeRoot = new SimpleObjectProperty<>();

	private ObjectProperty<Consumer<T>> onDoubleClickedAction = new SimpleObjectProperty<Consumer<T>>();

	public final ObjectProperty<Consumer<T>> onDoubleClickedActionProperty() {
		return this.onDoubleClickedAction;
	}

	public final Consumer<T> getOnDoubleClickedAction() {
		return this.onDoubleClickedActionProperty().get();
	}

	public final void setOnDoubleClickedAction(final Consumer<T> onDoubleClickedAction) {
		this.onDoubleClickedActionProperty().set(onDoubleClickedAction);
	}

	public final ListProperty<T> pluginsListProperty() {
		return this.pluginsList;
	}

	public final ObservableList<T> getPluginsList() {
		return this.pluginsListProperty().get();
	}

	public final void setPluginsList(final ObservableList<T> pluginsList) {
		this.pluginsListProperty().set(pluginsList);
	}

	/**
	 * Returns null for a null or empty list, which leaves the tree without a root. Otherwise it
	 * passes every item's path, with '/' as the separator, to PathTreeItem.
	 */
	protected TreeItem<String> getReportsRoot(List<T> plugins) {
		if (plugins != null && plugins.size() != 0) {
			ObservableList<String> paths = FXCollections.observableList(MCollectionsBase.<T, String>map(plugins, TreeListItem::getPath));
			return new PathTreeItem('/', paths);
		}
		return null;
	}

	private class MTreeCell extends TreeCell<String> {

		public MTreeCell() {
		}

		@Override
		protected void updateItem(String item, boolean empty) {
			super.updateItem(item, empty);

			if (empty)
				setText(null);
			else {
				if (item == null)
					setText(getRootNodeText());
				else {
					// Shows only the last path segment, so "Sales/Monthly" is shown as "Monthly";
					// a value with no '/' is shown whole.
					int i = item.lastIndexOf('/');
					setText(i >= 0 ? item.substring(i + 1) : item);
				}
			}
		}

	}

	/**
	 * Renders items with a layout loaded from TreeListCell.fxml when the cell is created.
	 * updateItem refills that same node's labels for each item instead of building a new node.
	 */
	private static class DefaultListCell<T extends TreeListItem> extends ListCell<T> implements Initializable {

		@FXML
		Label graphic;
		@FXML
		Label name;
		@FXML
		Label description;

		@FXML
		ToggleButton starButton;
		
		AnchorPane displayNode = (AnchorPane) MFXMLLoader.loadFX(getClass().getResource("TreeListCell.fxml"), this);
		
		public DefaultListCell() {
		}

		@Override
		public void initialize(URL location, ResourceBundle resources) {
			// Removing the button style classes leaves only the glyph, which switches between two
			// icons as the toggle is selected or cleared.
			starButton.getStyleClass().removeAll("button-base", "button", "toggle-button");
			starButton.graphicProperty().bind(Bindings.when(starButton.selectedProperty()).then(new AwesomeIcon('\uf005')).otherwise(new AwesomeIcon('\uf006')));
		}

		@Override
		protected void updateItem(T item, boolean empty) {
			super.updateItem(item, empty);

			// Empty cells drop the graphic, so a recycled cell does not keep showing its previous
			// item.
			if (empty)
				setGraphic(null);
			else {
				setGraphic(displayNode);
				name.setText(item.getName());
				graphic.setGraphic(item.createGraphic());
				description.setText(item.getDescription());
			}
		}

	}

}
