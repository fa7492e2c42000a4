/*
 * Drives the controller layer on the FX thread. It covers a filterable table controller whose
 * search settings are saved and restored under a key, a tree table's selection, a map-backed form
 * bound to nodes by name, width-driven responsive views, a composite selection across lists, an
 * editor bound through an EditorHelper, and list cells built by the material cell factories. Most
 * checks run inside FxToolkit.call. Form validation is the exception: it is started with
 * Platform.runLater, because its error dialog keeps validate from returning, and the test thread
 * finds and dismisses that dialog through awaitDialog. Item and Helper are in-memory doubles
 * feeding these controllers.
 */
package uk.wellarix.mediamagic.fx.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.TreeItem;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.StringConverter;
import javafx.util.converter.DefaultStringConverter;

import org.junit.jupiter.api.Test;

import uk.wellarix.mediamagic.common.util.DateUtils;
import uk.wellarix.mediamagic.fx.FxToolkit;
import uk.wellarix.mediamagic.fx.Units;
import uk.wellarix.mediamagic.fx.binding.AutoFill;
import uk.wellarix.mediamagic.fx.controller.editor.EditorBase;
import uk.wellarix.mediamagic.fx.controller.editor.EditorHelper;
import uk.wellarix.mediamagic.fx.controller.list.CellWrappers;
import uk.wellarix.mediamagic.fx.controller.list.MaterialCells;
import uk.wellarix.mediamagic.fx.controller.list.MaterialListItems;
import uk.wellarix.mediamagic.fx.converters.IntegerConverter;
import uk.wellarix.mediamagic.fx.data.TableKey;
import uk.wellarix.mediamagic.fx.table.ProjectPanelBase;

class ControllersTest {

    /**
     * Row type for the tables and lists; toString returns only the name, so a list of items prints
     * as names, for example [apple, apricot].
     */
    public static class Item {
        final SimpleStringProperty name;
        final SimpleObjectProperty<Integer> qty;

        public Item(String name, Integer qty) {
            this.name = new SimpleStringProperty(name);
            this.qty = new SimpleObjectProperty<>(qty);
        }

        public String getName() {
            return name.get();
        }

        @Override
        public String toString() {
            return name.get();
        }
    }

    private static Stage show(Parent p) {
        Stage s = new Stage();
        s.setScene(new Scene(p, 600, 400));
        s.show();
        return s;
    }

    /**
     * Builds and shows the four-row fruit table under settings key f2b.fruit, the key that
     * saveSettings writes and restoreSettings reads back in the search test.
     */
    private static FxTableController<Item> fruitTable() {
        FxTableController<Item> t = new FxTableController<>("f2b.fruit");
        t.setColumns(t.column().name("name").calcValueFactory(i -> i.name).build(),
                t.column(new IntegerConverter()).name("qty").calcValueFactory(i -> i.qty).build());
        t.setItems(FXCollections.observableArrayList(new Item("apple", 3), new Item("apricot", 5),
                new Item("pear", -2), new Item("Banana", 10)));
        show((Parent) t.getView());
        return t;
    }

