/*
 * Drives the date controls through their child widgets and checks the values and labels they
 * produce. Each widget is found by its type and by an item that only it holds. Every test builds
 * its controls inside FxToolkit.call on the FX thread and returns what it saw for assertion
 * afterwards. The TwoDatesControl test sets a global property for the sales year end and clears it
 * in a finally block, so later code sees calendar years.
 */
package uk.wellarix.mediamagic.fx.control;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Month;
import java.time.temporal.TemporalAdjusters;
import java.util.List;
import java.util.function.Predicate;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import uk.wellarix.mediamagic.fx.FxToolkit;
import uk.wellarix.mediamagic.fx.misc.DateIntervals;
import uk.wellarix.mediamagic.sql.MagicProperties;

class DateControlsTest {

    @SuppressWarnings("unchecked")
    static <T extends Node> T find(Parent p, Class<T> type, Predicate<T> match) {
        return (T) p.getChildrenUnmodifiable().stream().filter(n -> type.isInstance(n) && match.test((T) n)).findFirst().orElseThrow();
    }

    @Test
    void dateTimePickerJoinsTypedDateAndTime() throws Exception {
        List<Object> seen = FxToolkit.call(() -> {
            DateTimePicker p = new DateTimePicker();
            Stage stage = new Stage();
            stage.setScene(new Scene(p));
            stage.show();
            // The match-all predicates take the first DatePicker and the first TextField among the
            // picker's direct children.
            DatePicker date = find(p, DatePicker.class, d -> true);
            TextField time = find(p, TextField.class, t -> true);
            // The date is typed day first and then committed. With no time set yet, the value
            // falls at midnight.
            date.getEditor().setText("05/03/2024");
            date.commitValue();
            LocalDateTime midnight = p.getValue();
            time.setText("14:30");
            time.commitValue();
            LocalDateTime typed = p.getValue();
            // Releasing DOWN on the date picker moves the date one day forward and keeps the typed
            // time.
            Event.fireEvent(date, new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.DOWN, false, false, false, false));
            LocalDateTime nextDay = p.getValue();
            p.setValue(LocalDateTime.of(2025, 1, 2, 9, 15));
            // Setting the value fills both editors, and the time is shown with seconds.
            String shown = date.getEditor().getText() + " " + time.getText();
            stage.close();
            return List.of(midnight, typed, nextDay, shown);
        });
        assertEquals(List.of(LocalDateTime.of(2024, 3, 5, 0, 0), LocalDateTime.of(2024, 3, 5, 14, 30),
                LocalDateTime.of(2024, 3, 6, 14, 30), "02/01/2025 09:15:00"), seen);
    }

    @Test
    @SuppressWarnings("unchecked")
    void monthPickerGivesTheFirstOfTheChosenMonth() throws Exception {
        List<Object> seen = FxToolkit.call(() -> {
            MonthPicker p = new MonthPicker();
            // A new MonthPicker starts on the first day of the current month.
            LocalDate initial = p.getValue();
            // The month and year boxes are both ComboBoxes, so they are told apart by an item only
            // one of them holds.
            ComboBox<Month> month = find(p, ComboBox.class, c -> c.getItems().contains(Month.MARCH));
            ComboBox<Integer> year = find(p, ComboBox.class, c -> c.getItems().contains(2024));
            month.getSelectionModel().select(Month.MARCH);
            year.getSelectionModel().select(Integer.valueOf(2024));
            // The month converter renders the full month name.
            return List.of(initial, p.getValue(), month.getConverter().toString(Month.MARCH));
        });
        assertEquals(List.of(LocalDate.now().withDayOfMonth(1), LocalDate.of(2024, 3, 1), "March"), seen);
    }

    @Test
    @SuppressWarnings("unchecked")
    void twoDatesControlCoversTheChosenPeriod() throws Exception {
        // A year end month of 4 makes the sales year run from April to March, so sales year 2024
        // starts in April 2023.
        MagicProperties.setProperty("global.sales.year_end_month", "4");
        try {
            List<Object> seen = FxToolkit.call(() -> {
                TwoDatesControl c = new TwoDatesControl();
                // A range covering one whole calendar month is labelled in month-year form.
                c.setStart(LocalDate.of(2024, 3, 1));
                c.setEndDate(LocalDate.of(2024, 3, 31));
                List<Object> r = new java.util.ArrayList<>(List.of(c.getText()));
                ChoiceBox<DateIntervals> interval = find(c, ChoiceBox.class, b -> b.getItems().contains(DateIntervals.DAY));
                // The years box is found by an early year and the week box by week 53, which only
                // a week list holds.
                ComboBox<Integer> years = find(c, ComboBox.class, b -> b.getItems().contains(1990));
                ChoiceBox<String> quarters = find(c, ChoiceBox.class, b -> b.getItems().contains("2nd Quarter"));
                ComboBox<Integer> week = find(c, ComboBox.class, b -> b.getItems().contains(53));
                years.getSelectionModel().select(Integer.valueOf(2024));
                // With the year starting in April 2023, the second quarter of sales year 2024 is
                // the second three months: July to September 2023.
                interval.getSelectionModel().select(DateIntervals.QUARTER);
                quarters.getSelectionModel().select("2nd Quarter");
                r.addAll(List.of(c.getStartDate(), c.getEndDate(), c.getText()));
                // YEAR covers the whole sales year, April 2023 to March 2024, and is labelled with
                // the year it ends in.
                interval.getSelectionModel().select(DateIntervals.YEAR);
                r.addAll(List.of(c.getStartDate(), c.getEndDate(), c.getText()));
                interval.getSelectionModel().select(DateIntervals.WEEK);
                // Week 10 of 2024 runs from Monday the 4th to Sunday the 10th of March, which
                // shows that weeks start on Monday.
                week.getSelectionModel().select(Integer.valueOf(10));
                r.addAll(List.of(c.getStartDate(), c.getEndDate(), c.getText()));
                return r;
            });
            assertEquals(List.of("Mar-24",
                    LocalDate.of(2023, 7, 1), LocalDate.of(2023, 9, 30), "2nd Quarter 2024",
                    LocalDate.of(2023, 4, 1), LocalDate.of(2024, 3, 31), "Y/End 2024",
                    LocalDate.of(2024, 3, 4), LocalDate.of(2024, 3, 10), "Week 10"), seen);
        } finally {
            // Clearing the property restores the default year end for any test that runs later.
            MagicProperties.setProperty("global.sales.year_end_month", null);
        }
        List<Object> calendar = FxToolkit.call(() -> {
            TwoDatesControl c = new TwoDatesControl();
            // Without the property, the year is a calendar year. The same quarter label appears,
            // but YEAR now covers all of 2024.
            find(c, ComboBox.class, b -> b.getItems().contains(1990)).getSelectionModel().select(Integer.valueOf(2024));
            find(c, ChoiceBox.class, b -> b.getItems().contains(DateIntervals.DAY)).getSelectionModel().select(DateIntervals.QUARTER);
            find(c, ChoiceBox.class, b -> b.getItems().contains("2nd Quarter")).getSelectionModel().select("2nd Quarter");
            List<Object> r = new java.util.ArrayList<>(List.of(c.getText()));
            find(c, ChoiceBox.class, b -> b.getItems().contains(DateIntervals.DAY)).getSelectionModel().select(DateIntervals.YEAR);
            r.addAll(List.of(c.getStartDate(), c.getEndDate(), c.getText()));
            return r;
        });
        assertEquals(List.of("2nd Quarter 2024", LocalDate.of(2024, 1, 1), LocalDate.of(2024, 12, 31), "Y/End 2024"), calendar,
                "a calendar year keeps the chosen year");
    }

    @Test
    @SuppressWarnings("unchecked")
    void twoDateTimeControlCoversDaysAndMonths() throws Exception {
        List<Object> seen = FxToolkit.call(() -> {
            TwoDateTimeControl c = new TwoDateTimeControl();
            ChoiceBox<DateIntervals> interval = find(c, ChoiceBox.class, b -> b.getItems().contains(DateIntervals.DAY));
            ChoiceBox<DayOfWeek> days = find(c, ChoiceBox.class, b -> b.getItems().contains(DayOfWeek.FRIDAY));
            ComboBox<Month> months = find(c, ComboBox.class, b -> b.getItems().contains(Month.MAY));
            ComboBox<Integer> years = find(c, ComboBox.class, b -> b.getItems().contains(1990));
            interval.getSelectionModel().select(DateIntervals.DAY);
            // DAY with Friday selects the latest Friday on or before today, running from its
            // midnight to the next midnight and labelled with the day.
            days.getSelectionModel().select(DayOfWeek.FRIDAY);
            List<Object> r = new java.util.ArrayList<>(List.of(c.getStartDate(), c.getEndDate(), c.getText()));
            // For YEAR the end is exclusive: midnight on the first day of the next year.
            years.getSelectionModel().select(Integer.valueOf(2024));
            interval.getSelectionModel().select(DateIntervals.YEAR);
            r.addAll(List.of(c.getStartDate(), c.getEndDate(), c.getText()));
            interval.getSelectionModel().select(DateIntervals.MONTH);
            // MONTH runs from the first of May to the first of June and is labelled in month-year
            // form.
            months.getSelectionModel().select(Month.MAY);
            r.addAll(List.of(c.getStartDate(), c.getEndDate(), c.getText()));
            // With no interval selected, the label shows both ends in full. The end from the MONTH
            // selection is kept after the new start is set.
            interval.getSelectionModel().select(null);
            c.setStartDate(LocalDateTime.of(2024, 5, 1, 9, 0));
            r.add(c.getText());
            return r;
        });
        // The expected Friday is computed the same way the control is expected to compute it, so
        // the test holds on any day it runs.
        LocalDateTime friday = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.FRIDAY)).atStartOfDay();
        assertEquals(List.of(friday, friday.plusDays(1), String.format("%td-%<tb-%<ty", friday),
                LocalDateTime.of(2024, 1, 1, 0, 0), LocalDateTime.of(2025, 1, 1, 0, 0), "Y/End 2024",
                LocalDateTime.of(2024, 5, 1, 0, 0), LocalDateTime.of(2024, 6, 1, 0, 0), "May-24",
                "01-May-24 09:00:00 -- 01-Jun-24 00:00:00"), seen);
    }
}
