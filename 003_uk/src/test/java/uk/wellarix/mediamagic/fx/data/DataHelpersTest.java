/*
 * Tests the FX data helpers. DataCheck validations are checked for the column name and message
 * they report on failure, and for key iteration over a property map. TableKey is checked both
 * holding values and reading them from a row. LocalDateUtils is checked for financial-year date
 * arithmetic. PathTreeItem is checked building a tree from slash-separated paths and rebuilding it
 * when its source list changes. ComboBoxes text matching is checked, and so is BiMap's two-way
 * lookup and its rule that keys and values stay one-to-one. The tree and combo box work runs on
 * the FX thread through FxToolkit.call.
 */
package uk.wellarix.mediamagic.fx.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

import org.junit.jupiter.api.Test;

import uk.wellarix.mediamagic.core.data.DataCheckException;
import uk.wellarix.mediamagic.core.data.Pair;
import uk.wellarix.mediamagic.fx.FxToolkit;
import uk.wellarix.mediamagic.fx.helpers.ComboBoxes;
import uk.wellarix.mediamagic.fx.misc.BiMap;

class DataHelpersTest {

    /**
     * Runs a check that must fail and returns "column: message", so each assertion compares one
     * string. assertThrows fails the test if the check passes.
     */
    private static String failure(DataCheck.Callback check, DataCheck data) {
        DataCheckException e = assertThrows(DataCheckException.class, () -> check.check(data));
        return e.getColumnName() + ": " + e.getMessage();
    }

    @Test
    void dataChecksNameTheFailingColumn() throws Exception {
        Map<String, Object> row = new HashMap<>();
        row.put("customer_name", "Ann");
        row.put("ref", "");
        row.put("unit_price", new BigDecimal("12.50"));
        row.put("qty", 3);
        row.put("due_date", LocalDate.of(2024, 2, 3));
        DataCheck dc = DataCheck.with(row);

        // Every condition holds. 12.50 <= 12.5 passes because the values are compared numerically,
        // whatever their scale. The price is above zero and the due date is after the end of
        // January.
        DataCheck.Callback ok = d -> d.notEmpty("customer_name").lessThanEq("unit_price", new BigDecimal("12.5"))
                .greaterThan("unit_price", BigDecimal.ZERO).after("due_date", LocalDate.of(2024, 1, 31));
        ok.check(dc);
        // seq runs ok first and then the second check. notEmpty over two columns fails on ref,
        // which is empty, and the message uses the prettified column name.
        assertEquals("ref: Ref must not be empty", failure(DataCheck.Callback.seq(ok, d -> d.notEmpty("customer_name", "ref")), dc));
        // The strict comparison fails because the value equals the limit, and the limit appears in
        // the message as written, 12.50.
        assertEquals("unit_price: Unit Price must be less than 12.50", failure(d -> d.lessThan("unit_price", new BigDecimal("12.50")), dc));
        // qty holds an Integer, so a BigDecimal comparison reports a type error instead of
        // comparing.
        assertEquals("qty: Qty is not a BigDecimal", failure(d -> d.greaterThanEq("qty", BigDecimal.ONE), dc));
        assertEquals("due_date: Due Date must be before 1-Jan-2024", failure(d -> d.before("due_date", LocalDate.of(2024, 1, 1)), dc));
        // A key that is absent from the row reads as null.
        assertEquals("missing: Missing must not be null", failure(d -> d.notNull("missing"), dc));
        // A free-form check is tied to no column, so the part before the colon is empty.
        assertEquals(": everything must add up", failure(d -> d.check("everything must add up", () -> false), dc));

        List<String> seen = new ArrayList<>();
        // forAll visits every key of the property map. Map order is not defined, so the names are
        // sorted before they are compared.
        DataCheck.withPropertyMap(Map.of("a", new SimpleObjectProperty<>(1), "b", new SimpleObjectProperty<>(2))).forAll(seen::add);
        seen.sort(null);
        assertEquals(List.of("a", "b"), seen);
    }

    @Test
    void tableKeysHoldValuesOrReadThemFromTheRow() {
        TableKey k = new TableKey();
        k.put("id", 7);
        k.put("site", "north");
        assertEquals(7, (int) k.get("id"));
        assertEquals("north", TableKey.get(k, "site"));
        // Built from a row index, a reader and a column filter. get applies the reader to columns
        // the filter accepts (code becomes CODE) and throws IllegalArgumentException for columns
        // it rejects, such as name.
        TableKey fromRow = new TableKey(3, c -> c.toUpperCase(), c -> c.startsWith("c"));
        assertEquals("CODE", fromRow.get("code"));
        assertEquals(3, fromRow.getRowIndex());
        assertThrows(IllegalArgumentException.class, () -> fromRow.get("name"));
        // The static get returns null when the key itself is null.
        assertEquals(null, (Object) TableKey.get(null, "id"));
    }

