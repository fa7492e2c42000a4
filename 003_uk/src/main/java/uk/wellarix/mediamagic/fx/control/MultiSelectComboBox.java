/*
 * A JavaFX control for picking several items from a candidate list. Chosen items live in an
 * observable value list, and the skin shows them as removable tags in a flow pane next to an arrow
 * icon. A popup list offers only the candidates not yet chosen. Clicking or pressing Enter in that
 * list adds the item to the value list, and a tag's close icon removes it. The popup is built on
 * first show and placed just under the control in screen coordinates.
 */
package uk.wellarix.mediamagic.fx.control;

import java.util.function.Function;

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
import javafx.beans.value.ChangeListener;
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
import javafx.scene.control.ListView;
import javafx.scene.control.Skin;
import javafx.scene.control.SkinBase;
import javafx.scene.control.TreeItem;
import javafx.scene.control.cell.TextFieldListCell;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.Popup;
import javafx.stage.PopupWindow;
import javafx.util.StringConverter;

import uk.wellarix.mediamagic.accio.AwesomeIcon;
import uk.wellarix.mediamagic.fx.Units;
import uk.wellarix.mediamagic.fx.binding.ListContentBinding;

public class MultiSelectComboBox<T> extends Control {
    /**
     * Starts out wrapping an empty observable list, so contains and add work before setValue is
     * called; setValue swaps the list the skin's tag viewer is bound to.
     */
    private ListProperty<T> value = new SimpleListProperty<>(FXCollections.observableArrayList());
    public final ListProperty<T> valueProperty(){ return value;}
    public final ObservableList<T> getValue (){ return valueProperty().get();}
    public final void setValue(ObservableList<T> value) {valueProperty().set(value);}

    /**
     * Has no backing list until setItems is called; the popup offers a filtered view of it.
     */
    private ListProperty<T> items = new SimpleListProperty<>();

    public final ListProperty<T> itemsProperty() {
        return this.items;
    }

    public final ObservableList<T> getItems() {
        return itemsProperty().get();
    }

    public final void setItems(ObservableList<T> items) {
        itemsProperty().set(items);
    }

    /**
     * When null, the private toString falls back to the item's own toString, and to "" for a null
     * item.
     */
    private ObjectProperty<StringConverter<T>> converter = new SimpleObjectProperty<>();

    public final ObjectProperty<StringConverter<T>> converterProperty() {
        return converter;
    }

    public final StringConverter<T> getConverter() {
        return converterProperty().get();
    }

    public final void setConverter(StringConverter<T> converter) {
        converterProperty().set(converter);
    }

    /**
     * Maps a chosen item to the Label shown as its tag; the constructor installs a default.
     */
    private ObjectProperty<Function<T, Label>> tagFactory = new SimpleObjectProperty<>();

    public final ObjectProperty<Function<T, Label>> tagFactoryProperty(){ return this.tagFactory;}
    public final Function<T, Label> getTagFactory() {return tagFactoryProperty().get();}
    public final void setTagFactory(Function<T, Label> tagFactory) {tagFactoryProperty().set(tagFactory);}

    /**
     * Exposed only read-only; the skin shows or hides the popup when it changes.
     */
    private ReadOnlyBooleanWrapper showPopup = new ReadOnlyBooleanWrapper(false);
    public MultiSelectComboBox(){
        // The default factory calls toString at tag creation time, so a converter set later still
        // applies to new tags.
        setTagFactory((t)->new Label(toString(t)));
        getStyleClass().addAll("combo-box-base", "combo-box");
    }

    /**
     * Does nothing before a skin exists; the cast assumes the default skin type.
     */
    public void showPopup(){
        if (getSkin()!=null) {
            ((MultiSelectTreeComboSkin)getSkin()).showPopup();
        }
    }

    public void hidePopup(){
        if (getSkin()!=null) {
            ((MultiSelectTreeComboSkin)getSkin()).hidePopup();
        }
    }

    public ReadOnlyBooleanProperty showPopupProperty(){
        return showPopup.getReadOnlyProperty();
    }

    protected boolean isSelected(T t) {
        return valueProperty().contains(t);
    }

    /**
     * Null and duplicates are ignored, so adding "a" twice leaves one "a" and the list acts as a
     * set.
     */
    protected void addToValues(T value){
        if (value!=null && !valueProperty().contains(value)){
            valueProperty().add(value);
        }
    }

    /**
     * Removes the first element equal to the argument; null is ignored.
     */
    protected void removeFromValues(T value){
        if (value!=null){
            valueProperty().remove(value);
        }
    }

