/*
 * Converts text to File and back through File's path, with null text giving null and a null file
 * giving empty text.
 */
package uk.wellarix.mediamagic.fx.converters;

import java.io.File;

import javafx.util.StringConverter;

public class FileConverter extends StringConverter<File> {
	
	@Override public File fromString(String string) {
		return string == null ? null : new File(string);
	}

	@Override public String toString(File object) {
		return object == null ? "" : object.getPath();
	}
	
}
