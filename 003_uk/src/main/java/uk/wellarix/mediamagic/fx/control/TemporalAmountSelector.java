/*
 * Lets the user pick a time span as a count plus a unit and keeps it in sync with the control's
 * value property. The skin pairs a spinner for the count with a combo box of the control's units.
 * Editing either one rebuilds the value, and a new value is split back into a unit and a count.
 * Calendar units (days, weeks, months, years) give a Period; every other unit gives a Duration.
 */
package uk.wellarix.mediamagic.fx.control;

import java.time.Duration;
import java.time.Period;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAmount;
import java.time.temporal.TemporalUnit;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Skin;
import javafx.scene.control.SkinBase;
import javafx.scene.control.Spinner;
import javafx.scene.layout.HBox;

import uk.wellarix.mediamagic.fx.binding.BindUtils;

/** A control to select a temporal amount (a Duration or a Period) using a combo box of
 * possible units and a spinner for the value.
 */
public class TemporalAmountSelector extends Control {
    private ObjectProperty<TemporalAmount> value = new SimpleObjectProperty<>();
    /**
     * Each control starts with its own list holding every ChronoUnit, so changing one control's
     * list does not affect another.
     */
    private ObjectProperty<ObservableList<TemporalUnit>> units = new SimpleObjectProperty<>(FXCollections.observableArrayList(ChronoUnit.values()));

    /**
     * The value of the selector.
     * @return the value property
     */
    public final ObjectProperty<TemporalAmount> valueProperty() {
        return value;
    }

    /**
     * Gets the value for the duration field.
     * @return the current shown duration
     */
    public final TemporalAmount getValue() {
        return valueProperty().get();
    }
    /**
     * Set the value to show and update the spinner
     * @param value duration to show
     */
    public final void setValue(Duration value) {
        valueProperty().set(value);
    }

    /**
     * The units that should be shown. Default is all units. ChronoUnit.NANOS, ChronoUnit.MICROS, ChronoUnit.HALF_DAYS
     * and ChronoUnit.FOREVER should probably generally be excluded.
     * @return the units property
     */
    public final ObjectProperty<ObservableList<TemporalUnit>> unitsProperty() {
        return units;
    }

    /**
     * Gets the units for the duration field.
     * @return the current shown units
     */
    public final ObservableList<TemporalUnit> getUnits() {
        return unitsProperty().get();
    }
    /**
     * Set the units to show
     * @param units units to show
     */
    public final void setUnits(final ObservableList<TemporalUnit> units) {
        unitsProperty().set(units);
    }

    /**
     * Set the units to show
     * @param units units to show
     */
    public final void setUnits(final TemporalUnit... units) {
        // Wraps the varargs in a new observable list, so the caller's array is not watched for
        // later changes.
        unitsProperty().set(FXCollections.observableArrayList(units));
    }

    @Override
    protected Skin<?> createDefaultSkin() {
        return new TemporalAmountSelectorSkin(this);
    }

