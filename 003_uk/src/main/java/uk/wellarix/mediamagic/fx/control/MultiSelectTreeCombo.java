/*
 * A combo-style control that holds a list of chosen values, shows each as a removable tag beside
 * an arrow, and adds values picked from a popup tree. The control owns the value list, tree root,
 * converter and tag factory. The skin binds its TagViewer to that list and builds the popup
 * TreeView on first show, bound to the root and converter. Selecting a tree item calls
 * addToValues, and each tag's close icon calls removeFromValues. showPopup and hidePopup on the
 * control do nothing until a skin is installed. MultiSelectTreeTableCell shows a cell's list as
 * tags and puts a combo in its place while editing.
 */
package uk.wellarix.mediamagic.fx.control;

import java.util.function.Function;
import java.util.function.Supplier;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.Skin;
import javafx.scene.control.SkinBase;
import javafx.scene.control.TableCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.TextFieldTreeCell;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.Popup;
import javafx.stage.PopupWindow;
import javafx.util.StringConverter;

import res.R;

import uk.wellarix.mediamagic.accio.AwesomeIcon;
import uk.wellarix.mediamagic.fx.Units;
import uk.wellarix.mediamagic.fx.binding.ListContentBinding;

public class MultiSelectTreeCombo<T> extends Control {
	
	/**
	 * The selected values; addToValues and removeFromValues keep nulls and duplicates out, but
	 * setValue or direct edits of the list are not checked.
	 */
	private ListProperty<T> value = new SimpleListProperty<>(FXCollections.observableArrayList());
	public final ListProperty<T> valueProperty() { return value; };
	public final ObservableList<T> getValue() { return valueProperty().get(); };
	public final void setValue(ObservableList<T> value) { valueProperty().set(value); }
	
	private ObjectProperty<TreeItem<T>> root = new SimpleObjectProperty<>();
	public final ObjectProperty<TreeItem<T>> rootProperty() { return root; };
	public final TreeItem<T> getRoot() { return rootProperty().get(); };
	public final void setRoot(TreeItem<T> root) { rootProperty().set(root); }
	
	private ObjectProperty<StringConverter<T>> converter = new SimpleObjectProperty<>();
	public final ObjectProperty<StringConverter<T>> converterProperty() { return converter; };
	public final StringConverter<T> getConverter() { return converterProperty().get(); };
	public final void setConverter(StringConverter<T> converter) { converterProperty().set(converter); }
	
	private ObjectProperty<Function<T, Label>> tagFactory = new SimpleObjectProperty<>();
	public final ObjectProperty<Function<T, Label>> tagFactoryProperty() { return tagFactory; };
	public final Function<T, Label> getTagFactory() { return tagFactoryProperty().get(); };
	public final void setTagFactory(Function<T, Label> tagFactory) { tagFactoryProperty().set(tagFactory); }
	
    /**
     * Written only by the skin's showPopup and hidePopup; outside code sees it through the
     * read-only showPopupProperty.
     */
    private ReadOnlyBooleanWrapper showPopup = new ReadOnlyBooleanWrapper(false);
	
	public MultiSelectTreeCombo() {
		// The default tag text comes from toString, so it uses whatever converter is set when the
		// tag is built.
		setTagFactory(t -> new Label(toString(t)));
		// These style classes let the usual combo-box stylesheet rules style this control.
		getStyleClass().addAll("combo-box-base", "combo-box");
	}
	
    public void showPopup()
    {
        if (getSkin() != null)
        {
            ((MultiSelectTreeComboSkin<T>)getSkin()).showPopup();
        }
    }
 
    public void hidePopup()
    {
        if (getSkin() != null)
            ((MultiSelectTreeComboSkin)getSkin()).hidePopup();
    }
 
    public ReadOnlyBooleanProperty showPopupProperty()
    {
        return showPopup.getReadOnlyProperty();
    }
    
    /**
     * True when the list holds an element equal to t.
     */
    protected boolean isSelected(T t) {
		return valueProperty().contains(t);
	}
	
