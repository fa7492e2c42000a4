/*
 * Describes a date or time range as observable start and end values plus observable text, with
 * default getters reading current values and apply methods deriving shifted copies.
 */
package uk.wellarix.mediamagic.fx.control;

import java.time.temporal.Temporal;
import java.util.function.BiFunction;
import java.util.function.UnaryOperator;

import javafx.beans.value.ObservableStringValue;
import javafx.beans.value.ObservableValue;

import uk.wellarix.mediamagic.fxcommon.ObservableConstant;

public interface StartEndDates<T extends Temporal> {
    ObservableValue<T> startDateProperty();
    ObservableValue<T> endDateProperty();
    ObservableStringValue textProperty();

    default T getStartDate() {
        return startDateProperty().getValue();
    }

    default T getEndDate() {
        return endDateProperty().getValue();
    }

    default String getText() {
        return textProperty().getValue();
    }

    /**
     * Applies op once to the current start and end, even when null; the copy holds the results as
     * constants, so later changes here never reach it, yet its text still follows this range's
     * live textProperty. E.g. op d -> d.plusDays(1) on a LocalDate range gives ends one day later
     * but unchanged text.
     */
    default StartEndDates<T> apply(UnaryOperator<T> op) {
        T start = op.apply(getStartDate());
        T end = op.apply(getEndDate());
        return new StartEndDates<T>() {
            @Override
            public ObservableValue<T> startDateProperty() {
                return ObservableConstant.of(start);
            }

            @Override
            public ObservableValue<T> endDateProperty() {
                return ObservableConstant.of(end);
            }

            @Override
            public ObservableStringValue textProperty() {
                return StartEndDates.this.textProperty();
            }
        };
    }

    /**
     * Same as apply(op) with an extra argument, e.g. apply(LocalDate::plusWeeks, 1L) shifts both
     * ends by a week.
     */
    default <P> StartEndDates<T> apply(BiFunction<T, P, T> op, P arg) {
        T start = op.apply(getStartDate(), arg);
        T end = op.apply(getEndDate(), arg);

        return new StartEndDates<T>() {
            @Override
            public ObservableValue<T> startDateProperty() {
                return ObservableConstant.of(start);
            }

            @Override
            public ObservableValue<T> endDateProperty() {
                return ObservableConstant.of(end);
            }

            @Override
            public ObservableStringValue textProperty() {
                return StartEndDates.this.textProperty();
            }
        };
    }

}
