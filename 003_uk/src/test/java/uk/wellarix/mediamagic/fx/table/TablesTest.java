/*
 * Exercises the table views built on MTableViewBase and MTreeTableViewBase inside a live JavaFX
 * scene. The table helper builds a shown, editable three-row, three-column table whose commit
 * handlers append each new value to a caller's list. The editor helper opens a cell's TextField so
 * a test can type into it and fire key releases through release. The tests check several
 * behaviours: commits pass through each column's converter, ENTER and TAB move the focus,
 * committed values reach the row item, row decorators style rows, currency cells track their row
 * after reordering, and a selectable view feeds its key to a flow command.
 */
package uk.wellarix.mediamagic.fx.table;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Currency;
import java.util.List;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableRow;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTablePosition;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import uk.wellarix.mediamagic.fx.FxToolkit;
import uk.wellarix.mediamagic.fx.control.TableKeySelectable;
import uk.wellarix.mediamagic.fx.converters.CurrencyConverter;
import uk.wellarix.mediamagic.fx.converters.IntegerConverter;
import uk.wellarix.mediamagic.fx.data.TableKey;
import uk.wellarix.mediamagic.fx.flow.ApplicationContext;
import uk.wellarix.mediamagic.fx.flow.Bean;
import uk.wellarix.mediamagic.fx.flow.Flow;
import uk.wellarix.mediamagic.fx.flow.FlowContext;

class TablesTest {

    /**
     * Row type whose two properties are returned as-is by the columns' value factories, which is
     * how a committed edit can land directly in the item, as
     * editsReachTheRowAndTheKeyThatStartsAnEditIsKept checks.
     */
    public static class Item {
        final SimpleStringProperty name;
        final SimpleObjectProperty<Integer> qty;

        Item(String name, Integer qty) {
            this.name = new SimpleStringProperty(name);
            this.qty = new SimpleObjectProperty<>(qty);
        }
    }

    /**
     * A view that flow.start can create from its class; it starts with two items and row 1
     * selected, which is why the flow test expects pear.
     */
    @Bean
    public static class KeyTable extends MTableViewBase<Item> implements TableKeySelectable {
        public KeyTable() {
            setItems(FXCollections.observableArrayList(new Item("apple", 3), new Item("pear", -2)));
            getSelectionModel().select(1);
        }

        /**
         * Builds a key on the name column from the selected item, or returns null when nothing is
         * selected.
         */
        @Override
        public TableKey getSelectedKey() {
            Item i = getSelectionModel().getSelectedItem();
            return i == null ? null : new TableKey("name", i.name.get());
        }

        /**
         * Reports the single selected key as a one-element list.
         */
        @Override
        public Collection<TableKey> getSelectedKeys() {
            return List.of(getSelectedKey());
        }
    }

    /**
     * Builds the shared fixture with cell selection switched on, so focus and selection can be
     * checked per cell rather than per row. The columns are made two ways: through column(...) and
     * through createColumnBuilder. qty and stock both read the same qty property. Each commit
     * handler appends to commits, with stock values prefixed by "stock ", so the list records the
     * order of commits. The stage is shown and laid out so the cells exist before any edit starts.
     */
    private static MTableViewBase<Item> table(List<Object> commits) {
        MTableViewBase<Item> t = new MTableViewBase<>();
        t.setEditable(true);
        t.getSelectionModel().setCellSelectionEnabled(true);
        // The id item_name is turned into the title Item Name, as the first test asserts.
        TableColumn<Item, String> name = t.column().name("item_name").calcValueFactory(i -> i.name).build();
        TableColumn<Item, Integer> qty = t.column(new IntegerConverter()).name("qty_c").calcValueFactory(i -> i.qty).build();
        TableColumn<Item, Integer> stock = t.<Integer>createColumnBuilder().conv(new IntegerConverter()).name("stock")
                .calcValueFactory(i -> i.qty).build();
        t.setColumns(name, qty, stock);
        // addEventHandler does not replace an onEditCommit handler, so these recorders run
        // alongside whatever commit handling the column already has; the second test relies on
        // values still reaching the row.
        stock.addEventHandler(TableColumn.editCommitEvent(), e -> commits.add("stock " + e.getNewValue()));
        name.addEventHandler(TableColumn.editCommitEvent(), e -> commits.add(e.getNewValue()));
        qty.addEventHandler(TableColumn.editCommitEvent(), e -> commits.add(e.getNewValue()));
        // Items are set after the columns; pear's negative quantity is what the decorator test
        // matches on.
        t.setItems(FXCollections.observableArrayList(new Item("apple", 3), new Item("pear", -2), new Item("plum", 7)));
        Stage stage = new Stage();
        stage.setScene(new Scene(t, 500, 300));
        stage.show();
        // Layout creates the visible cells that editor and the lookupAll searches need.
        t.layout();
        return t;
    }