	/**
	 * Adding "a" twice leaves one "a" in the list; a null argument is ignored.
	 */
	protected void addToValues(T value) {
		if (value != null && !valueProperty().contains(value))
			valueProperty().add(value);
	}
	
	/**
	 * Only the first equal element is removed, which is the only one when values came through
	 * addToValues.
	 */
	protected void removeFromValues(T value) {
		if (value != null)
			valueProperty().remove(value);
	}

	/**
	 * With no converter, null becomes "" and other values use their own toString; with a
	 * converter, null is passed straight to it.
	 */
	private String toString(T value) {
		StringConverter<T> conv = getConverter();
		if (conv == null) {
			return value == null ? "" : value.toString();
		} else {
			return conv.toString(value);
		}
	}
	
	@Override
	protected Skin<?> createDefaultSkin() {
		return new MultiSelectTreeComboSkin<T>(this);
	}
    
    /**
     * Lays out the tag strip and arrow in one HBox and owns the popup, which is created lazily and
     * reused.
     */
    public static class MultiSelectTreeComboSkin<T> extends SkinBase<MultiSelectTreeCombo<T>>
    {
    	private TagViewer<T> groups = new TagViewer<>();
    	private AwesomeIcon arrowButton = new AwesomeIcon('\uf0d7', 1);
    	
    	private PopupWindow popup;
    	private final MultiSelectTreeCombo<T> control;
    	/**
    	 * Kept in a field because it is registered only through a WeakInvalidationListener;
    	 * without this strong reference it could be collected and losing focus would stop hiding
    	 * the popup.
    	 */
    	private final InvalidationListener controlFocusLost;
    	
    	public MultiSelectTreeComboSkin(final MultiSelectTreeCombo<T> control)
        {
            super(control);
            this.control = control;

    	    // Only this skin sets the property, so the calls here re-enter showPopup, which
    	    // returns early while the popup shows, or hidePopup, which hides it again.
    	    this.control.showPopupProperty().addListener((v, o, n) -> { if(n) showPopup(); else hidePopup(); });
            controlFocusLost = o -> {
                if (!control.isFocused()) {
                  hidePopup();
                }
            };
            this.control.focusedProperty().addListener(new WeakInvalidationListener(controlFocusLost));
            
            // The property starts false, so a new skin normally calls hidePopup here, which with
            // no popup yet only sets the property to false.
            if (control.showPopupProperty().get()) showPopup(); else hidePopup();
            
            arrowButton.getStyleClass().addAll("arrow-button");
            arrowButton.setPadding(new Insets(0, Units.ex(0.5), 0, Units.ex(0.5)));
            
            groups.setTagFactory(this::createCell);
            // Binding the list property makes the tags follow the same list the control holds,
            // including a list swapped in by setValue.
            groups.valueProperty().bind(control.valueProperty());

			HBox hbox = new HBox();
            hbox.setMinHeight(Units.ex(1.83333));
            hbox.setPrefWidth(Units.ex(15));
            hbox.getStyleClass().remove("hbox");
			// A click anywhere in the box toggles the popup; the tag close icon consumes its click
			// so removing a tag does not also toggle it.
			hbox.setOnMouseClicked(e -> onArrowClicked());
			hbox.setAlignment(Pos.CENTER_LEFT);
            
            HBox.setHgrow(groups, Priority.ALWAYS);
            HBox.setHgrow(arrowButton, Priority.NEVER);
            HBox.setMargin(arrowButton, new Insets(5));

            hbox.getChildren().addAll(groups, arrowButton);
            getChildren().add(hbox);
        }
    	
