/*
 * A grid-pane control for choosing a date range, either typed into two date pickers or derived
 * from a scope and its selectors. Unlike the date-time variant, both ends are inclusive days, so a
 * month ends on its last day. Every scope or selector change runs one listener. The listener
 * writes the start and end into the pickers' value properties, and a string binding turns that
 * pair into a label through createText.
 */
package uk.wellarix.mediamagic.fx.control;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.Month;
import java.time.temporal.WeekFields;
import java.util.Locale;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.Property;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.collections.FXCollections;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

import org.slf4j.ext.XLogger;

import uk.wellarix.mediamagic.core.data.Pair;
import uk.wellarix.mediamagic.core.utils.MArrays;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.fx.FxHacks;
import uk.wellarix.mediamagic.fx.converters.MixedStringConverter;
import uk.wellarix.mediamagic.fx.data.LocalDateUtils;
import uk.wellarix.mediamagic.fx.misc.DateIntervals;
import uk.wellarix.mediamagic.sql.MagicProperties;

/**
 * Implements StartEndDates with inclusive end dates; a single day has start equal to end.
 */
public class TwoDatesControl extends GridPane implements StartEndDates<LocalDate> {
	private static final XLogger log = MLogger.xlog(TwoDatesControl.class);

	/** Holds the start of the date range */
	private final Property<LocalDate> startDate;
	@Override
	public final Property<LocalDate> startDateProperty() { return startDate; }
	/**
	 * @return the current value of the range start
	 */
	@Override
	public final LocalDate getStartDate() { return startDateProperty().getValue(); }
	public final void setStart(LocalDate start) { startDateProperty().setValue(start); }

	/** Holds the end of the date range */
	private final Property<LocalDate> endDate;
	@Override
	public final Property<LocalDate> endDateProperty() { return endDate; }
	/**
	 * @return the current value of the range end
	 */
	@Override
	public final LocalDate getEndDate() { return endDateProperty().getValue(); }
	public final void setEndDate(LocalDate end) { endDateProperty().setValue(end); }

	/**
	 * The pickers' value properties are the range properties themselves, so computed ranges appear
	 * in them; both pass through FxHacks.fixDatePicker before use.
	 */
	private final DatePicker startControl = FxHacks.fixDatePicker(new DatePicker());
	private final DatePicker endControl = FxHacks.fixDatePicker(new DatePicker());

	/** Holds the text that will be displayed for the date span */
	private final StringBinding text;
	@Override
	public final StringBinding textProperty() { return text; }
	@Override
	public final String getText() { return text.get(); }

