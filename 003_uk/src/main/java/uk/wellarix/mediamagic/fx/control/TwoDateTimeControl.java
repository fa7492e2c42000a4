/*
 * A grid-pane control for choosing a date-time range, either typed into two pickers or derived
 * from a scope (day, week, month, quarter or year) and its selectors. Any change to the scope or a
 * selector runs one shared listener. The listener computes a start and an end that both fall on
 * midnight and writes them into the pickers' own value properties. A string binding over those two
 * properties turns the pair back into a short label through createText, which recognises the same
 * span shapes the listener produces.
 */
package uk.wellarix.mediamagic.fx.control;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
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
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

import org.slf4j.ext.XLogger;

import uk.wellarix.mediamagic.core.data.Pair;
import uk.wellarix.mediamagic.core.utils.MArrays;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.fx.converters.MixedStringConverter;
import uk.wellarix.mediamagic.fx.data.LocalDateUtils;
import uk.wellarix.mediamagic.fx.misc.DateIntervals;
import uk.wellarix.mediamagic.sql.MagicProperties;

/**
 * Implements StartEndDates with exclusive ends, so a day runs from one midnight to the next and a
 * month from the 1st to the 1st of the following month.
 */
public class TwoDateTimeControl extends GridPane implements StartEndDates<LocalDateTime> {
	private static final XLogger log = MLogger.xlog(TwoDateTimeControl.class);

	/** Holds the start of the date range */
	private final Property<LocalDateTime> startDate;
	@Override
	public final Property<LocalDateTime> startDateProperty() { return startDate; }
	/**
	 * @return the current value of the range start
	 */
	@Override
	public final LocalDateTime getStartDate() { return startDateProperty().getValue(); }
	public final void setStartDate(LocalDateTime start) { startDateProperty().setValue(start); }

	/** Holds the end of the date range */
	private final Property<LocalDateTime> endDate;
	@Override
	public final Property<LocalDateTime> endDateProperty() { return endDate; }
	/**
	 * @return the current value of the range end
	 */
	@Override
	public final LocalDateTime getEndDate() { return endDateProperty().getValue(); }
	public final void setEndDate(LocalDateTime end) { endDateProperty().setValue(end); }

	/**
	 * Both range properties are these pickers' value properties, so a computed scope also shows up
	 * in the pickers, even while they are disabled.
	 */
	private final DateTimePicker startControl = new DateTimePicker();
	private final DateTimePicker endControl = new DateTimePicker();

	/** Holds the text that will be displayed for the date span */
	private final StringBinding text;
	@Override
	public final StringBinding textProperty() { return text; }
	@Override
	public final String getText() { return text.get(); }

