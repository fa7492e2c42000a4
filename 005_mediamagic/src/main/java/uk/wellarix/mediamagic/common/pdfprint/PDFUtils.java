package uk.wellarix.mediamagic.common.pdfprint;

import com.lowagie.text.Chunk;
import com.lowagie.text.Font;

/**
 * Static font and text helpers for PDF parts that are built outside a printer.
 */
public class PDFUtils {

	public static final float DEFAULT_FONT_SIZE = 10.0f;

	private static final Font DEFAULT_FONT = new Font(Font.HELVETICA, DEFAULT_FONT_SIZE, Font.NORMAL);

	private PDFUtils() {
	}

	public static Font getFont() {
		// Each call returns a copy, so callers can change its style or size without changing the
		// shared default.
		return new Font(DEFAULT_FONT);
	}

	public static Font getFont(int style) {
		Font f = getFont();
		f.setStyle(style);
		return f;
	}

	public static Font getFont(float size) {
		Font f = getFont();
		f.setSize(size);
		return f;
	}

	public static Font getFont(float size, int style) {
		Font f = getFont();
		f.setStyle(style);
		f.setSize(size);
		return f;
	}

	/**
	 * Applies the amount as the horizontal scaling of the chunk
	 */
	public static Chunk compressX(float amount, Chunk c) {
		// A null chunk gives null rather than throwing.
		if (c == null) return null;
		c.setHorizontalScaling(amount);
		return c;
	}
}
