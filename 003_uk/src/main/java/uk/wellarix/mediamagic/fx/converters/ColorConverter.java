/*
 * Converts JavaFX colors to and from text. Parsing goes through Color.valueOf, with null passing
 * through, and formatting produces an rgba(...) string.
 */
package uk.wellarix.mediamagic.fx.converters;

import javafx.scene.paint.Color;
import javafx.util.StringConverter;

@SuppressWarnings("restriction")
public class ColorConverter extends StringConverter<Color> {

	@Override
	public Color fromString(String s) {
		return valueOf(s);
	}

	@Override
	public String toString(Color c) {
		if (c == null)
			return null;
		return toRGBA(c);
	}

	public static Color valueOf(String s) {
		if (s == null)
			return null;
		return Color.valueOf(s);
	}

	/**
	 * Each channel is scaled to 0–255 and truncated, so opacity 0.5 gives 127, written as 7f.
	 */
	public static String toWeb(Color c) {
		int green = (int) (c.getGreen() * 255);
		int red = (int) (c.getRed() * 255);
		int blue = (int) (c.getBlue() * 255);
		int alpha = (int) (c.getOpacity() * 255);
		// each component as two hex digits
		return String.format("#%02x%02x%02x%02x", red, green, blue, alpha);
	}

	public static String toRGBA(Color c) {
		int green = (int) (c.getGreen() * 255);
		int red = (int) (c.getRed() * 255);
		int blue = (int) (c.getBlue() * 255);
		double alpha = c.getOpacity();
		// Alpha stays a fraction, so Color.RED gives "rgba(255, 0, 0, 1.0)".
		return "rgba(" + red + ", " + green + ", " + blue + ", " + alpha + ")";
	}

}
