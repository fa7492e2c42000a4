package uk.wellarix.mediamagic.fx.converters;

import javafx.util.StringConverter;

import uk.wellarix.mediamagic.common.util.CheckSumUtils;

/**
 * Converts an object that can be validated (and potentially corrected) by the {@link CheckSumUtils} into a validated String.
 */
public class CheckStringConverter extends StringConverter<String> {

	@Override
	public String fromString(String str) {
		if (str == null || str.length() == 0) {
			return null;
		}

		// A slash in the second-to-last position marks text that already carries its one-character
		// checksum. Such text is validated, not armored again.
		if (str.length() > 1 && str.charAt(str.length() - 2) == '/') {
			// already armored
			if (CheckSumUtils.isValid(str)) {
				return str;
			}

			// armored but with an invalid checksum
			return null;
		}

		// Text that armor cannot read as a number gives null rather than an error.
		try {
			return CheckSumUtils.armor(str);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	@Override
	public String toString(String obj) {
		if (obj == null) {
			return "";
		}

		return obj;
	}

}
