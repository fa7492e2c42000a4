/*
 * Sends customer-facing pole display output through one static PoleDisplay that is chosen when the
 * display is opened. open() reads the device setting from MagicProperties, decodes it into
 * key/value attributes, and picks an Adapter by its "adapter" value. It then creates that adapter
 * by reflection and passes the whole attribute map to the display's own open. Every static print
 * method does nothing unless isOpen is true, so callers can call them whenever they like. The
 * nested Epson and Star classes turn lines into control-character strings for a 20-column display,
 * and StdOut keeps a small text grid that it echoes to standard output.
 */
package uk.wellarix.mediamagic.javapos;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.print.DocFlavor;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.common.util.XMLUtils;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.utils.ReflectUtils;
import uk.wellarix.mediamagic.core.utils.Strings;
import uk.wellarix.mediamagic.sql.MagicProperties;

public class LineDisplayManager {
	private static final Logger log = MLogger.log(LineDisplayManager.class);

	/**
	 * Bit flags meant to be OR-ed together, such as BOLD | CENTER = 17; nothing in this class
	 * reads them.
	 */
	public static final int BOLD = 1;
	public static final int ITALICS = 2;
	public static final int UNDERLINE = 4;
	public static final int EMPH = 8;
	public static final int LEFT = 0;
	public static final int CENTER = 16;
	public static final int RIGHT = 32;
	public static final int FULL = 64;
	public static final int CONDENCED = 256;
	public static final int DOUBLE_WIDE = 512;
	public static final int DOUBLE_HEIGHT = 1024;

	/**
	 * Keys in the decoded device setting. Only ADAPTOR_NAME is read here; the other keys stay in
	 * the map handed to PoleDisplay.open for the adapter to use.
	 */
	static final String ADDRESS = "addr", PORT = "port", ADAPTOR_NAME = "adapter", SERVICE_NAME = "name";

	@SuppressWarnings("unchecked")
	enum Adapter {
		Epson(Epson.class), Star(Star.class), StdOut(StdOut.class), Screen("uk.wellarix.mediamagic.fx.misc.ScreenPoleDisplay");

		/**
		 * Set for adapters whose class is referenced directly; in that case screenName is null,
		 * and for Screen the reverse holds.
		 */
		Class<? extends PoleDisplay> c;
		String screenName;

		Adapter(Class<? extends PoleDisplay> c) {
			this.c = c;
			this.screenName = null;
		}

		Adapter(String s) {
			this.c = null;
			this.screenName = s;
		}

		/**
		 * Uses the class reference when there is one; otherwise it resolves screenName with
		 * Class.forName, which throws ClassNotFoundException when that class is not on the
		 * classpath.
		 */
		PoleDisplay newInstance() throws IllegalAccessException, InstantiationException, NoSuchMethodException, IllegalArgumentException, InvocationTargetException, SecurityException, ClassNotFoundException {
			if (c != null) {
				return ReflectUtils.newInstance(c);
			} else {
				Class<?> c = Class.forName(screenName);
				return (PoleDisplay) ReflectUtils.newInstance(c);
			}
		}

	};

	static final DocFlavor DOC_FLAVOR = DocFlavor.BYTE_ARRAY.AUTOSENSE;

	/**
	 * The single display shared by every static method. It is null until open finds a configured
	 * adapter, and again after close.
	 */
	private static PoleDisplay lineDisplay = null;

	/**
	 * Only drops the reference. isOpen then returns false, so later print calls are silently
	 * ignored.
	 */
	public static void close() throws Exception {
		lineDisplay = null;
	}

	public static void open() throws Exception {
		// The empty default means a device with no setting falls through the blank check in open
		// and no display is created.
		String printerName = MagicProperties.getProperty("local.devices.customer_display", "");
		open(printerName);
	}