		protected PopupWindow createPopup() {
			TreeView<T> treeView = new TreeView<>();
            // The tree is one ex narrower than the control and follows its width.
            treeView.prefWidthProperty().bind(control.widthProperty().subtract(Units.ex(1)));
            // A root whose value is null is hidden, so it can serve as an invisible container for
            // the top-level items.
            treeView.showRootProperty().bind(Bindings.createBooleanBinding(()-> {
            	TreeItem<T> i = treeView.getRoot();
            	return i != null && i.getValue() != null;
            }, treeView.rootProperty()));
            treeView.getStyleClass().addAll("combo-box-popup");
            treeView.rootProperty().bind(control.rootProperty());
            // The cell factory is rebuilt each time the control's converter changes.
            treeView.cellFactoryProperty().bind(Bindings.createObjectBinding(()->TextFieldTreeCell.forTreeView(control.getConverter()), control.converterProperty()));
			// key-typed events carry no key code, so Enter is recognised by its character
			treeView.setOnKeyTyped(e -> { if (e.getCode() == KeyCode.ENTER || "\r".equals(e.getCharacter()) || "\n".equals(e.getCharacter())) select(treeView); e.consume(); });
			// A double click adds once: its second click has count 2, and addToValues skips
			// duplicates anyway.
			treeView.setOnMouseClicked(e -> { if (e.getClickCount()==1) select(treeView); e.consume(); });
			Popup popup = new Popup();
			popup.getContent().add(treeView);
			return popup;
		}

		/**
		 * Uses the tree's current selection rather than the clicked cell, so a click that keeps
		 * the old selection re-adds it, which addToValues ignores. Items with a null value are
		 * skipped, and the popup stays open so several items can be added in one go.
		 */
		public void select(TreeView<T> tView) {
			TreeItem<T> t = tView.getSelectionModel().getSelectedItem();
			if (t != null && t.getValue() != null) {
				T item = t.getValue();
				control.addToValues(item);
			}
			
		}

		
		/**
		 * Builds one tag: the label from the control's tag factory, its "label" style class
		 * swapped for "list-tag", and a close icon as graphic that removes g and consumes the
		 * click.
		 */
		private Node createCell(T g) {
			Node closeButton = new AwesomeIcon('\uf00d', 0);
			closeButton.getStyleClass().add("close-button");
			closeButton.setOnMouseClicked(e->{control.removeFromValues(g);e.consume();});
			Label c = control.getTagFactory().apply(g);
			c.getStyleClass().remove("label");
			c.getStyleClass().add("list-tag");
			c.setGraphic(closeButton);
			return c;
		}

		/**
		 * Goes through the control so the showPopup property is updated along with the popup.
		 */
		private void onArrowClicked() {
			if (isPopupShowing()) {
				control.hidePopup();
			} else {
				control.showPopup();
			}
		}
    	
        /**
         * False before the first show, since the popup is created only then.
         */
        public boolean isPopupShowing()
        {
            return popup != null && popup.isShowing();
        }
         
        /**
         * Requires the control to be in a scene with a window, since both are read here. The
         * screen position adds window, scene and control offsets and places the popup below the
         * control: window at (100, 50), scene at (8, 30), control at (20, 40) and height 25 give x
         * = 128, y = 120 + 25 = 145.
         */
        public void showPopup()
        {
        	if (popup == null) popup = createPopup();
            if (popup.isShowing()) return;
             
            Scene scene = control.getScene();
            scene.getStylesheets().addAll(R.getStyleSheets());
            Point2D windowCoord = new Point2D(scene.getWindow().getX(), scene.getWindow().getY());
            Point2D sceneCoord = new Point2D(scene.getX(), scene.getY());
            Point2D nodeCoord = control.localToScene(0.0, 0.0);
            Bounds p = control.getBoundsInLocal();
            double x = Math.round(windowCoord.getX() + sceneCoord.getX() + nodeCoord.getX());
            double y = Math.round(windowCoord.getY() + sceneCoord.getY() + nodeCoord.getY()) + p.getHeight();
            popup.setWidth(control.getWidth());
            
            popup.setHideOnEscape(true);
            // The popup closes on Escape or on a click outside it.
            popup.setAutoHide(true);
            popup.show(control, x, y);

            control.showPopup.set(true);
        }
 
        public void hidePopup()
        {
            if(popup != null) popup.hide();
            control.showPopup.set(false);
        }  

    }

