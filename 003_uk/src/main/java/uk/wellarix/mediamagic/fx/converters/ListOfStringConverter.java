/*
 * Converts a list of strings to comma-separated text and back, and adapts the same conversion to
 * ObservableList.
 */
package uk.wellarix.mediamagic.fx.converters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.util.StringConverter;

import uk.wellarix.mediamagic.core.utils.Strings;

public class ListOfStringConverter extends StringConverter<List<String>> {
	
	@Override public String toString(List<String> object) {
		if (object == null) {
			return "";
		}
		if (object.size() == 0) {
			return "";
		}
		
		StringBuilder buf = new StringBuilder();
		for(int i = 0; i < object.size(); i++) {
			if (i != 0) {
				buf.append(", ");
			}
			// A null element is written as the text "null", which fromString reads back as the
			// string "null", not as null.
			if (object.get(i) == null) {
				buf.append("null");
			}
			else {
				buf.append(String.valueOf(object.get(i)));
			}
		}
		return buf.toString();
	}

	@Override public List<String> fromString(String string) {
		if (Strings.isEmpty(string)) {
			// Empty input gives an immutable empty list, while other input gives a modifiable
			// ArrayList.
			return Collections.emptyList();
		}
		// Splits on commas plus any whitespace after them: "a, b,c" gives [a, b, c]; spaces before
		// a comma stay in the element.
		return new ArrayList<>(Arrays.asList(string.split(",\\s*")));
	}	

	/**
	 * Wraps this converter's results with FXCollections.observableList and formats any
	 * ObservableList the same way.
	 */
	public StringConverter<ObservableList<String>> asObservableList() {
		return new StringConverter<ObservableList<String>>() {

			@Override public ObservableList<String> fromString(String string) {
				return FXCollections.observableList(ListOfStringConverter.this.fromString(string));
			}

			@Override public String toString(ObservableList<String> object) {
				return ListOfStringConverter.this.toString(object);
			}
		};
				
	}

}
