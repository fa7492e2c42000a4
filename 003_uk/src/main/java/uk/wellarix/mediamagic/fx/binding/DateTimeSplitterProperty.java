/*
 * Presents a separate date property and time property as one read-write LocalDateTime value.
 * Reading combines the two parts through a binding that recomputes when either part is
 * invalidated. Writing splits the given value back into the two parts. Bean and name are only
 * stored, for getBean and getName. bind with an observable is refused, and the property counts as
 * bound whenever either part is bound, which also blocks set.
 */
package uk.wellarix.mediamagic.fx.binding;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WritableObjectValue;

public class DateTimeSplitterProperty extends ObjectBinding<LocalDateTime> implements Property<LocalDateTime>, WritableObjectValue<LocalDateTime> {

    private ObjectProperty<LocalDate> date = new SimpleObjectProperty<LocalDate>(this,"date");

    public final ObjectProperty<LocalDate> dateProperty() { return date; }

    public final LocalDate getDate() { return dateProperty().get(); }

    public final void setDate(LocalDate date) { dateProperty().set(date); }


    private ObjectProperty<LocalTime> time = new SimpleObjectProperty<LocalTime>(this,"time");

    public final ObjectProperty<LocalTime> timeProperty() { return time; }

    public final LocalTime getTime() { return timeProperty().get(); }

    public final void setTime(LocalTime time) { timeProperty().set(time); }


    final Object bean;
    final String name;

    public DateTimeSplitterProperty() {
        this(null,null);
    }

    public DateTimeSplitterProperty(Object bean, String name) {
        super();
        this.bean = bean;
        this.name = name;
        // Registers date and time as dependencies, so changing either one marks the combined value
        // invalid and the next get calls computeValue.
        bind(new Observable[]{date, time});
    }

    @Override
    protected LocalDateTime computeValue() {
        LocalDate date = this.date.get();
        LocalTime time = this.time.get();
        // A missing date yields null whatever the time is; a missing time defaults to midnight, so
        // a date with no time reads as that date at 00:00.
        if (date == null) {
            return null;
        } else if (time == null) {
            time = LocalTime.of(0, 0);
        }
        return date.atTime(time);
    }

    @Override
    public void setValue(LocalDateTime value) {
        set(value);
    }


    @Override
    public void set(LocalDateTime dateTime) {
        if (isBound()) {
            throw new RuntimeException("A bound value cannot be set.");
        }

        // Null clears both parts, which then reads back as null; otherwise the parts are set one
        // after the other, so the binding is invalidated twice.
        if (dateTime == null) {
            date.set(null);
            time.set(null);
        } else {
            date.set(LocalDate.from(dateTime));
            time.set(LocalTime.from(dateTime));
        }
    }

    @Override
    public void bindBidirectional(Property<LocalDateTime> other) {
        // The JavaFX bidirectional binding writes into this property through setValue, and so
        // through set, which splits the value.
        Bindings.bindBidirectional(this,other);
    }

    @Override
    public void unbindBidirectional(Property<LocalDateTime> other) { Bindings.unbindBidirectional(this,other); }

    @Override
    public Object getBean() {
        return bean;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isBound() {
        return time.isBound() || date.isBound();
    }

    @Override
    public void unbind() {

    }

    @Override
    public void bind(ObservableValue<? extends LocalDateTime> observable) {
        throw new UnsupportedOperationException("Cannot bind this type of property");
    }
}