	/** Creates the scope selector and the start and end pickers */
	@SuppressWarnings("unchecked")
	public TwoDatesControl() {
		startDate = startControl.valueProperty();
		endDate = endControl.valueProperty();
		// Recomputed lazily when either end changes, so manual and computed ranges share one
		// labelling path.
		text = Bindings.createStringBinding(
				() -> createText(startDate.getValue(), endDate.getValue())
				, startDate, endDate);

		// The null entry is the free-selection scope; manualDateSelection is true only while it is
		// chosen.
		ChoiceBox<DateIntervals> interval = new ChoiceBox<>(FXCollections.observableArrayList(
				null,
				DateIntervals.DAY,
				DateIntervals.WEEK,
				DateIntervals.MONTH,
				DateIntervals.QUARTER,
				DateIntervals.YEAR
			));
		interval.setConverter(new MixedStringConverter<>("Free Selection"));
		ReadOnlyObjectProperty<DateIntervals> selectedInterval = interval.getSelectionModel().selectedItemProperty();
		BooleanBinding manualDateSelection = selectedInterval.isNull();
		ComboBox<Month> months = new ComboBox(FXCollections.observableArrayList(
				Month.values()
			));
		ChoiceBox<DayOfWeek> days = new ChoiceBox<>(FXCollections.observableArrayList(
				DayOfWeek.values()
			));
		ChoiceBox<String> quarters = new ChoiceBox<>(FXCollections.observableArrayList(
				"1st Quarter", "2nd Quarter", "3rd Quarter", "4th Quarter"
			));
		ComboBox<Integer> years = new ComboBox<>(FXCollections.observableArrayList(
				MArrays.fillIntegers(LocalDate.now().getYear(), 1990)
			));
		ComboBox<Integer> week = new ComboBox<>(FXCollections.observableArrayList(
				MArrays.fillIntegers(1, 53)
			));

		Label yearEndingLabel = new Label("Year Ending");

		months.setConverter(new MixedStringConverter<>());
		months.setMaxWidth(Double.MAX_VALUE);
		days.setMaxWidth(Double.MAX_VALUE);
		quarters.setMaxWidth(Double.MAX_VALUE);
		years.setMaxWidth(Double.MAX_VALUE);
		week.setMaxWidth(Double.MAX_VALUE);

		// Pickers accept input only in free selection; a fixed scope would overwrite them on the
		// next change.
		startControl.disableProperty().bind(manualDateSelection.not());
		endControl.disableProperty().bind(manualDateSelection.not());
		months.disableProperty().bind(manualDateSelection);
		days.disableProperty().bind(manualDateSelection);
		years.disableProperty().bind(manualDateSelection);
		// Visible for every fixed scope except DAY, whose result depends only on today and the
		// chosen weekday.
		years.visibleProperty().bind(selectedInterval.isNotEqualTo(DateIntervals.DAY).and(selectedInterval.isNotNull()));
		yearEndingLabel.visibleProperty().bind(selectedInterval.isEqualTo(DateIntervals.YEAR));
		quarters.visibleProperty().bind(selectedInterval.isEqualTo(DateIntervals.QUARTER));
		months.visibleProperty().bind(selectedInterval.isEqualTo(DateIntervals.MONTH));
		week.visibleProperty().bind(selectedInterval.isEqualTo(DateIntervals.WEEK));
		days.visibleProperty().bind(selectedInterval.isEqualTo(DateIntervals.DAY));

		// Preselects the selectors so the listener has a weekday, month and week to work with from
		// the first scope change.
		years.getSelectionModel().selectFirst();
		quarters.getSelectionModel().selectFirst();
		days.getSelectionModel().selectFirst();
		months.getSelectionModel().select(LocalDate.now().getMonth());
		week.getSelectionModel().select(Integer.valueOf(LocalDate.now().get(WeekFields.of(Locale.getDefault()).weekOfYear())));

		// Does nothing while free selection is active, so manually entered dates survive until a
		// scope is picked.
		InvalidationListener recalculateDates = (o) -> {
			DateIntervals n = interval.getSelectionModel().getSelectedItem();
			if (n != null) {
				Integer yearEnding = years.getValue();
				if (yearEnding == null) yearEnding = LocalDate.now().getYear();
				int newYearMonth = MagicProperties.getProperty("global.sales.year_end_month", 1);
				log.debug("Recalculate Dates");
				LocalDate start;
				LocalDate end;

				switch (n) {
				case DAY: {
					DayOfWeek dow = days.getValue();
					// step back to the most recent occurrence of the chosen weekday
					start = LocalDate.now();
					// Steps back from today to the chosen weekday; today counts if it matches, and
					// the range is that single day.
					while (start.getDayOfWeek() != dow) {
						start = start.minusDays(1);
					}
					end = start;
					break;
				}
				case QUARTER: {
					int q = quarters.getSelectionModel().getSelectedIndex() + 1;
					// Converts the 0-based selection index to a quarter number from 1 to 4,
					// relative to the configured year-start month.
					Pair<LocalDate, LocalDate> dates = LocalDateUtils.getQuaterDates(q, newYearMonth, yearEnding);
					start = dates.left;
					end = dates.right;
					break;
				}
				case YEAR: {
					// With a year-start month of 7 and year ending 2024, start is 2023-07-01 and,
					// after the minusDays step, end is 2024-06-30.
					end = LocalDate.of(newYearMonth > 1 ? yearEnding : yearEnding + 1, newYearMonth, 1);
					start = end.minusYears(1);
					end = end.minusDays(1);
					break;
				}
				case WEEK:
					Integer w = week.getValue();
					if (w == null) w = LocalDate.now().get(WeekFields.of(Locale.getDefault()).weekOfYear());
					start = LocalDate.now();
					start = start.withYear(yearEnding).with(WeekFields.of(Locale.getDefault()).weekOfYear(), w);
					// Field value 1 of the locale's dayOfWeek field is the locale's first day of
					// week, so start moves to the beginning of week w.
					start = start.with(WeekFields.of(Locale.getDefault()).dayOfWeek(), 1);
					// Inclusive end: the sixth day after start.
					end = start.plusWeeks(1).minusDays(1);
					break;
				default: { // case MONTH:
					Month m = months.getValue();
					if (m == null) m = LocalDate.now().getMonth();
					start = LocalDate.of(yearEnding, m, 1);
					// For February 2024 this gives 2024-02-01 to 2024-02-29, using the selected
					// year with no year-start shift.
					end = start.plusMonths(1).minusDays(1);
					break;
				}
				}
				log.exit(start);
				log.exit(end);
				startDate.setValue(start);
				endDate.setValue(end);
			}
		};
		
		// Starts in free selection and sets the first-of-month-to-today range before the listeners
		// are attached, so none of these steps recalculates.
		interval.getSelectionModel().select(0);
		startDate.setValue(LocalDate.now().withDayOfMonth(1));
		endDate.setValue(LocalDate.now());
		interval.valueProperty().addListener(recalculateDates);
		months.valueProperty().addListener(recalculateDates);
		quarters.valueProperty().addListener(recalculateDates);
		days.valueProperty().addListener(recalculateDates);
		years.valueProperty().addListener(recalculateDates);
		week.valueProperty().addListener(recalculateDates);

		setHgap(5);
		setVgap(5);
		add(new Label("Scope"), 0, 0);
		add(interval, 1, 0);
		add(new Label(""), 2, 0);
		add(years, 4, 0);
		// Column 3 holds five overlapping nodes; the visibility bindings leave at most one shown.
		add(yearEndingLabel, 3, 0);
		add(quarters, 3, 0);
		add(week, 3, 0);
		add(months, 3, 0);
		add(days, 3, 0);
		add(new Label("Start"), 0, 1);
		add(startControl, 1, 1);
		add(new Label("End"), 2, 1);
		add(endControl, 3, 1, 2, 1);
	}
	