	/** Creates the scope selector and the start and end pickers */
	@SuppressWarnings("unchecked")
	public TwoDateTimeControl() {
		startDate = startControl.valueProperty();
		endDate = endControl.valueProperty();
		// Recomputed lazily whenever either end changes; the label therefore follows both manual
		// edits and scope recalculation without extra wiring.
		text = Bindings.createStringBinding(
				() -> createText(startDate.getValue(), endDate.getValue())
				, startDate, endDate);

		// The leading null entry means no fixed scope; manualDateSelection below is true exactly
		// while it is selected.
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
		// While true, the pickers are enabled and the scope selectors disabled; picking any scope
		// flips both sides.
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

		// Pickers are editable only in free selection, because any fixed scope overwrites their
		// values on the next recalculation.
		startControl.disableProperty().bind(manualDateSelection.not());
		endControl.disableProperty().bind(manualDateSelection.not());
		months.disableProperty().bind(manualDateSelection);
		days.disableProperty().bind(manualDateSelection);
		years.disableProperty().bind(manualDateSelection);
		// The year selector is shown for every fixed scope except DAY, which is always resolved
		// backwards from today and ignores the year.
		years.visibleProperty().bind(selectedInterval.isNotEqualTo(DateIntervals.DAY).and(selectedInterval.isNotNull()));
		yearEndingLabel.visibleProperty().bind(selectedInterval.isEqualTo(DateIntervals.YEAR));
		quarters.visibleProperty().bind(selectedInterval.isEqualTo(DateIntervals.QUARTER));
		months.visibleProperty().bind(selectedInterval.isEqualTo(DateIntervals.MONTH));
		week.visibleProperty().bind(selectedInterval.isEqualTo(DateIntervals.WEEK));
		days.visibleProperty().bind(selectedInterval.isEqualTo(DateIntervals.DAY));

		// Preselects every selector so the first recalculation finds values: the first weekday,
		// the current month and the current week number under the default locale's week rules.
		years.getSelectionModel().selectFirst();
		quarters.getSelectionModel().selectFirst();
		days.getSelectionModel().selectFirst();
		months.getSelectionModel().select(LocalDate.now().getMonth());
		week.getSelectionModel().select(Integer.valueOf(LocalDate.now().get(WeekFields.of(Locale.getDefault()).weekOfYear())));

		// Shared by the scope and every selector; does nothing in free selection, so manual picker
		// values are kept until a scope is chosen.
		InvalidationListener recalculateDates = (o) -> {
			DateIntervals n = interval.getSelectionModel().getSelectedItem();
			if (n != null) {
				Integer yearEnding = years.getValue();
				if (yearEnding == null) yearEnding = LocalDate.now().getYear();
				// Month in which the configured year starts, defaulting to January; it shifts the
				// year and quarter boundaries.
				int newYearMonth = MagicProperties.getProperty("global.sales.year_end_month", 1);
				log.debug("Recalculate Dates");
				LocalDateTime start;
				LocalDateTime end;

				switch (n) {
				case DAY: {
					DayOfWeek dow = days.getValue();
					// step back to the most recent occurrence of the chosen weekday
					start = LocalDateTime.now().with(LocalTime.MIN);
					// Walks back from today's midnight to the chosen weekday; if today is
					// Wednesday and Monday is chosen, start is two days ago, and if today matches,
					// start is today.
					while (start.getDayOfWeek() != dow) {
						start = start.minusDays(1);
					}
					end = start.plusDays(1);
					break;
				}
				case QUARTER: {
					int q = quarters.getSelectionModel().getSelectedIndex() + 1;
					Pair<LocalDateTime, LocalDateTime> dates = LocalDateUtils.getQuaterDateTimes(q, newYearMonth, yearEnding);
					start = dates.left;
					end = dates.right;
					break;
				}
				case YEAR: {
					// With a year-start month of 4 and year ending 2024, end is 2024-04-01 and
					// start 2023-04-01; with month 1 the end moves to 2025-01-01, so the range is
					// calendar 2024.
					end = LocalDateTime.of(LocalDate.of(newYearMonth > 1 ? yearEnding : yearEnding + 1, newYearMonth, 1), LocalTime.MIDNIGHT);
					start = end.minusYears(1);
					break;
				}
				case WEEK:
					Integer w = week.getValue();
					if (w == null) w = LocalDate.now().get(WeekFields.of(Locale.getDefault()).weekOfYear());
					start = LocalDateTime.of(LocalDate.now(), LocalTime.MIDNIGHT);
					// Sets the year, then the week number under the default locale's week fields,
					// keeping today's weekday until the next step.
					start = start.withYear(yearEnding).with(WeekFields.of(Locale.getDefault()).weekOfYear(), w);
					// Applies the locale's first day of week as a DayOfWeek adjuster, then the
					// range runs one week from there.
					start = start.with(WeekFields.of(Locale.getDefault()).getFirstDayOfWeek());
					end = start.plusWeeks(1);
					break;
				default: { // case MONTH:
					Month m = months.getValue();
					if (m == null) m = LocalDate.now().getMonth();
					// The month is taken within the selected year, not shifted by the year-start
					// month.
					start = LocalDateTime.of(LocalDate.of(yearEnding, m, 1), LocalTime.MIDNIGHT);
					end = start.plusMonths(1);
					break;
				}
				}
				log.exit(start);
				log.exit(end);
				startDate.setValue(start);
				endDate.setValue(end);
			}
		};
		
		// Selecting the null scope before the listeners are attached means construction does not
		// trigger a recalculation.
		interval.getSelectionModel().select(0);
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
		add(yearEndingLabel, 3, 0);
		// Column 3 stacks five nodes in one cell; the visibility bindings above leave at most one
		// of them shown at a time.
		add(quarters, 3, 0);
		add(week, 3, 0);
		add(months, 3, 0);
		add(days, 3, 0);
		add(years, 4, 0);
		add(new Label("Start"), 0, 1);
		add(startControl, 1, 1);
		add(new Label("End"), 2, 1);
		add(endControl, 3, 1, 2, 1);

		// The initial free range runs from the first of this month to now; because the end is not
		// midnight, the label uses the full date-time format.
		startDate.setValue(LocalDateTime.now().withDayOfMonth(1).with(LocalTime.MIDNIGHT));
		endDate.setValue(LocalDateTime.now().withNano(0));
	}

