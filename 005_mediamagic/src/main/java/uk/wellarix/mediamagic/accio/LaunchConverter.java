/*
 * Shows a launcher class as the value of its LauncherName annotation, or its simple name when the
 * annotation is absent, and null for a null class. fromString always returns null, so the
 * converter only supports display, not parsing text back into a class.
 */
package uk.wellarix.mediamagic.accio;

import javafx.util.StringConverter;

import uk.wellarix.mediamagic.accio.pref.LauncherBase;
import uk.wellarix.mediamagic.accio.pref.LauncherName;

class LaunchConverter extends StringConverter<Class<? extends LauncherBase>> {

	@Override
	public String toString(Class<? extends LauncherBase> object) {
		if (object == null) return null;
		LauncherName name = object.getAnnotation(LauncherName.class);
		if (name == null) return object.getSimpleName();
		return name.value();
	}

	@Override
	public Class<? extends LauncherBase> fromString(String string) {
		return null;
	}

}