	/**
	 * <p>
	 * open a line display service
	 * </p>
	 * <p>
	 * Format is: {@code <name=STAR-SCD,adapter=Star>} or {@code <addr=10.0.0.111,port=9100,adapter=Epson>}
	 * </p>
	 * 
	 * @param printerName
	 *            comma separated list of key-value pairs with less-than and greater-than around <em>the entire String</em>.
	 * @throws Exception
	 *             when opening the display fails
	 */
	private static void open(String printerName) throws Exception {
		// A blank setting returns early and leaves any earlier lineDisplay in place.
		if (Strings.isBlank(printerName))
			return;// no printer configured for this device

		Map<String, String> attr = XMLUtils.decodeXMLTag(printerName);
		String adapter = attr.get(ADAPTOR_NAME);

		if (Strings.isBlank(adapter))
			return;// no adapter configured

		// The field is assigned before the device opens. If open throws, the reference stays set,
		// but isOpen still relies on the device's own state.
		lineDisplay = createAdaptor(adapter);
		lineDisplay.open(attr);
	}

	public static boolean isOpen() {
		// Both checks are needed: a display can be created yet fail to open, and then it must not
		// receive output.
		return lineDisplay != null && lineDisplay.isOpen();
	}

	private static PoleDisplay createAdaptor(String adaptorName) {
		// valueOf is case-sensitive, so "Star" matches and "star" does not. An unmatched name
		// throws IllegalArgumentException here, before the try, and that exception reaches the
		// caller of open.
		Adapter adapter = Adapter.valueOf(adaptorName);
		try {
			if (adapter != null)
				return adapter.newInstance();
			else {
				log.warn("Adaptor for line printer is null using default");
				return new Epson();
			}
		} catch (Exception e) {
			log.error("Unable to load adapter class {}", adapter);
			log.error("", e);
			return new Epson();
		}
	}

	public static void clearDisplay() throws Exception {
		if (!isOpen())
			return;
		lineDisplay.clearDisplay();
	}

	public static void printTwoLiner(String line1, String line2) {
		if (!isOpen())
			return;
		lineDisplay.printTwoLiner(line1, line2);
	}

	public static void printTotal(BigDecimal total) {
		if (!isOpen())
			return;
		// Delegates with an empty message; the overload checks isOpen again, which does no harm.
		printTotal("", total);
	}

	public static void printTotal(String message, BigDecimal total) {
		if (!isOpen())
			return;
		lineDisplay.printTotal(message, total);
	}

	public static void printChange(BigDecimal amount, BigDecimal change) {
		if (!isOpen())
			return;
		lineDisplay.printChange(amount, change);
	}

	public static void printDescription(String desc, BigDecimal price) {
		if (!isOpen())
			return;
		lineDisplay.printDescription(desc, price);
	}

	public static void printDescription(String desc, String packSize, BigDecimal price) {
		if (!isOpen())
			return;
		lineDisplay.printDescription(desc, packSize, price);
	}

	public static void printQuantity(String desc, BigDecimal qty, BigDecimal price) {
		if (!isOpen())
			return;
		lineDisplay.printQuantity(desc, qty, price);
	}

	/*******************************************************************************************************************
	 * nested classes that are specific to each adapter type
	 * 
	 ******************************************************************************************************************/

	public static class Epson extends PrintServicePoleDisplay {
		/**
		 * Commands are sent as text made of control characters; the trailing notes name each one.
		 */
		public static final String MOVE_LEFT = new String(new char[] { (char) 8 }); // BS
		public static final String MOVE_RIGHT = new String(new char[] { (char) 9 }); // TAB

		public static final String MOVE_DOWN = new String(new char[] { (char) 10 }); // LF
		public static final String MOVE_UP = new String(new char[] { (char) 31, (char) 10 }); // US LF

		public static final String CURSOR_HOME = new String(new char[] { (char) 11 }); // VT
		public static final String CLEAR_DISPLAY = new String(new char[] { (char) 12 }); // FF

		public static final String CURSOR_LEFT = new String(new char[] { (char) 13 }); // CR
		public static final String CURSOR_RIGHT = new String(new char[] { (char) 31, (char) 10 }); // US LF
		public static final String CLEAR_LINE = new String(new char[] { (char) 24 }); // CAN