	public static String createText(StartEndDates<LocalDateTime> dates) {
		return createText(dates.getStartDate(), dates.getEndDate());
	}

	/**
	 * Classifies the span by shape, trying year, month, three months, day and week in turn, and
	 * falls back to listing both ends.
	 */
	public static String createText(LocalDateTime start, LocalDateTime end) {
		// Only midnight-to-midnight spans can match a named shape; any other time of day goes
		// straight to the full format at the end.
		if (start.toLocalTime().equals(LocalTime.MIN) && end.toLocalTime().equals(LocalTime.MIN)) {
			int newYearMonth = MagicProperties.getProperty("global.sales.year_end_month", 1);

			if (start.getDayOfMonth() == 1 && end.getDayOfMonth() == 1) {
				if (start.plusYears(1).equals(end)) {
					// A year starting in the configured year-start month is labelled by its year
					// ending from LocalDateUtils; any other year-long span gives text such as
					// "Mar-23 + 1y".
					if (start.getMonthValue() == newYearMonth) return "Y/End " + LocalDateUtils.getYearEnding(start.toLocalDate(), newYearMonth);
					return String.format("%tb-%<ty + 1y", start);
				} else if (start.plusMonths(1).equals(end)) {
					return String.format("%tb-%<ty", start);
				} else if (start.plusMonths(3).equals(end)) {
					// A three-month span gets a quarter name only when it begins on a quarter
					// boundary of the configured year, otherwise it is shown as a month plus 3m.
					if (LocalDateUtils.testQuarterStart(start.toLocalDate(), newYearMonth)) {
						int q = LocalDateUtils.getQuarter(start.toLocalDate(), newYearMonth);
						int year = LocalDateUtils.getYearEnding(start.toLocalDate(), newYearMonth);
						switch (q) {
						case 1:  return "1st Quarter " + year;
						case 2:  return "2nd Quarter " + year;
						case 3:  return "3rd Quarter " + year;
						// Covers the fourth quarter and any other number getQuarter returns.
						default: return q + "th Quarter " + year;
						}
					} else {
						return String.format("%tb-%<ty + 3m", start);
					}
				} else {
					return String.format("%tb-%<ty - %tb-%<ty", start, end);
				}
			} else {
				if (start.plusDays(1).equals(end)) {
					return String.format("%td-%<tb-%<ty", start);
				} else if (start.plusWeeks(1).equals(end)) {
					// A Monday-started week is shown as "Week n" using the default locale's week
					// numbering; other seven-day spans show their start plus 1w.
					if (start.getDayOfWeek() == DayOfWeek.MONDAY) {
						return "Week " + start
								.get(WeekFields.of(Locale.getDefault()).weekOfYear());
					} else {
						return String.format("%td-%<tb-%<ty + 1w", start);
					}
				} else {
					return String.format("%td-%<tb-%<ty -- %td-%<tb-%<ty", start, end);
				}
			}
		} else {
			// Shows both ends with seconds, e.g. "01-Mar-24 00:00:00 -- 15-Mar-24 10:30:12" in an
			// English locale.
			return String.format("%1$td-%1$tb-%1$ty %1$tT -- %2$td-%2$tb-%2$ty %2$tT", start, end);
		}
	}
	
}