    private String toString(T value){
        StringConverter<T> conv = getConverter();
        if (conv == null){
            return value == null ? "" :value.toString();
        } else {
            return conv.toString(value);
        }
    }

    @Override
    protected Skin<?> createDefaultSkin() {
        return new MultiSelectTreeComboSkin<>(this);
    }

    static public class MultiSelectTreeComboSkin<T> extends SkinBase<MultiSelectComboBox<T>> {
        private TagViewer<T> tags=new TagViewer<>();
        private AwesomeIcon arrowButton = new AwesomeIcon('\uf0d7',0);
        private PopupWindow popup;
        private final MultiSelectComboBox<T> control;
        private final InvalidationListener controlFocusLost;

        /**
         * Wires the popup to the control's flag and focus, then builds a row of tags plus arrow.
         */
        public MultiSelectTreeComboSkin(MultiSelectComboBox<T> control) {
            super(control);
            this.control=control;
            this.control.showPopupProperty().addListener((ChangeListener<Boolean>)(observable, oldValue, newValue) -> {
                if (newValue) {
                    showPopup();
                } else {
                    hidePopup();
                }
            });
            // Hides the popup whenever the control is not focused after a focus change.
            controlFocusLost = o -> {
                if (!control.isFocused()) {
                    hidePopup();
                };
            };

            // The weak wrapper keeps the control from holding the skin alive; the controlFocusLost
            // field keeps the listener itself from being collected while the skin lives.
            this.control.focusedProperty().addListener(new WeakInvalidationListener(controlFocusLost));
            // Brings the popup in line with the flag's current value at construction.
            if (control.showPopupProperty().get()) {
                showPopup();
            } else {
                hidePopup();
            }

            arrowButton.getStyleClass().addAll("arrow-button");
            arrowButton.setPrefHeight(Units.ex(1));
            arrowButton.setPrefWidth(Units.ex(1));
            arrowButton.setAlignment(Pos.CENTER);

            // The skin's createCell is used, so every tag gets a close icon.
            tags.setTagFactory(this::createCell);
            // Bound, so the tags follow whichever list the control's value property holds.
            tags.valueProperty().bind(control.valueProperty());

            HBox hbox = new HBox();
            // The whole row reacts to clicks, not only the arrow icon.
            hbox.setOnMouseClicked(e -> onArrowClicked());
            hbox.setAlignment(Pos.CENTER_LEFT);
            HBox.setHgrow(tags, Priority.ALWAYS);
            HBox.setHgrow(arrowButton, Priority.NEVER);
            HBox.setMargin(arrowButton, new Insets(5));

            hbox.getChildren().addAll(tags, arrowButton);

            getChildren().add(hbox);
        }

        protected PopupWindow createPopup(){
            ListView<T> listView = new ListView<>();
            // only offer items that are not already selected
            listView.itemsProperty().bind(Bindings.createObjectBinding(() -> control.itemsProperty().filtered(s->control.getValue()==null?true:!control.getValue().contains(s)), control.valueProperty()));
            listView.getStyleClass().addAll("combo-box-popup");
            // A new cell factory is made whenever the converter changes, so displayed text always
            // uses the current converter.
            listView.cellFactoryProperty().bind(Bindings.createObjectBinding(()->TextFieldListCell.forListView(control.getConverter()), control.converterProperty()));
            listView.setOnKeyPressed(e ->{
                if (e.getCode()==KeyCode.ENTER){
                    select(listView);
                    e.consume();
                }
            });

            // A single click adds the clicked item; every click is consumed so it goes no further.
            listView.setOnMouseClicked(e -> {
                if (e.getClickCount()==1){
                    select(listView);
                }
                e.consume();
            });


            Popup popup = new Popup();
            popup.getContent().add(listView);
            return popup;
        }

        /**
         * An empty selection adds nothing, and addToValues drops an item already chosen.
         */
        public void select(ListView<T> tView){
            T t = tView.getSelectionModel().getSelectedItem();
            if (t!=null){
                this.control.addToValues(t);
            }
        }

        /**
         * Consuming the close click keeps it from reaching the row's handler, which would
         * otherwise open the popup as the tag is removed.
         */
        private Node createCell(T g){
            Node closeButton = new AwesomeIcon('\uf00d',0);
            closeButton.getStyleClass().add("close-button");
            closeButton.setOnMouseClicked(e -> {
                this.control.removeFromValues(g);
                e.consume();
            });

            Label c = this.control.getTagFactory().apply(g);
            // Swapping "label" for "list-tag" lets tag styling replace the default label look.
            c.getStyleClass().remove("label");
            c.getStyleClass().add("list-tag");
            c.setGraphic(closeButton);

            return c;
        }

