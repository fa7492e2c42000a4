package uk.wellarix.mediamagic.javapos;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.ImageIcon;

import uk.wellarix.mediamagic.core.annot.Worker;

/*******************************************************************************************************************
 * The LinePrinterOutput interface describes the contract that describes text that will be sent to a Line Printer such as a Thermal Printer.
 * 
 * <p>
 * Implementing this interface will turn an object into something that can be printed out.
 * </p>
 * <p>
 * This enables the object to be decoupled from the printing service that will be used; the difference is only in how the output is sent.
 * </p>
 * 
 */
public interface LinePrinterOutput {

	/**
	 * Each flag is a distinct bit so flags can be ORed, for example BOLD | CENTER = 33.
	 */
	public static final int BOLD = 1;
	public static final int ITALICS = 1 << 1;
	public static final int UNDERLINE = 1 << 2;
	public static final int EMPH = 1 << 3;

	/** |- prints the line to the left edge of the paper */
	public static final int LEFT = 1 << 4;

	/** -|- prints the line to the center paper */
	public static final int CENTER = 1 << 5;

	/** -| prints the line to the right edge of the paper */
	public static final int RIGHT = 1 << 6;

	/** prints the line as wide as it can (like in report writing) */
	public static final int FULL = 1 << 7;

	public static final int CONDENCED = 1 << 8;

	/** prints the line twice as wide as we normally can */
	public static final int DOUBLE_WIDE = 1 << 9;

	/** prints the line twice as tall as we normally can */
	public static final int DOUBLE_HEIGHT = 1 << 10;

	/** prints a barcode */
	public static final int BARCODE = 1 << 11;

	public static final int CUT = 1 << 12;

	public static final int UPPERLINE = 1 << 13;

	public static final int STRIKE_OUT = 1 << 14;

	/**
	 * returns the output as a list of Lines; each line is a flag and some text as a String
	 * 
	 * @return a list of Lines of text
	 * @throws Exception
	 *             when the output cannot be produced
	 */
	@Worker
	List<Line> getLinePrinterOutput() throws Exception;

	/**
	 * <p>
	 * a line will produce a print out you'd expect from a line printer. I.e. one line at a time with EOL at the end of each line
	 * </p>
	 * <p>
	 * String MUST NOT contain a New Line or CR Character as this will be the same as printing out more than 1 line.
	 * </p>
	 * <p>
	 * the attributes allows formatting; whether the line is bold, or left/center/right justified.
	 * </p>
	 * <p>
	 * Many attributes are possible; but many printers can only respond to a few; and this is accepted.
	 * </p>
	 */
	public static class Line {

		public final String text;
		public final int attr;

		/**
		 * @param attr
		 *            use the fields LEFT, CENTER, BOLD ... RIGHT to format the line
		 * @param text
		 *            the text that will be printed out as one line of text. If text contains carriage return have multiple lines turn off the {@code FULL} attribute and manually format the text.
		 *            Printing out text with a CR in it will result in two lines printed out and then possibly the carriage overflowing the width of the paper as the FULL attribute will cause one
		 *            very long line.
		 */
		public Line(int attr, String text) {
			// A null text becomes "", so text is never null.
			this.text = text == null ? "" : text;
			this.attr = attr;
		}

		/**
		 * @param attr
		 *            use the fields LEFT, CENTER, BOLD ... RIGHT to format the line
		 * @param text
		 *            a printf style format string. See {@link String#format(String, Object...)}
		 * @param args
		 *            formatted into {@code text} using {@link String#format(String, Object...)}
		 */
		public Line(int attr, String text, Object... args) {
			// A null format gives "" and the args are ignored. A call with only two arguments
			// picks the other constructor, so a '%' in that text is not formatted.
			this.text = text == null ? "" : String.format(text, args);
			this.attr = attr;
		}

		public boolean isAttributeSet(int flag) {
			// True if any bit of flag is set, so a mask of several flags matches when at least one
			// of them is present.
			return (attr & flag) > 0;
		}

		public String toString() {
			return text;
		}
	}

