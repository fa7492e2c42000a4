/*
 * Picks a month and a year with two combo boxes and exposes their combination as a binding. The
 * binding gives the first day of the chosen month and is recomputed whenever either combo changes.
 * The constructor starts it at the current month.
 */
package uk.wellarix.mediamagic.fx.control;

import java.time.LocalDate;
import java.time.Month;
import java.util.Arrays;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.ObjectBinding;
import javafx.collections.FXCollections;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;

import uk.wellarix.mediamagic.fx.converters.MixedStringConverter;

public class MonthPicker extends HBox {
	private ObjectBinding<LocalDate> value;

	private final ComboBox<Month> month = new ComboBox();
	private final ComboBox<Integer> year = new ComboBox();

	public MonthPicker() {
		super(5);
		getChildren().setAll(month, year);
		year.setPrefSize(Region.USE_COMPUTED_SIZE, Region.USE_COMPUTED_SIZE);
		int currentYear = LocalDate.now().getYear();
		// At most 100 years, counting back from the current year. When the current year minus 2000
		// is 25, the list holds 25 entries, running newest first down to 2001.
		int years = Math.min(100, currentYear - 2000);
		Integer[] yearList = new Integer[years];
		for (int i = 0; i < years; i++) {
			yearList[i] = currentYear - i;
		}
		year.setItems(FXCollections.observableList(Arrays.asList(yearList)));
		month.setItems(FXCollections.observableArrayList(Month.values()));
		month.setConverter(new MixedStringConverter<>());
		value = Bindings.createObjectBinding(this::calculateValue, month.valueProperty(), year.valueProperty());
		// Fills both combos so the binding can be evaluated. LocalDate.of cannot take a null year,
		// so evaluation fails while either combo is empty.
		setValue(LocalDate.now());
	}

	public ObjectBinding<LocalDate> valueProperty() {
		return value;
	}

	protected LocalDate calculateValue() {
		return LocalDate.of(year.getValue(), month.getValue(), 1);
	}
	
	public LocalDate getValue() {
		return value.get();
	}
	
	/**
	 * Sets month and then year, and the binding follows each change.
	 */
	public void setValue(Month month, int year) {
		this.month.setValue(month);
		this.year.setValue(year);
	}
	
	public void setValue(LocalDate date) {
		month.setValue(date.getMonth());
		year.setValue(date.getYear());
	}


}