		public static final String OVERWRITE_MODE = new String(new char[] { 0x1f, 0x01 });
		public static final String VERTICAL_SCROLL_MODE = new String(new char[] { 0x1f, 0x02 });
		public static final String HORIZONTAL_SCROLL_MODE = new String(new char[] { 0x1f, 0x03 });

		public static final String POSITION_CURSOR = new String(new char[] { 0x1f, '$' });
		public static final String BLINK = new String(new char[] { 0x1f, 'E' });
		public static final String BRIGHTNESS = new String(new char[] { 0x1f, 'X' });
		public static final String USER_CHAR = new String(new char[] { 0x1b, '%' }); // Esc
		public static final String DEL_USER_CHAR = new String(new char[] { 0x1b, '?' }); // Esc
		public static final String INITIALISE = new String(new char[] { 0x1b, '@' }); // Esc

		@Override
		public int getColumns() {
			// A fixed width of 20 characters per line.
			return 20;
		}

		@Override
		public String clearDisplayText() {
			return CLEAR_DISPLAY;
		}

		@Override
		public String printLine(String line, Attribute attr) {
			StringBuilder str = new StringBuilder();
			// A BLINK attribute puts the blink command and its parameter byte 0x04 in front of the
			// text; any other attribute sends the text alone.
			if (attr == PoleDisplay.Attribute.BLINK) {
				str.append(BLINK).append(new String(new char[] { 0x04 }));
			} else if (attr == PoleDisplay.Attribute.BLINK) {
				str.append(BLINK).append(new String(new char[] { 0x00 }));
			}
			str.append(line);
			return str.toString();
		}

		@Override
		public String printLineAt(int row, int col, String line, Attribute attr) {
			// Each number becomes a single byte of the same value, and the column is sent before
			// the row. For example, row 2 column 5 sends POSITION_CURSOR followed by bytes 5 and
			// 2. Values outside -128..127 make Byte.decode throw NumberFormatException.
			byte brow = Byte.decode(Integer.toString(row)), bcol = Byte.decode(Integer.toString(col));
			StringBuilder str = new StringBuilder();
			str.append(POSITION_CURSOR).append(new String(new byte[] { bcol, brow }));
			str.append(printLine(line, attr));
			return str.toString();
		}
	}

	/**
	 * Display to StdOut. Useful for testing
	 */
	public static class StdOut extends PrintServicePoleDisplay {
		/**
		 * A grid of 3 rows by 22 characters that persists between calls, so each printLine scrolls
		 * what earlier calls wrote.
		 */
		private char[][] display = new char[3][22];

		@Override
		public int getColumns() {
			return 20;
		}

		/**
		 * Writes each row inside brackets, one per line, and returns the same text it printed.
		 */
		private String print() {
			StringBuilder sb = new StringBuilder();
			for (char[] line : display) {
				sb.append('[').append(line).append(']').append('\n');
			}
			System.out.println(sb.toString());
			return sb.toString();
		}

		@Override
		public String clearDisplayText() {
			// '.' marks an empty cell so that blank positions show up in the printed grid.
			for (char[] line : display) {
				for (int i = 0; i < line.length; i++) {
					line[i] = '.';
				}
			}
			return print();
		}

		@Override
		public String printLine(String line, Attribute attr) {
			char[] lineArray = line.toCharArray();
			// scroll every row up by one, the new line goes into the last row
			for (int i = 0; i < display.length - 1; i++) {
				for (int j = 0; j < display[i].length; j++) {
					display[i][j] = display[i + 1][j];
				}
			}
			// Fills the freed bottom row. Text longer than the row width is cut off, and shorter
			// text is padded with '.'; for example "AB" becomes AB followed by 20 dots.
			for (int j = 0; j < display[display.length - 1].length; j++) {
				if (j < lineArray.length)
					display[display.length - 1][j] = lineArray[j];
				else
					display[display.length - 1][j] = '.';
			}
			return print();
		}