    /**
     * Runs one search the way a user would: types the text, picks the operator in the panel's
     * second choice box, and releases Enter. compound is passed as the Shift flag of the key
     * event.
     */
    private static void search(ProjectPanelBase pp, ProjectPanelBase.SearchOp op, String text, boolean compound) {
        pp.getSearchBox().setText(text);
        ((ChoiceBox<ProjectPanelBase.SearchOp>) pp.getChildren().get(1)).setValue(op);
        Event.fireEvent(pp.getSearchBox(), new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.ENTER, false, compound, false, false));
    }

    @Test
    void tableControllerSearchBarFiltersRowsAndTheTreeTableReportsItsSelection() throws Exception {
        FxTableController<Item> c = FxToolkit.call(ControllersTest::fruitTable);
        FxToolkit.flush();
        List<String> shown = FxToolkit.call(() -> {
            ProjectPanelBase pp = c.getProjectPanel();
            // The first column, name, is the default search column.
            assertEquals("name", pp.getSelectedColumn());
            List<String> r = new ArrayList<>();
            // StartsWith AP matches apple and apricot, so matching ignores case.
            search(pp, ProjectPanelBase.SearchOp.StartsWith, "AP", false);
            r.add(c.getTable().getItems().toString());
            // Contains cot with Shift held leaves only apricot.
            search(pp, ProjectPanelBase.SearchOp.Contains, "cot", true);
            r.add(c.getTable().getItems().toString());
            // EndsWith a matches Banana but not pear.
            search(pp, ProjectPanelBase.SearchOp.EndsWith, "a", false);
            r.add(c.getTable().getItems().toString());
            // An empty search text brings back all four rows in their original order.
            search(pp, ProjectPanelBase.SearchOp.StartsWith, "", false);
            r.add(c.getTable().getItems().toString());
            c.getTable().getSelectionModel().select(1);
            r.add(String.valueOf(c.getSelectedItem()));
            ((ChoiceBox<?>) pp.getChildren().get(0)).getSelectionModel().select(1);
            search(pp, ProjectPanelBase.SearchOp.EndsWith, "", false);
            c.saveSettings();
            return r;
        });
        assertEquals(List.of("[apple, apricot]", "[apricot]", "[Banana]", "[apple, apricot, pear, Banana]", "apricot"), shown);
        // A second table under the same key starts from defaults until its chooser restores the
        // saved column and operator.
        FxTableController<Item> again = FxToolkit.call(ControllersTest::fruitTable);
        FxToolkit.flush();
        String restored = FxToolkit.call(() -> {
            ((ChooserBase.Chooser<?>) again.getChooserNode()).restoreSettings("f2b.fruit");
            return again.getProjectPanel().getSelectedColumn() + " " + again.getProjectPanel().getSelectedOperator();
        });
        assertEquals("qty EndsWith", restored, "saved search settings come back");

        String selected = FxToolkit.call(() -> {
            FxTreeTableController<Item> t = new FxTreeTableController<>();
            t.setColumns(t.column().name("name").build());
            // With the root shown, row 0 is fruit, row 1 fig and row 2 lime, so selecting index 2
            // picks lime with focused row 2.
            TreeItem<Item> root = new TreeItem<>(new Item("fruit", 0));
            root.getChildren().addAll(List.of(new TreeItem<>(new Item("fig", 1)), new TreeItem<>(new Item("lime", 2))));
            root.setExpanded(true);
            t.getTable().setRoot(root);
            show((Parent) t.getView());
            // The project panel lists one entry per column, keyed by column name.
            assertEquals(List.of("name"), t.getProjectPanel().getColumns().stream().map(p -> p.getKey()).toList());
            t.getTable().getSelectionModel().select(2);
            return t.getSelectedItem() + "@" + t.getFocusedRow() + " " + t.getSelectedItems();
        });
        assertEquals("lime@2 [lime]", selected);
    }

    @Test
    void mapFormBindsFieldsByFxIdAndValidates() throws Exception {
        TextField price = FxToolkit.call(TextField::new);
        MapFormController c = FxToolkit.call(() -> {
            // Values set or bound before register are pushed into the matching fields once those
            // fields are registered.
            MapFormController f = new MapFormController();
            f.setValue("name", "Widget");
            // code follows name through a binding, which makes its field read-only.
            f.bindValue("code", Bindings.concat("W-", f.getDataProperty("name")));
            TextField name = new TextField(), code = new TextField();
            CheckBox active = new CheckBox();
            Label shown = new Label();
            VBox root = new VBox(name, price, code, active, shown);
            // A namespace as a loader would build it: root becomes the view, and each field_<key>
            // entry binds that node to data key <key>.
            Map<String, Object> ns = new HashMap<>();
            ns.put("root", root);
            ns.put("field_name", name);
            // The price_c field carries a BigDecimal through its text formatter, so typing 150 and
            // committing stores a BigDecimal.
            ns.put("field_price_c", price);
            ns.put("field_code", code);
            ns.put("field_active", active);
            ns.put("field_name_label", shown);
            // The label is tied to the name data with #name and shows the current name.
            MapFormController.setField(shown, "#name");
            f.register(ns);

            assertSame(root, f.getView());
            assertEquals("Widget", name.getText());
            assertEquals("W-Widget", code.getText());
            assertFalse(code.isEditable(), "a bound value is read only");
            name.setText("Gadget");
            price.setText("150");
            price.commitValue();
            active.setSelected(true);
            assertEquals("Gadget", shown.getText());
            Map<String, Object> data = f.getDataMap();
            assertEquals("W-Gadget", data.get("code"));
            // compareTo is used instead of equals so the scale of the parsed number does not
            // matter.
            assertEquals(0, new BigDecimal("150").compareTo((BigDecimal) data.get("price_c")));
            assertEquals(true, data.get("active"));
            // The chain requires a non-empty name and a price_c below 100; with 150 it fails.
            f.setValidator(dc -> dc.notEmpty("name").lessThan("price_c", new BigDecimal("100")));
            return f;
        });
        CompletableFuture<Boolean> invalid = new CompletableFuture<>();
        // validate shows an error alert and returns only after it is dismissed, so it runs later
        // on the FX thread and the test thread stays free to find the dialog.
        Platform.runLater(() -> invalid.complete(c.validate()));
        DialogPane alert = awaitDialog("Price must be less than 100");
        FxToolkit.call(() -> {
            ((Button) alert.lookupButton(ButtonType.OK)).fire();
            return null;
        });
        // After OK, the failed validation completes with false; the test waits up to 10 s for it.
        assertFalse(invalid.get(10, TimeUnit.SECONDS));
        FxToolkit.call(() -> {
            // A value set from code reaches the price field's formatter, and 99.5 then passes
            // validation.
            c.setValue("price_c", new BigDecimal("99.5"));
            assertEquals(0, new BigDecimal("99.5").compareTo(((TextFormatter<BigDecimal>) price.getTextFormatter()).getValue()));
            assertTrue(c.validate());
            c.clearData();
            assertNull(c.getValue("name"));
            // clearData nulls name, but code keeps its binding, so the concat now gives W-null.
            assertEquals("W-null", c.getValue("code"), "bound values are left to their binding");
            return null;
        });
    }

    /**
     * Responsive controller that makes one node per break point: createOrUpdateNode returns an
     * existing node unchanged, and otherwise records the break point name in made and returns a
     * Label showing it.
     */
    static class Sized extends ResponsiveControllerBase {
        final List<String> made = new ArrayList<>();

        Sized() {
            init();
        }

        @Override
        public Node createOrUpdateNode(Node node, BreakPoint breakPoint) {
            if (node != null) {
                return node;
            }
            made.add(breakPoint.name());
            return new Label(breakPoint.name());
        }
    }

    @Test
    void responsiveViewsSwitchOnWidthAndSelectionCompositeKeepsOneSelection() throws Exception {
        FxToolkit.call(() -> {
            Sized c = new Sized();
            List<String> centres = new ArrayList<>();
            // Widths of 20 ex, 100 ex and 20 ex go narrow, extra wide and back. The third width
            // reuses the cached Narrow node, so made holds three names, None first, made before
            // any resize.
            for (double w : new double[] { Units.ex(20), Units.ex(100), Units.ex(20) }) {
                ((Region) c.getView()).resize(w, 100);
                centres.add(((Label) c.centerNodeProperty().get()).getText());
            }
            assertEquals(List.of("Narrow", "XWide", "Narrow"), centres);
            assertEquals(List.of("None", "Narrow", "XWide"), c.made, "nodes are cached per break point");

            ListView<String> a = new ListView<>(FXCollections.observableArrayList("a1", "a2"));
            ListView<String> b = new ListView<>(FXCollections.observableArrayList("b1"));
            // The composite starts from a's selection model and adds b. Selecting in one list
            // clears the other, so getSelectedItem reports the latest pick.
            SelectionComposite<String> sc = new SelectionComposite<>(a.getSelectionModel());
            sc.add(b);
            a.getSelectionModel().select("a2");
            b.getSelectionModel().select("b1");
            assertEquals("b1", sc.getSelectedItem());
            assertTrue(a.getSelectionModel().isEmpty());
            a.getSelectionModel().select("a1");
            assertEquals("a1", sc.getSelectedItem());
            assertTrue(b.getSelectionModel().isEmpty());
            return null;
        });
    }

    /**
     * Editor whose selected key is read from the text of the node registered as field_code.
     */
    static class Editor extends EditorBase {
        @Override
        public TableKey getSelectedKey() {
            return new TableKey("code", ((TextField) findNodeById("field_code")).getText());
        }

        @Override
        public Collection<TableKey> getSelectedKeys() {
            return List.of(getSelectedKey());
        }
    }

    /**
     * In-memory EditorHelper: each value name gets its own property on first request, locked
     * drives editability, every list offers new and done, the filter upper-cases typed text, and
     * bind and unbind calls are logged.
     */
    static class Helper implements EditorHelper {
        final Map<String, SimpleObjectProperty<Object>> values = new HashMap<>();
        final SimpleBooleanProperty locked = new SimpleBooleanProperty();
        final List<String> log = new ArrayList<>();

        @Override
        public Class<?> getValueClass(String name) {
            return Object.class;
        }

        @Override
        public ObservableValue<?> getValueProperty(String name) {
            return values.computeIfAbsent(name, n -> new SimpleObjectProperty<>());
        }

        @Override
        public Collection<?> getValuesList(String name, ObservableValue<?> property) {
            return List.of("new", "done");
        }

        @Override
        public ObservableBooleanValue getEditableProperty(String name, ObservableValue<?> property) {
            // Editable exactly while locked is false; locking makes the text field read-only and
            // disables the choice box.
            return locked.not();
        }

        @Override
        public ObservableBooleanValue getVisibleProperty(String name, ObservableValue<?> property) {
            return null;
        }

        @Override
        public StringConverter<?> getConverter(String name, ObservableValue<?> property) {
            return new DefaultStringConverter();
        }

        @Override
        public UnaryOperator<TextFormatter.Change> getFilter(String name, ObservableValue<?> property) {
            // Rewrites the inserted text of each edit to upper case, so typing xy9 reaches the
            // value as XY9.
            return ch -> {
                ch.setText(ch.getText().toUpperCase());
                return ch;
            };
        }

        @Override
        public AutoFill<?> getAutoFill(String id, ObservableValue<?> property) {
            return null;
        }

        @Override
        public void onBind(String id, ObservableValue<?> property, Node n) {
            log.add("bind " + id);
        }

        @Override
        public void onUnbind(String id, Node n) {
            log.add("unbind " + id);
        }
    }

    @Test
    void editorBindsNodesThroughItsHelperAndMaterialCellsFillTheirLabels() throws Exception {
        FxToolkit.call(() -> {
            Editor e = new Editor();
            Helper h = new Helper();
            h.values.put("code", new SimpleObjectProperty<>("ab1"));
            e.setEditorHelper(h);
            TextField code = new TextField();
            ChoiceBox<String> state = new ChoiceBox<>();
            VBox root = new VBox(code, state);
            // Registering binds field_code to the code property, which already holds ab1, and
            // binds field_state to state, filling its items from getValuesList.
            e.register(Map.of("root", root, "field_code", code, "field_state", state));
            assertSame(root, e.getView());
            assertEquals("ab1", code.getText());
            assertEquals(List.of("new", "done"), state.getItems());
            code.setText("xy9");
            code.commitValue();
            assertEquals("XY9", h.values.get("code").get(), "the helper's filter and value binding apply");
            assertEquals("XY9", e.getSelectedKey().get("code"));
            state.setValue("done");
            assertEquals("done", h.values.get("state").get());
            h.locked.set(true);
            assertFalse(code.isEditable());
            assertTrue(state.isDisabled());
            // Putting a new node under field_state unbinds the old one first, which the helper
            // logs.
            e.addNode("field_state", new ChoiceBox<>());
            assertTrue(h.log.contains("unbind state"), h.log.toString());
            return null;
        });

        LocalDate when = LocalDate.of(2001, 2, 3);
        List<String> texts = FxToolkit.call(() -> {
            List<String> r = new ArrayList<>();
            ListView<Item> items = new ListView<>(FXCollections.observableArrayList(new Item("order 7", 2)));
            // The list-item factory and the wrapped cell factory get the same providers; the nulls
            // leave the icon and description labels empty.
            items.setCellFactory(MaterialListItems.withDate(null, i -> when, Item::getName, i -> "qty " + i.qty.get(), null));
            ListView<Item> cells = new ListView<>(items.getItems());
            cells.setCellFactory(CellWrappers.forList(MaterialCells.withDate(null, i -> when, Item::getName, i -> "qty " + i.qty.get(), null)));
            for (ListView<Item> list : List.of(items, cells)) {
                show(list);
                list.layout();
                // The first cell holds the single item, and its graphic carries one label per
                // style class looked up below.
                ListCell<?> cell = (ListCell<?>) list.lookup(".list-cell");
                for (String id : new String[] { ".icon", ".title", ".subtitle", ".date", ".description" }) {
                    r.add(((Label) cell.getGraphic().lookup(id)).getText());
                }
            }
            return r;
        });
        // The date label shows the date in DateUtils' short format.
        String date = DateUtils.formatShort(when);
        assertEquals(List.of("", "order 7", "qty 2", date, "", "", "order 7", "qty 2", date, ""), texts);
    }

    /**
     * Polls every showing window for a dialog pane with this header text, up to 100 tries 100 ms
     * apart (about 10 s), and fails the test if none appears.
     */
    private static DialogPane awaitDialog(String header) throws Exception {
        for (int i = 0; i < 100; i++) {
            DialogPane d = FxToolkit.call(() -> Window.getWindows().stream().filter(Window::isShowing)
                    .map(w -> w.getScene().getRoot().lookup(".dialog-pane")).filter(n -> n instanceof DialogPane).map(n -> (DialogPane) n)
                    .filter(p -> header.equals(p.getHeaderText())).findFirst().orElse(null));
            if (d != null) {
                return d;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog " + header);
    }
}