    private static class TemporalAmountSelectorSkin extends SkinBase<TemporalAmountSelector> {
        private ComboBox<TemporalUnit> unit = new ComboBox<>();
        private Spinner<Long> amount = new Spinner<>();
        public TemporalAmountSelectorSkin(TemporalAmountSelector control) {
            super(control);

            // This listener is added before the bind on the next statement. The bind replaces the
            // combo box's items and so fires it, which selects the first unit and redisplays the
            // value.
            unit.itemsProperty().addListener((InvalidationListener)o->{
                if (unit.getValue() == null) unit.getSelectionModel().selectFirst();
                onSetValue();
            });
            unit.itemsProperty().bind(control.unitsProperty());
            amount.setValueFactory(new LongValueFactory(0L, 100L, 1L));
            getChildren().add(new HBox(5, amount, unit));
            // One handler serves all three sources. invalidated() tells a change of the control's
            // value apart from a user edit by checking which observable fired.
            BindUtils.addNonRecursive(this::invalidated, unit.valueProperty(), amount.valueProperty(), control.value);
            onSetValue();
        }
        private void invalidated(Observable o) {
            if (o == getSkinnable().value) onSetValue();
            else {
                TemporalUnit temporalUnit = unit.getValue();
                Long amount = this.amount.getValue();
                TemporalAmount value;
                // Calendar units become a Period, and Math.toIntExact throws ArithmeticException
                // if the count is outside the int range. Any other unit multiplies that unit's
                // fixed Duration, so 90 with MINUTES gives PT1H30M.
                if (temporalUnit == ChronoUnit.DAYS) value = Period.ofDays(Math.toIntExact(amount));
                else if (temporalUnit == ChronoUnit.WEEKS) value = Period.ofWeeks(Math.toIntExact(amount));
                else if (temporalUnit == ChronoUnit.MONTHS) value = Period.ofMonths(Math.toIntExact(amount));
                else if (temporalUnit == ChronoUnit.YEARS) value = Period.ofYears(Math.toIntExact(amount));
                else value = temporalUnit.getDuration().multipliedBy(amount);
                getSkinnable().valueProperty().set(value);
            }
        }
        private void onSetValue() {
            TemporalAmount temporalAmount = getSkinnable().getValue();
            // A null value clears the unit selection and shows a count of 0.
            if (temporalAmount == null) {
                unit.setValue(null);
                amount.getValueFactory().setValue(0L);
            } else {
                // This is only a fallback. For a Duration the first unit is SECONDS, and for a
                // Period it is YEARS.
                TemporalUnit temporalUnit = temporalAmount.getUnits().get(0);
                long shown = temporalAmount.get(temporalUnit);
                if (temporalAmount instanceof Duration) {
                    Duration duration = (Duration) temporalAmount;
                    // The unit already selected is kept if it divides the Duration exactly. With
                    // MINUTES selected, 7200 s shows as 120 minutes rather than 2 hours.
                    Long count = unitCount(duration, unit.getValue());
                    if (count != null) {
                        temporalUnit = unit.getValue();
                        shown = count;
                    } else if (unit.getItems() != null) {
                        for (TemporalUnit u : unit.getItems()) {
                            Long c = unitCount(duration, u);
                            if (c != null && (count == null || Math.abs(c) < Math.abs(count))) {
                                count = c;
                                temporalUnit = u;
                                shown = c;
                            }
                        }
                    }
                } else {
                    // A Period shows only its first non-zero field, in years, months, days order.
                    // For example, 3 months and 10 days shows as MONTHS 3.
                    for (TemporalUnit u : temporalAmount.getUnits()) {
                        if (temporalAmount.get(u) != 0) {
                            temporalUnit = u;
                            shown = temporalAmount.get(u);
                            break;
                        }
                    }
                }
                unit.setValue(temporalUnit);
                amount.getValueFactory().setValue(shown);
            }
        }
        /**
         * Returns how many whole temporalUnits make up the duration, or null if they do not divide
         * it exactly or the unit is null.
         */
        private static Long unitCount(Duration duration, TemporalUnit temporalUnit) {
            if (temporalUnit == null) return null;
            Duration unitDuration = temporalUnit.getDuration();
            // For units of whole seconds, such as HOURS (3600 s), 7200 s gives 2, while 5400 s or
            // any duration with leftover nanos gives null.
            if (unitDuration.getSeconds() > 0 && unitDuration.getNano() == 0) {
                if (duration.getNano() != 0 || duration.getSeconds() % unitDuration.getSeconds() != 0) return null;
                return duration.getSeconds() / unitDuration.getSeconds();
            }
            // For sub-second units that divide one second evenly, such as MILLIS, 1.5 s gives
            // 1*1000 + 500000000/1000000 = 1500.
            if (unitDuration.getSeconds() == 0 && unitDuration.getNano() > 0 && 1_000_000_000 % unitDuration.getNano() == 0) {
                int nanos = unitDuration.getNano();
                if (duration.getNano() % nanos != 0) return null;
                return duration.getSeconds() * (1_000_000_000 / nanos) + duration.getNano() / nanos;
            }
            // Any unit whose length mixes seconds and nanos, such as FOREVER, is never matched.
            return null;
        }
    }
}
