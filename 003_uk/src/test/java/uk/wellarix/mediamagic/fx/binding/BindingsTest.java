/*
 * Exercises the binding helpers in this package against plain JavaFX properties and lists,
 * checking each result after its sources change. The auto-fill test shows a real stage and popup,
 * so it runs inside FxToolkit.call on the FX thread; the other tests drive properties directly on
 * the test thread. Each test builds its own sources and shares no state with the others. Within a
 * test, each assertion depends on the order of the set calls before it.
 */
package uk.wellarix.mediamagic.fx.binding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.scene.Scene;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import uk.wellarix.mediamagic.fx.FxToolkit;
import uk.wellarix.mediamagic.fx.converters.IntegerConverter;

class BindingsTest {

    @Test
    void autoFillOffersAndCompletesWhatIsTyped() throws Exception {
        // FxToolkit.call hands back the list built on the FX thread, so the assertion below runs
        // only after the stage has been closed.
        List<Object> seen = FxToolkit.call(() -> {
            TextField states = new TextField();
            TextField words = new TextField();
            Stage stage = new Stage();
            stage.setScene(new Scene(new StackPane(states, words), 300, 100));
            stage.show();
            AutoFillController<String> ac = AutoFillController.createAndBind(states,
                    new AutoFillBase.ListString("California", "Colorado", "Texas", "Carolina"), false);
            // KEY_RELEASED of SPACE with the control flag set (the sixth argument) should open the
            // popup on an empty field, before anything is typed.
            Event.fireEvent(states, new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.SPACE, false, true, false, false));
            boolean shown = ac.popup.isShowing();
            // Typing "Ca" narrows the four names to those starting with it, kept in list order:
            // California and Carolina, but not Colorado or Texas.
            states.appendText("Ca");
            List<String> offered = new ArrayList<>(ac.listView.getItems());
            ac.listView.getSelectionModel().select("Carolina");
            // ENTER on the list commits the selected item, so the field text becomes Carolina and
            // the popup is expected to close.
            Event.fireEvent(ac.listView, new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.ENTER, false, false, false, false));
            List<Object> r = new ArrayList<>(List.of(shown, offered, states.getText(), ac.popup.isShowing()));

            // The word variant splits the text on the comma and the space, so only the last
            // fragment, "co", is matched and the earlier "Texas" is left alone.
            AutoFillController<String> wc = AutoFillController.createAndBind(words, new AutoFillBase.WordAutoComplete(
                    List.of("California", "Colorado", "Texas"), List.of(",", " ")), false);
            words.setText("Texas, co");
            // Showing the list through listVisible, without any key event, must still fill it with
            // the matches for the current fragment.
            wc.listVisible.set(true);
            r.add(new ArrayList<>(wc.listView.getItems()));
            // Only the fragment is replaced, so "Texas, " is kept in front of the committed word.
            wc.commitSelection("Colorado");
            r.add(words.getText());
            stage.close();
            return r;
        });
        assertEquals(List.of(true, List.of("California", "Carolina"), "Carolina", false, List.of("Colorado"), "Texas, Colorado"), seen);
    }

    @Test
    void valueBindingsFollowTheirSources() {
        StringProperty text = new SimpleStringProperty();
        ObjectProperty<Integer> n = new SimpleObjectProperty<>(1234);
        // The initial sync runs from the number to the text, and the converter formats 1234 with
        // grouping as "1,234".
        MBindings.convertingBidirectionalBinding(text, n, new IntegerConverter());
        assertEquals("1,234", text.get());
        // Text written back is evaluated by the converter as an expression, so "6*7" sets the
        // number to 42.
        text.set("6*7");
        assertEquals(42, n.get());
        n.set(5);
        assertEquals("5", text.get());

        ObservableList<String> prices = FXCollections.observableArrayList("1.50", "2.25");
        // sum parses each string with BigDecimal::new and adds them, giving 1.50 + 2.25 = 3.75 at
        // this point.
        ObjectBinding<BigDecimal> total = MBindings.sum(prices, BigDecimal::new);
        ObjectProperty<BigDecimal> extra = new SimpleObjectProperty<>(BigDecimal.ONE);
        ObjectBinding<BigDecimal> plus = MBindings.add(total, extra);
        // Adding 0.25 brings the total to 4.00 and plus to 5.00. The two-place scale of the
        // addends is kept, which is why the expected value is "5.00" and not "5".
        prices.add("0.25");
        assertEquals(new BigDecimal("5.00"), plus.get());
        // A null operand makes add yield null rather than counting it as zero.
        extra.set(null);
        assertNull(plus.get());
        // The 4.00 total is rendered with the pound sign and two decimals under the 11 and 2
        // arguments.
        assertEquals("£4.00", MBindings.asCurrencyString(Currency.getInstance("GBP"), total, 11, 2).get());

        ObjectProperty<String> raw = new SimpleObjectProperty<>("12");
        // Integer.valueOf throws on "x", and get is expected to yield the -1 default instead of
        // passing the exception on.
        ObjectBinding<Integer> parsed = MBindings.get(raw, -1, Integer::valueOf);
        raw.set("x");
        assertEquals(-1, parsed.get());
        assertTrue(MBindings.isEmpty(FXCollections.observableArrayList()).get());

        StringProperty first = new SimpleStringProperty("a");
        StringProperty second = new SimpleStringProperty("b");
        ObjectProperty<StringProperty> chosen = new SimpleObjectProperty<>(first);
        // select follows whichever property chosen currently holds. Changes inside the held
        // property show through, and after a switch the old property is ignored.
        ObjectBinding<String> selected = MBindings.select(chosen, p -> p);
        assertEquals("a", selected.get());
        first.set("a2");
        assertEquals("a2", selected.get());
        chosen.set(second);
        assertEquals("b", selected.get());
        // first is no longer chosen, so its change to a3 must not reach the result; only the
        // change in second shows.
        first.set("a3");
        second.set("b2");
        assertEquals("b2", selected.get());
        // A null holder gives a null result rather than an exception.
        chosen.set(null);
        assertNull(selected.get());
    }

    @Test
    void bigDecimalBindingsComputeAndGuardDivision() {
        ObjectProperty<BigDecimal> a = new SimpleObjectProperty<>(new BigDecimal("10"));
        ObjectProperty<BigDecimal> b = new SimpleObjectProperty<>(new BigDecimal("4"));
        // create takes a supplier together with its dependencies; here a is the only dependency of
        // base.
        BigDecimalBinding base = BigDecimalBinding.create(a::get, a);
        // The quotient is 10 / 4 = 2.5, held in a new binding that depends on both base and b.
        BigDecimalBinding ratio = base.divide(b);
        BigDecimalBinding sum = base.add(b);
        assertEquals(new BigDecimal("2.5"), ratio.get());
        assertEquals(1, base.compareTo(b).get());
        // The sum binding lists base and b as its dependencies, two in all.
        assertEquals(2, sum.getDependencies().size());
        // Dividing by zero yields null instead of throwing, while the sum still computes 10 + 0.
        b.set(BigDecimal.ZERO);
        assertNull(ratio.get());
        assertEquals(new BigDecimal("10"), sum.get());
        a.set(null);
        // A null base compared with zero still reports 1, so null is not treated as zero by
        // compareTo.
        assertEquals(1, base.compareTo(b).get());
        // asString passes the null value on to the formatter, which maps it to n/a.
        assertEquals("n/a", base.asString(v -> v == null ? "n/a" : v.toString()).get());
    }

    @Test
    void bigDecimalDivisionGivesAQuotientThatDoesNotTerminate() {
        ObjectProperty<BigDecimal> one = new SimpleObjectProperty<>(BigDecimal.ONE);
        ObjectProperty<BigDecimal> three = new SimpleObjectProperty<>(new BigDecimal("3"));
        // One third has no exact decimal form. A non-null result therefore shows that the division
        // rounds rather than throws.
        BigDecimal third = BigDecimalBinding.create(one::get, one).divide(three).get();
        // The result is truncated to ten places so the check does not depend on the precision
        // used, and the null guard turns a null quotient into an assertion failure instead of an
        // NPE.
        assertEquals(new BigDecimal("0.3333333333"), third == null ? null : third.setScale(10, RoundingMode.DOWN));
    }

    @Test
    void simpleObservableStopsFollowingWhatItIsUnboundFrom() {
        SimpleObservable relay = new SimpleObservable();
        StringProperty source = new SimpleStringProperty("a");
        // A one-element array lets the listener lambda increment a counter even though the local
        // variable must be effectively final.
        int[] fired = { 0 };
        relay.addListener(o -> fired[0]++);
        relay.bind(source);
        relay.unbind(source);
        // Any firing caused by bind or unbind is already counted in before, so only the later
        // change to the source is measured.
        int before = fired[0];
        source.set("b");
        assertEquals(before, fired[0]);
    }

    @Test
    void listContentFollowsTheSourceList() {
        ObservableList<Integer> source = FXCollections.observableArrayList(3, 1, 2);
        List<String> target = new ArrayList<>();
        // Each source element is mapped through the function into target, which is a plain
        // ArrayList.
        ListContentBinding.bind(target, source, i -> "#" + i);
        source.add(1, 7);
        source.remove(Integer.valueOf(3));
        // After inserting 7 at index 1 and removing 3, the source is 1, 7, 2. Sorting gives 1, 2,
        // 7, and the target must follow that permutation.
        FXCollections.sort(source);
        assertEquals(List.of("#1", "#2", "#7"), target);
        // After unbind, the target stays at three entries even though the source grows.
        ListContentBinding.unbind(target, source);
        source.add(9);
        assertEquals(3, target.size());

        ObservableList<String> codes = FXCollections.observableArrayList();
        ObservableList<Integer> numbers = FXCollections.observableArrayList();
        // The reverse function returns null for strings without the c prefix. The assertion below
        // shows such entries are dropped rather than stored as null.
        ListContentBinding.bindBidirectional(codes, numbers, i -> "c" + i, s -> s.startsWith("c") ? Integer.valueOf(s.substring(1)) : null);
        numbers.setAll(5, 2);
        assertEquals(List.of("c5", "c2"), codes);
        // "c8" maps to 8 and "bad" maps to null, so numbers ends up holding only 8.
        codes.setAll("c8", "bad");
        assertEquals(List.of(8), numbers);
    }

    @Test
    void dateTimeSplitterJoinsDateAndTime() {
        DateTimeSplitterProperty p = new DateTimeSplitterProperty();
        assertNull(p.getValue());
        // With only a date set, the joined value falls at midnight of that date.
        p.setDate(LocalDate.of(2024, 3, 5));
        assertEquals(LocalDateTime.of(2024, 3, 5, 0, 0), p.getValue());
        // Setting the time joins it to the date already held.
        p.setTime(LocalTime.of(14, 30));
        assertEquals(LocalDateTime.of(2024, 3, 5, 14, 30), p.getValue());
        ObjectProperty<LocalDateTime> other = new SimpleObjectProperty<>(LocalDateTime.of(2025, 1, 2, 8, 15));
        // Binding takes the other property's value and splits it into the date and time parts.
        p.bindBidirectional(other);
        assertEquals(LocalDate.of(2025, 1, 2), p.getDate());
        assertEquals(LocalTime.of(8, 15), p.getTime());
        // Changing only the time part is pushed back to the bound property as a whole date-time.
        p.setTime(LocalTime.of(9, 0));
        assertEquals(LocalDateTime.of(2025, 1, 2, 9, 0), other.get());
        // Clearing the joined value clears the date part and the bound property as well.
        p.setValue(null);
        assertNull(p.getDate());
        assertNull(other.get());
    }

    @Test
    void collectorsGiveObservableResults() {
        // groupingBy gathers each length into an observable list. Here "c" and "fgh" fall under
        // keys 1 and 3, and no key is created for length 4.
        Map<Integer, ObservableList<String>> byLength = Stream.of("ab", "c", "de", "fgh").collect(FxCollectors.groupingBy(String::length));
        assertEquals(List.of("ab", "de"), byLength.get(2));
        ObservableList<String> list = Stream.of("x", "y").collect(FxCollectors.toList());
        boolean[] changed = { false };
        // The cast picks the ListChangeListener overload of addListener rather than the
        // InvalidationListener one.
        list.addListener((javafx.collections.ListChangeListener<String>) c -> changed[0] = true);
        list.add("z");
        assertTrue(changed[0]);
        assertFalse(byLength.containsKey(4));
    }
}