        private void onArrowClicked(){
            // Which action runs depends only on the control's showPopup flag, not on whether the
            // popup window is showing.
            if (this.control.showPopup.get()){
                this.control.hidePopup();
            } else {
                this.control.showPopup();
            }
        }

        /**
         * False until the popup has been created.
         */
        public boolean isPopupShowing() {
            return popup!=null && popup.isShowing();
        }

        public void showPopup() {
            // Built lazily, so the ListView and its bindings exist only after the first show.
            if (popup==null) {
                popup = createPopup();
            }

            // An already showing popup is neither moved nor shown again.
            if (popup.isShowing()) {
                return;
            }

            // place the popup directly below the control, in screen coordinates
            Scene scene = control.getScene();
            // Needs the control to sit in a scene attached to a window.
            Point2D windowCoord = new Point2D(scene.getWindow().getX(), scene.getWindow().getY());
            Point2D sceneCoord = new Point2D(scene.getX(), scene.getY());
            Point2D nodeCoord = control.localToScene(0, 0);
            Bounds p = control.getBoundsInLocal();

            // Window position plus scene offset plus control position gives the control's top left
            // on screen. With the window at (100, 50), the scene at (8, 30), the control at (20,
            // 40) and height 25, the popup goes to x = 128, y = 120 + 25 = 145.
            double x = Math.round(windowCoord.getX() + sceneCoord.getX() + nodeCoord.getX());
            double y = Math.round(windowCoord.getY() + sceneCoord.getY() + nodeCoord.getY()) + p.getHeight();

            // The popup is as wide as the control.
            popup.setWidth(p.getWidth());
            popup.setHideOnEscape(true);
            // Escape or a click outside closes it without touching the chosen list.
            popup.setAutoHide(true);
            popup.show(control,x,y);
        }

        public void hidePopup() {
            // Does nothing if the popup has never been created.
            if (popup!=null) {
                popup.hide();
            }
        }
    }

    private static class TreeItemStringConverter<T, S> extends StringConverter<TreeItem<T>> {
        final ObservableValue<StringConverter<T>> innerConverter;
        public TreeItemStringConverter(ObservableValue<StringConverter<T>> innerConverter) {
            this.innerConverter = innerConverter;
        }
        @Override
        public TreeItem<T> fromString(String string) {
            return new TreeItem<>(innerConverter.getValue().fromString(string));
        }
        @Override
        public String toString(TreeItem<T> object) {
            return (object == null) ? "" : innerConverter.getValue().toString(object.getValue());
        }
    };

    /**
     * A flow pane whose children mirror its value list, one node per item made by the tag factory.
     */
    static protected class TagViewer<T> extends FlowPane{
        private ObjectProperty<Function<T, Node>> tagFactory = new SimpleObjectProperty<>();

        public final ObjectProperty<Function<T, Node>> tagFactoryProperty(){ return this.tagFactory;}
        public final Function<T, Node> getTagFactory() {return tagFactoryProperty().get();}
        public final void setTagFactory(Function<T, Node> tagFactory) {tagFactoryProperty().set(tagFactory);}

        private ListProperty<T> value = new SimpleListProperty<>(FXCollections.observableArrayList());
        public final ListProperty<T> valueProperty(){ return value;}
        public final ObservableList<T> getValue (){ return valueProperty().get();}
        public final void setValue(ObservableList<T> value) {valueProperty().set(value);}

        public TagViewer() {
            // The "text-field" style class makes the tag area look like an input box.
            getStyleClass().addAll("text-field");
            setAlignment(Pos.CENTER_LEFT);
            setPrefHeight(Units.ex(1));

            // Changing the factory rebuilds every tag. The first call runs while the value list is
            // still empty, so no tag is made before a factory is set.
            tagFactoryProperty().addListener(this::rebindFlowNodes);
            rebindFlowNodes(null);
        }
        private Node createCell(T g){
            Node c = this.getTagFactory().apply(g);
            c.getStyleClass().add("list-tag");
            return c;
        }

        public void rebindFlowNodes(Observable o){
            // Children are unbound from the value list and then bound again with createCell as the
            // mapper, so the current factory produces all nodes.
            ListContentBinding.unbind(getChildren(), valueProperty());
            ListContentBinding.bind(getChildren(), valueProperty(), this::createCell);
        }
    }
}