	/**
	 * Tries year, month and quarter shapes on whole-month spans, then single day and week shapes,
	 * falling back to both ends; 2024-02-01 to 2024-02-29 passes the month test and gives "Feb-24"
	 * in an English locale.
	 */
	public static String createText(LocalDate start, LocalDate end) {
		int newYearMonth = MagicProperties.getProperty("global.sales.year_end_month", 1);
		// end dates are inclusive, so a whole-month span ends on the last day of a month
		if (start.getDayOfMonth() == 1 && end.plusDays(1).getDayOfMonth() == 1) {
			if (start.plusYears(1).minusDays(1).equals(end)) {
				// A year beginning in the configured year-start month is named by its year ending;
				// other year-long spans read like "Mar-23 + 1y".
				if (start.getMonthValue() == newYearMonth) return "Y/End " + LocalDateUtils.getYearEnding(start, newYearMonth);
				return String.format("%tb-%<ty + 1y", start);
			} else if (start.plusMonths(1).minusDays(1).equals(end)) {
				return String.format("%tb-%<ty", start);
			} else if (start.plusMonths(3).minusDays(1).equals(end)) {
				// Quarter names are used only for spans starting on a quarter boundary of the
				// configured year; other three-month spans show the start month plus 3m.
				if (LocalDateUtils.testQuarterStart(start, newYearMonth)) {
					int q = LocalDateUtils.getQuarter(start, newYearMonth);
					int year = LocalDateUtils.getYearEnding(start, newYearMonth);
					switch (q) {
					case 1:  return "1st Quarter " + year;
					case 2:  return "2nd Quarter " + year;
					case 3:  return "3rd Quarter " + year;
					// Handles quarter 4 and any other value getQuarter returns.
					default: return q + "th Quarter " + year;
					}
				} else {
					return String.format("%tb-%<ty + 3m", start);
				}
			} else {
				// Any other whole-month span lists its first and last months, e.g. "Jan-24 -
				// Jun-24".
				return String.format("%tb-%<ty - %tb-%<ty", start, end);
			}
		} else {
			if (start.equals(end)) {
				return String.format("%td-%<tb-%<ty", start);
			} else if (start.plusWeeks(1).minusDays(1).equals(end)) {
				// Only a Monday start is named "Week n" under the default locale's numbering;
				// other seven-day spans show their start date plus 1w.
				if (start.getDayOfWeek() == DayOfWeek.MONDAY) {
					return "Week " + start
							.get(WeekFields.of(Locale.getDefault()).weekOfYear());
				} else {
					return String.format("%td-%<tb-%<ty + 1w", start);
				}
			} else {
				// Falls back to both full dates, e.g. "03-Mar-24 -- 17-Mar-24".
				return String.format("%td-%<tb-%<ty -- %td-%<tb-%<ty", start, end);
			}
		}
	}
}