	/**
	 * <p>
	 * imageIcon is displayed on the Line Printer.
	 * </p>
	 * <p>
	 * Not all printers will be able to print an image.
	 * </p>
	 */
	public static class ImageLine extends Line {
		private final ImageIcon image;

		public ImageLine(ImageIcon image) {
			// Carries no text and no attributes; only the image is printed.
			super(0, "");
			this.image = image;
		}

		public ImageIcon getImage() {
			return image;
		}
	}

	public static class BarcodeLine extends Line {
		public BarcodeLine(String barcode) {
			// The barcode value travels as the line text, with no attributes.
			super(0, barcode);
		}
	}

	/**
	 * Builds fixed-width columns into Lines. Each add fills the next column and the last column
	 * completes the line. With columns (5, 3), adding "ab" then "1234" gives "ab    123": "ab"
	 * padded to 5, a separating space, then "123".
	 */
	public static class TextTable {
		final int[] columns;
		ArrayList<Line> lines = new ArrayList<>();
		StringBuilder text = new StringBuilder();

		int col = 0;

		int attr = 0;

		public TextTable(int... columns) {
			this.columns = columns;
		}

		public void addTitle(String... title) {
			// The title count must match the column count so the title fills exactly one line.
			if (title.length != columns.length)
				throw new IllegalArgumentException();
			// The previous attribute is restored after the bold, underlined title row.
			int oldAttr = attr;
			setAttr(BOLD | UNDERLINE);
			for (String t : title) {
				add(t);
			}
			setAttr(oldAttr);
		}

		public void setAttr(int i) {
			this.attr = i;
		}

		public List<Line> getPage() {
			return lines;
		}

		public int getPageLength() {
			return lines.size();
		}

		public void clearPage() {
			lines.clear();
		}

		public void add(String format, Object... values) {
			String s = String.format(format, values);
			add(s);
		}

		public void addCommaSep(Object... ss) {
			StringBuilder sb = new StringBuilder();
			for (Object s : ss) {
				if (sb.length() > 0)
					sb.append(",");
				if (s == null)
					sb.append("");
				else
					sb.append(s.toString());
			}
			add(sb);
		}

		public void addCurrency(BigDecimal d) {
			if (d == null) {
				add("");
			} else {
				// Width is two less than the column. For a 10-wide column, 12.5 is formatted
				// "%8.2f" to "   12.50" and then padded to 10.
				add("%" + (columns[col] - 2) + ".2f", d);
			}
		}

		public void addDate(Date d) {
			if (d == null) {
				add("");
			} else {
				// Day, month and two-digit year, for example 05/03/24.
				add("%td/%<tm/%<ty", d);
			}
		}

		public void add(Integer d) {
			if (d == null) {
				add("");
			} else {
				// Right-aligned to the full column width.
				add("%" + columns[col] + "d", d);
			}
		}

		public void add(String s) {
			if (s == null) {
				add(new StringBuilder());
			} else {
				add(new StringBuilder(s));
			}
		}

		public void add(StringBuilder s) {
			// Text is truncated or space-padded to exactly the column width. The separator is
			// added after every column except the last.
			int colLen = columns[col];
			if (s.length() > colLen) {
				s.delete(colLen, s.length());
			}
			while (s.length() < colLen) {
				s.append(" ");
			}
			text.append(s);
			col++;
			if (col >= columns.length) {
				newLine();
			} else {
				text.append(" ");
			}
		}

		public void newLine() {
			col = 0;
			// The attribute current at this moment applies to the whole line. Calling this mid-row
			// flushes a partial row.
			lines.add(new Line(attr, text.toString()));
			text = new StringBuilder();
		}

		public void setLastAttr(int attr) {
			int size = lines.size();
			if (size <= 0)
				return;
			// Line is immutable, so the last line is replaced rather than changed.
			Line l = lines.remove(size - 1);
			lines.add(new Line(attr, l.text));
		}

		public int getLastAttr() {
			int size = lines.size();
			if (size <= 0)
				return 0;
			return lines.get(size - 1).attr;
		}
	}
}