    /**
     * Selects the cell and starts editing it, then lays out so the editing cell builds its field,
     * and reads that field from the table's editingCell. The cast assumes it holds a TextField.
     */
    private static TextField editor(MTableViewBase<Item> t, int row, int col) {
        t.getSelectionModel().clearAndSelect(row, t.getVisibleLeafColumn(col));
        t.edit(row, t.getVisibleLeafColumn(col));
        t.layout();
        return (TextField) t.editingCell.get();
    }

    /**
     * Fires only a KEY_RELEASED at the field, with no pressed or typed event; the commit-and-move
     * behaviour under test is driven by the release.
     */
    private static void release(TextField tf, KeyCode code) {
        Event.fireEvent(tf, new KeyEvent(KeyEvent.KEY_RELEASED, "", "", code, false, false, false, false));
    }

    @Test
    void builtColumnsEditThroughTheirConverterAndTheCommitKeyMovesTheFocus() throws Exception {
        List<Object> commits = new ArrayList<>();
        FxToolkit.call(() -> {
            MTableViewBase<Item> t = table(commits);
            assertEquals("Item Name", t.getColumn("item_name").getText());
            assertEquals("Qty", t.getColumn("qty_c").getText(), "the currency suffix is stripped from the title");

            // Column 1 is qty, so the editor shows 3 through the IntegerConverter; committing 12
            // records the Integer 12, not the string, in commits.
            TextField tf = editor(t, 0, 1);
            assertEquals("3", tf.getText());
            tf.setText("12");
            release(tf, KeyCode.ENTER);
            TablePosition<Item, ?> focus = t.getFocusModel().getFocusedCell();
            assertEquals(1, focus.getRow(), "ENTER moves down");
            assertEquals(1, focus.getColumn());
            assertNull(t.getEditingCell(), "the edit is committed");
            assertEquals(List.of(focus), t.getSelectionModel().getSelectedCells(), "the selection follows the focus");

            // Row 2, column 0 is plum's name; TAB commits greengage and moves the focus from
            // column 0 to column 1 on the same row.
            tf = editor(t, 2, 0);
            tf.setText("greengage");
            release(tf, KeyCode.TAB);
            focus = t.getFocusModel().getFocusedCell();
            assertEquals(2, focus.getRow());
            assertEquals(1, focus.getColumn(), "TAB moves right");

            // The text lots fails the IntegerConverter, so ENTER leaves the cell editing and
            // nothing is added to commits. A KEY_PRESSED ESCAPE then cancels, and both the table's
            // editing cell and editingCell end up null.
            tf = editor(t, 1, 1);
            tf.setText("lots");
            release(tf, KeyCode.ENTER);
            assertTrue(t.getEditingCell() != null, "text the converter rejects keeps the cell editing");
            Event.fireEvent(tf, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ESCAPE, false, false, false, false));
            assertNull(t.getEditingCell());
            assertNull(t.editingCell.get());

            // The stock editor is found by a CSS lookup of .text-field-table-cell rather than
            // through editingCell. An ActionEvent on the field commits 9 and moves the focus from
            // row 0 to row 1.
            TableColumn<Item, ?> stock = t.getColumn("stock");
            t.getSelectionModel().clearAndSelect(0, stock);
            t.edit(0, stock);
            t.layout();
            TextField field = (TextField) t.lookupAll(".text-field-table-cell").stream().map(n -> ((TableCell<?, ?>) n).getGraphic())
                    .filter(g -> g instanceof TextField).findFirst().get();
            field.setText("9");
            field.fireEvent(new javafx.event.ActionEvent());
            assertNull(t.getEditingCell());
            assertEquals(1, t.getFocusModel().getFocusedCell().getRow(), "ENTER in the focusing cell moves down");
            return null;
        });
        // Commits in order: 12 from qty, greengage from name, then stock 9; the rejected lots adds
        // nothing.
        assertEquals(List.of(12, "greengage", "stock 9"), commits);
    }

    @Test
    void editsReachTheRowAndTheKeyThatStartsAnEditIsKept() throws Exception {
        FxToolkit.call(() -> {
            MTableViewBase<Item> t = table(new ArrayList<>());
            TextField tf = editor(t, 0, 1);
            tf.setText("12");
            release(tf, KeyCode.ENTER);
            // The qty factory returns apple's own property, so the committed 12 is read back from
            // the first item.
            assertEquals(12, t.getItems().get(0).qty.get(), "the committed value is written to the row");

            // Selects and focuses plum's name cell without editing it. Each character is then sent
            // as KEY_PRESSED followed by KEY_TYPED to whatever holds focus, which becomes the
            // editor once the first key starts an edit.
            t.getSelectionModel().clearAndSelect(2, t.getVisibleLeafColumn(0));
            t.requestFocus();
            // applyCss runs after every character so an editor started by one key is set up before
            // the next key reaches the focus owner.
            for (String ch : "greengage".split("")) {
                Event.fireEvent(t.getScene().getFocusOwner(), new KeyEvent(KeyEvent.KEY_PRESSED, ch, ch, KeyCode.getKeyCode(ch.toUpperCase()), false, false, false, false));
                Event.fireEvent(t.getScene().getFocusOwner(), new KeyEvent(KeyEvent.KEY_TYPED, ch, "", KeyCode.UNDEFINED, false, false, false, false));
                t.applyCss(); // as the next pulse does
            }
            assertEquals("greengage", ((TextField) t.editingCell.get()).getText(), "the first key is typed too");

            // A tree table holding only a root item. A commit event fired on the column at row 0
            // must write pear into the root item's name property.
            MTreeTableViewBase<Item> tree = new MTreeTableViewBase<>(new TreeItem<>(new Item("apple", 3)));
            TreeTableColumn<Item, String> name = tree.<String>column(f -> f.getValue().getValue().name).build();
            tree.setColumns(name);
            Event.fireEvent(name, new TreeTableColumn.CellEditEvent<>(tree, new TreeTablePosition<>(tree, 0, name), TreeTableColumn.editCommitEvent(), "pear"));
            assertEquals("pear", tree.getRoot().getValue().name.get(), "the tree table writes the committed value too");
            return null;
        });
    }

    @Test
    void theRowDecoratorStylesTheRowsItMatches() throws Exception {
        FxToolkit.call(() -> {
            MTableViewBase<Item> t = table(new ArrayList<>());
            // setRowDecorator installs the first decorator and addRowDecorator adds a second.
            // Every filled row gets BOLD, and only pear, whose quantity is -2, also gets grey text
            // and the tooltip.
            t.setRowDecorator((item, row) -> {
                if (item.qty.get() < 0) {
                    row.fontColorProperty().set(Color.GREY);
                    row.tooltipTextProperty().set("out of stock");
                }
            });
            t.addRowDecorator((item, row) -> row.fontWeightProperty().set(javafx.scene.text.FontWeight.BOLD));
            // refresh and layout make the decorators apply to rows that already exist.
            t.refresh();
            t.layout();
            List<String> styles = new ArrayList<>();
            for (Node n : t.lookupAll(".table-row-cell")) {
                TableRow<?> r = (TableRow<?>) n;
                if (!r.isEmpty() && r.getItem() != null) {
                    styles.add(((Item) r.getItem()).name.get() + "=" + r.getStyle()
                            + (r.getTooltip() == null ? "" : "|" + r.getTooltip().getText()));
                }
            }
            // Only filled rows are collected, and sorting by name gives the order apple, pear,
            // plum regardless of cell order in the scene graph.
            styles.sort(null);
            assertEquals(3, styles.size(), styles.toString());
            assertEquals("apple=-fx-font-weight : BOLD;", styles.get(0));
            // Only the prefix of pear's text-fill value is checked, and its tooltip text is
            // checked at the end of the entry.
            assertTrue(styles.get(1).startsWith("pear=-fx-font-weight : BOLD;-fx-text-fill : ladder("), styles.get(1));
            assertTrue(styles.get(1).endsWith("|out of stock"), styles.get(1));
            return null;
        });
    }

    @Test
    void aCurrencyCellFollowsItsRowsCurrencyAfterASort() throws Exception {
        List<String> shown = FxToolkit.call(() -> {
            MTableViewBase<Item> t = new MTableViewBase<>();
            // The currency factory reads a currency code from each item's name, so the GBP and EUR
            // rows are formatted with their own currency through the one GBP-based converter.
            t.setCurrencyFactory(i -> Currency.getInstance(i.name.get()));
            TableColumn<Item, BigDecimal> price = t.column(new CurrencyConverter(Currency.getInstance("GBP"), 11, 2))
                    .calcValueFactory(i -> new SimpleObjectProperty<>(new BigDecimal(i.qty.get()))).build();
            t.setColumns(price);
            t.setItems(FXCollections.observableArrayList(new Item("GBP", 5), new Item("EUR", 7)));
            Stage stage = new Stage();
            stage.setScene(new Scene(t, 300, 200));
            stage.show();
            t.layout();
            // Reversing the items after the first layout makes the existing cells show different
            // rows. The expected text shows row 0 now formats 7 as euros and row 1 formats 5 as
            // pounds, so each cell follows its current row's currency.
            FXCollections.reverse(t.getItems());
            t.layout();
            List<String> r = new ArrayList<>();
            for (Node n : t.lookupAll(".table-cell")) {
                TableCell<?, ?> c = (TableCell<?, ?>) n;
                // Keeps filled cells of the two real rows only; prefixing each entry with its
                // index makes the sorted list independent of cell order.
                if (!c.isEmpty() && c.getIndex() < 2) {
                    r.add(c.getIndex() + " " + c.getText());
                }
            }
            r.sort(null);
            stage.close();
            return r;
        });
        assertEquals(List.of("0 €7.00", "1 £5.00"), shown);
    }

    @Test
    void aTableKeySelectableViewHandsItsSelectionToFlowCommands() throws Exception {
        List<Object> seen = new ArrayList<>();
        FxToolkit.call(() -> {
            Pane root = Flow.createRootPane();
            Stage stage = new Stage();
            stage.setScene(new Scene(root, 400, 300));
            stage.show();
            Flow flow = new Flow(new FlowContext(new ApplicationContext()));
            // The open command receives the selection that the started view reports through
            // TableKeySelectable; KeyTable selects pear, so the name value seen is pear.
            flow.globalWithSelection()
                    .withSelection("open", (source, f, context, key) -> seen.add(key.get("name")))
                    .end();
            // flow.start creates KeyTable from its class inside the root pane before the start
            // action and the command run.
            flow.start(KeyTable.class, root);
            flow.executeStartAction();
            flow.executeCommand("open");
            stage.close();
            return null;
        });
        assertEquals(List.of("pear"), seen);
    }
}
