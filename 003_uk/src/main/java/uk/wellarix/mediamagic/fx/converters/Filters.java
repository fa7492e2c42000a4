/*
 * Builds TextFormatter change filters that rewrite or reject typed text, binds a formatter one way
 * to an observable value, and makes text fields around a formatter.
 */
package uk.wellarix.mediamagic.fx.converters;

import java.util.function.UnaryOperator;

import javafx.beans.value.ObservableValue;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.TextFormatter.Change;
import javafx.util.StringConverter;

public class Filters {

	String EMAIL_REGEXP_RFC = "[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*" +
							  "@" +
							  "(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?";
	
	public static final UnaryOperator<Change> toLowerCase() {
		return c -> {
			// Only inserted or replacement text is changed; pure deletions pass through untouched.
			if (c.isReplaced() || c.isAdded()) {
				c.setText(c.getText().toLowerCase());
			}
			return c;
		};
	}

	public static final UnaryOperator<Change> emailAddress() {
		return toLowerCase();
	}
	
	public static final UnaryOperator<Change> width(final int maxWidth) {
		return c -> {
			// The limit applies to the field's whole text after the edit, not just the inserted
			// part.
			if (c.getControlNewText().length() > maxWidth) {
				c.setText("");
				// Emptying the text and collapsing the range to its start turns the edit into a
				// no-op, so the field keeps its old text.
				c.setRange(c.getRangeStart(),c.getRangeStart());
			}
			return c;
		};
	}
	
	
	
	
	public static final UnaryOperator<Change> toUpperCase() {
		return c -> {
			if (c.isReplaced() || c.isAdded()) {
				c.setText(c.getText().toUpperCase());
			}
			return c;
		};
	}
	
	/**
	 * Upper-cases first, then hands the change to thenApply, so toUpperCase(width(3)) checks the
	 * length of the upper-cased result.
	 */
	public static final UnaryOperator<Change> toUpperCase(UnaryOperator<Change> thenApply) {
		return c -> {
			if (c.isReplaced() || c.isAdded()) {
				c.setText(c.getText().toUpperCase());
			}
			return thenApply.apply(c);
		};
	}
	
	public static final UnaryOperator<Change> percent() {
		return c -> {
			if ((c.isReplaced() || c.isAdded()) 
					&& !c.getText().matches("[0-9-\\.\\/\\*\\+%]+")) {
				c.setText("");
				c.setRange(c.getRangeStart(),c.getRangeStart());
			}
			return c;
		};
	}
	
	public static final UnaryOperator<Change> numeric() {
		return c -> {
			if ((c.isReplaced() || c.isAdded()) 
					&& !c.getText().matches("[0-9-\\.\\/\\*\\+]+")) {
				c.setText("");
				c.setRange(c.getRangeStart(),c.getRangeStart());
			}
			return c;
		};
	}
	
	
	/**
	 * The formatter starts with the value's current content and follows its later changes, but
	 * edits in the field are not written back to the value.
	 */
	public static <T> TextFormatter<T> bind(StringConverter<T> conv, UnaryOperator<Change> filter, ObservableValue<T> value) {
		TextFormatter<T> formatter = new TextFormatter<>(conv, value.getValue(), filter);
		value.addListener((obs, oldValue, newValue) -> formatter.setValue(newValue));
		return formatter;

	}
	
	public static TextField of(TextFormatter<?> formatter, int cols) {
		return of(formatter, null, cols);
	}

	public static TextField of(TextFormatter<?> formatter, String prompt, int cols) {
		TextField field = new TextField();
		field.setPromptText(prompt);
		field.setPrefColumnCount(cols);
		field.setTextFormatter(formatter);
		// A bound value property cannot be set, so a field over a bound formatter is made
		// read-only.
		if (formatter.valueProperty().isBound()) {
			field.setEditable(false);
		}
		return field;
	}

	
}