		@Override
		public String printLineAt(int row, int col, String line, Attribute attr) {
			// row and col are 1-based: row 1, col 3 writes starting at display[0][2]. Text that
			// runs past the grid throws ArrayIndexOutOfBoundsException.
			char[] lineArray = line.toCharArray();
			for (int i = 0; i < lineArray.length; i++) {
				display[row - 1][i + col - 1] = lineArray[i];
			}
			return print();
		}

	}

	/**
	 * Uses the same command set as Epson but positions the cursor with plain movement characters.
	 */
	public static class Star extends PrintServicePoleDisplay {
		public static final String MOVE_LEFT = new String(new char[] { (char) 8 }); // BS
		public static final String MOVE_RIGHT = new String(new char[] { (char) 9 }); // TAB

		public static final String MOVE_DOWN = new String(new char[] { (char) 10 }); // LF
		public static final String MOVE_UP = new String(new char[] { (char) 31, (char) 10 }); // US LF

		public static final String CURSOR_HOME = new String(new char[] { (char) 11 }); // VT
		public static final String CLEAR_DISPLAY = new String(new char[] { (char) 12 }); // FF

		public static final String CURSOR_LEFT = new String(new char[] { (char) 13 }); // CR
		public static final String CURSOR_RIGHT = new String(new char[] { (char) 31, (char) 10 }); // US LF
		public static final String CLEAR_LINE = new String(new char[] { (char) 24 }); // CAN

		public static final String OVERWRITE_MODE = new String(new char[] { 0x1f, 0x01 });
		public static final String VERTICAL_SCROLL_MODE = new String(new char[] { 0x1f, 0x02 });
		public static final String HORIZONTAL_SCROLL_MODE = new String(new char[] { 0x1f, 0x03 });

		public static final String POSITION_CURSOR = new String(new char[] { 0x1f, '$' });
		public static final String BLINK = new String(new char[] { 0x1f, 'E' });
		public static final String BRIGHTNESS = new String(new char[] { 0x1f, 'X' });
		public static final String USER_CHAR = new String(new char[] { 0x1b, '%' }); // Esc
		public static final String DEL_USER_CHAR = new String(new char[] { 0x1b, '?' }); // Esc
		public static final String INITIALISE = new String(new char[] { 0x1b, '@' }); // Esc

		@Override
		public int getColumns() {
			return 20;
		}

		@Override
		public String clearDisplayText() {
			return CLEAR_DISPLAY;
		}

		@Override
		public String printLine(String line, Attribute attr) {
			StringBuilder str = new StringBuilder();
			if (attr == PoleDisplay.Attribute.BLINK) {
				str.append(BLINK).append(new String(new char[] { 0x04 }));
			} else if (attr == PoleDisplay.Attribute.BLINK) {
				str.append(BLINK).append(new String(new char[] { 0x00 }));
			}
			str.append(line);
			return str.toString();
		}

		@Override
		public String printLineAt(int row, int col, String line, Attribute attr) {
			StringBuilder str = new StringBuilder();
			// Homes the cursor, moves down one line only for row 2, then tabs right col-1 times.
			// For example, row 2 col 4 gives VT, LF and three TABs; any other row stays on the top
			// line.
			str.append(CURSOR_HOME);
			if (row == 2)
				str.append(MOVE_DOWN);
			for (int i = 1; i < col; i++)
				str.append(MOVE_RIGHT);
			str.append(printLine(line, attr));
			return str.toString();
		}
	}

	/**
	 * The names returned here are exactly the values that the configured adapter key accepts.
	 */
	public static List<String> getAdaptersList() {
		return Arrays.stream(Adapter.values()).map(a -> a.toString()).toList();
	}

	/**
	 * Manual check against a Star display from a fixed setting, pausing four seconds between the
	 * item, total and change screens.
	 */
	public static void main(String... args) throws Exception {
		open("<name=STAR-SCD, adapter=Star>");
		clearDisplay();
		printDescription("This description to-test-the-test", new BigDecimal(2.00d));
		Thread.sleep(4000);
		printTotal(new BigDecimal(105.323d));
		Thread.sleep(4000);
		printChange(new BigDecimal(105.323d), new BigDecimal(10.55d));

	}
}