    @Test
    void financialQuartersFollowTheNewYearMonth() {
        // With the year starting in month 4, quarter 1 of the year ending 2025 runs April to June
        // of the year before. Quarter 4 is January to March of 2025 itself.
        assertEquals(new Pair<>(LocalDate.of(2024, 4, 1), LocalDate.of(2024, 6, 30)), LocalDateUtils.getQuaterDates(1, 4, 2025));
        assertEquals(new Pair<>(LocalDate.of(2025, 1, 1), LocalDate.of(2025, 3, 31)), LocalDateUtils.getQuaterDates(4, 4, 2025));
        assertEquals(new Pair<>(LocalDate.of(2024, 4, 1), LocalDate.of(2024, 6, 30)), LocalDateUtils.getQuaterDates(2, 1, 2024));
        // With an April start, a May date belongs to the year ending the next year, and a February
        // date to the year ending in its own year.
        assertEquals(2025, LocalDateUtils.getYearEnding(LocalDate.of(2024, 5, 10), 4));
        assertEquals(2024, LocalDateUtils.getYearEnding(LocalDate.of(2024, 2, 10), 4));
        assertEquals(2024, LocalDateUtils.getYearEnding(LocalDate.of(2024, 4, 1), 1), "a calendar year ends in its own year");
        // Quarters count from the start month: February is quarter 4 of an April year and August
        // is quarter 2. January therefore opens a quarter, but August does not.
        assertEquals(4, LocalDateUtils.getQuarter(LocalDate.of(2024, 2, 1), 4));
        assertEquals(2, LocalDateUtils.getQuarter(LocalDate.of(2024, 8, 1), 4));
        assertTrue(LocalDateUtils.testQuarterStart(LocalDate.of(2024, 1, 1), 4));
        assertFalse(LocalDateUtils.testQuarterStart(LocalDate.of(2024, 8, 1), 4));
        // The first argument sets the start month. A mid-August date lies in the quarter that
        // starts in July, and the next quarter starts in October.
        assertEquals(LocalDate.of(2024, 7, 1), LocalDateUtils.getQuarterStart(LocalDate.of(2024, 4, 1), LocalDate.of(2024, 8, 15)));
        assertEquals(LocalDate.of(2024, 10, 1), LocalDateUtils.getQuarterNext(LocalDate.of(2024, 4, 1), LocalDate.of(2024, 8, 15)));
    }

    @Test
    void pathTreesComboMatchingAndBiMaps() throws Exception {
        // Paths are split on '/'. Top nodes group by first segment, so SalesLedger is a separate
        // node and not a child of Sales. Each node's value is its full path prefix.
        PathTreeItem root = new PathTreeItem('/', FXCollections.observableArrayList("Sales/Daily", "Sales/Weekly/Tills", "SalesLedger", "Stock"));
        assertEquals("[Sales[Sales/Daily, Sales/Weekly], SalesLedger[], Stock[]]", tree(root));
        TreeItem<String> weekly = root.getChildren().get(0).getChildren().get(1);
        assertEquals("[Sales/Weekly/Tills]", weekly.getChildren().stream().map(TreeItem::getValue).toList().toString());
        assertTrue(root.getChildren().get(1).isLeaf());

        ObservableList<String> paths = FXCollections.observableArrayList("Sales/Daily", "Stock");
        TreeView<String> view = FxToolkit.call(() -> new TreeView<>(new PathTreeItem('/', paths)));
        // Root, Sales, Sales/Daily and Stock make 4 expanded items. Adding Sales/Weekly to the
        // source list raises the count to 5.
        assertEquals(4, FxToolkit.call(view::getExpandedItemCount));
        // A weak reference to the old Sales node checks that the change replaces it and that
        // nothing still holds it.
        WeakReference<TreeItem<String>> replaced = new WeakReference<>(view.getRoot().getChildren().get(0));
        FxToolkit.call(() -> paths.add("Sales/Weekly"));
        assertEquals(5, FxToolkit.call(view::getExpandedItemCount));
        // Collection is requested up to 20 times, 50 ms apart, because one System.gc call need not
        // clear the reference.
        for (int i = 0; i < 20 && replaced.get() != null; i++) {
            System.gc();
            Thread.sleep(50);
        }
        assertNull(replaced.get());

        List<String> matched = FxToolkit.call(() -> {
            // Both modes ignore case. For "lon", both return London, although Long Eaton and, for
            // word matching, New London also fit. WORD_STARTS_WITH finds "eat" at the start of the
            // second word of Long Eaton.
            ComboBox<String> box = new ComboBox<>(FXCollections.observableArrayList("Bolton", "New London", "London", "Long Eaton"));
            return List.of(String.valueOf(ComboBoxes.match("lon", box, ComboBoxes.STARTS_WITH)),
                    String.valueOf(ComboBoxes.match("london", box, ComboBoxes.STARTS_WITH)),
                    String.valueOf(ComboBoxes.match("lon", box, ComboBoxes.WORD_STARTS_WITH)),
                    String.valueOf(ComboBoxes.match("eat", box, ComboBoxes.WORD_STARTS_WITH)));
        });
        assertEquals(List.of("London", "London", "London", "Long Eaton"), matched);

        // A value that is already mapped, or a key that is already used, makes put throw
        // IllegalStateException.
        BiMap<Integer, String> sizes = new BiMap<>();
        sizes.put(1, "small");
        sizes.put(2, "large");
        assertEquals(2, sizes.getKey("large"));
        assertEquals("small", sizes.getValue(1));
        assertThrows(IllegalStateException.class, () -> sizes.put(3, "small"));
        assertThrows(IllegalStateException.class, () -> sizes.put(1, "medium"));
    }

    private static String tree(TreeItem<String> item) {
        return item.getChildren().stream().map(c -> c.getValue() + c.getChildren().stream().map(TreeItem::getValue).toList()).toList().toString();
    }
}
