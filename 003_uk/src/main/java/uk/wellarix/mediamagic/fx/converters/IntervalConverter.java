/*
 * Converts a Long interval to and from human-readable time text through HumanTime, with empty text
 * giving null and null giving empty text.
 */
package uk.wellarix.mediamagic.fx.converters;

import javafx.util.StringConverter;

import uk.wellarix.mediamagic.core.utils.Strings;
import uk.wellarix.mediamagic.core.data.format.HumanTime;

public class IntervalConverter extends StringConverter<Long> {

	@Override public Long fromString(String string) {
		if (Strings.isEmpty(string)) {
			return null;
		}
		HumanTime time = HumanTime.eval(string);
		
		return time.longValue();
	}

	@Override public String toString(Long object) {
		if (object == null) {
			return "";
		}
		return HumanTime.exactly(object);
	}
	
	

}