    /**
     * Adapts a converter of T to tree items, reading the observable inner converter on every call
     * so it follows changes; fromString wraps the converted value in a new TreeItem.
     */
    private static class TreeItemStringConverter<T,S> extends StringConverter<TreeItem<T>> {
		final ObservableValue<StringConverter<T>> innerConverter;

		public TreeItemStringConverter(ObservableValue<StringConverter<T>> innerConverter) {
			this.innerConverter = innerConverter;
		}

		@Override
		public TreeItem<T> fromString(String string) {
			return new TreeItem<T>(innerConverter.getValue().fromString(string));
		}

		@Override
		public String toString(TreeItem<T> object) {
			return object == null ? "" : innerConverter.getValue().toString(object.getValue());
		}
	};
    
    /**
     * An HBox whose children are kept in step with the value list through ListContentBinding, one
     * node per element from the tag factory.
     */
    protected static class TagViewer<T> extends HBox {
		
		private ObjectProperty<Function<T, Node>> tagFactory = new SimpleObjectProperty<>();
		public final ObjectProperty<Function<T, Node>> tagFactoryProperty() { return this.tagFactory; };
		public final Function<T, Node> getTagFactory() { return this.tagFactoryProperty().get(); }
		public final void setTagFactory(Function<T, Node> tagFactory) { this.tagFactoryProperty().set(tagFactory); }
		
		private ListProperty<T> value = new SimpleListProperty<>(FXCollections.observableArrayList());
		public final ListProperty<T> valueProperty() { return value; };
		public final ObservableList<T> getValue() { return valueProperty().get(); };
		public final void setValue(ObservableList<T> value) { valueProperty().set(value); }

		public TagViewer() {
			getStyleClass().add("text-field");
			setAlignment(Pos.CENTER_LEFT);
			setPrefHeight(14);
			// Changing the factory unbinds and binds again, so the nodes are created by the new
			// factory.
			tagFactoryProperty().addListener((InvalidationListener) this::rebindFlowNodes);
			// The value list is still empty here, while the tag factory is still null.
			rebindFlowNodes(null);
		}

		private Node createCell(T g) {
			Node c = getTagFactory().apply(g);
			c.getStyleClass().add("list-tag");
			return c;
		}

		public void rebindFlowNodes(Observable o) {
			ListContentBinding.unbind(getChildren(), valueProperty());
			ListContentBinding.bind(getChildren(), valueProperty(), this::createCell);
		}
	}
    
    /**
     * Shows the cell's list as tags and puts a combo in the viewer's place while editing.
     */
    public static class MultiSelectTreeTableCell<S,T>
	extends TableCell<S, ObservableList<T>> {

		/**
		 * Created on the first startEdit, from editorCreator when given, and reused for later
		 * edits.
		 */
		private MultiSelectTreeCombo<T> editor = null;
		private final Supplier<MultiSelectTreeCombo<T>> editorCreator;
		private final TagViewer<T> viewer = new TagViewer<>();
		private final StringConverter<T> converter;
		
		public MultiSelectTreeTableCell(StringConverter<T> converter) {
			this(null,converter);
		}

		public MultiSelectTreeTableCell(Supplier<MultiSelectTreeCombo<T>> editorCreator, StringConverter<T> converter) {
			// The tags follow the cell's item as the cell is reused for other rows.
			viewer.valueProperty().bind(itemProperty());
			setGraphic(viewer);
			this.converter = converter;
			this.editorCreator = editorCreator;
			// The converter passed to the constructor is needed here, since each tag's text comes
			// from it.
			viewer.setTagFactory(t -> {
				Label l = new Label(this.converter.toString(t));
				l.getStyleClass().remove("label");
				return l;
			});
		}

		@Override
		public void cancelEdit() {
			super.cancelEdit();
			setGraphic(viewer);
		}

		@Override
		public void startEdit() {
			super.startEdit();
			if (editor == null) {
				if (editorCreator != null) {
					editor = editorCreator.get();
				} else {
					editor = new MultiSelectTreeCombo<>();
				}
			}
			setGraphic(editor);
			// The combo gets the cell's own list, so tags added or removed in it change that list.
			editor.setValue(getItem());
		}
	}
}
