/*
 * Builds printer byte streams for receipt and label printers and sends them to one shared print
 * service. A tag string, like the one in main, names the print service, the adapter and optionally
 * a logo number. open decodes that tag, looks the service up, chooses an adapter and keeps both in
 * static fields that later calls read. A page is a list of Line objects, which getHeader or
 * getCompactHeader can start; print turns it into bytes by asking a copy of the adapter for a
 * beginning, one chunk per line and an ending. The nested adapter classes turn each line's
 * attribute bits into their own printer commands, except PlainPrinter, which ignores them.
 */
package uk.wellarix.mediamagic.javapos;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.print.DocFlavor;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.swing.ImageIcon;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.common.crypto.LicenseManager;
import uk.wellarix.mediamagic.common.pdfprint.HeaderData;
import uk.wellarix.mediamagic.common.util.ByteBuilder;
import uk.wellarix.mediamagic.common.util.Printers;
import uk.wellarix.mediamagic.common.util.UnsignedByte;
import uk.wellarix.mediamagic.common.util.XMLUtils;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.utils.MArrays;
import uk.wellarix.mediamagic.core.utils.ReflectUtils;
import uk.wellarix.mediamagic.core.utils.TextUtils;
import uk.wellarix.mediamagic.javapos.LinePrinterOutput.BarcodeLine;
import uk.wellarix.mediamagic.javapos.LinePrinterOutput.Line;
import uk.wellarix.mediamagic.sql.MagicProperties;

/**
 * 
 * LinePrinterManager manages the configured line printer and sends
 * formatted pages to it.
 *
 */
public class LinePrinterManager {
	
	private final static Logger log = MLogger.log(LinePrinterManager.class);
	
	final static String ADAPTOR_NAME = "adapter";
	final static String SERVICE_NAME = "name";
	final static String LOGO_NAME = "logo";
	final static DocFlavor DOC_FLAVOR = DocFlavor.BYTE_ARRAY.AUTOSENSE;
	
	/**
	 * Maps adapter names to adapter classes so createAdaptor can build one by name with valueOf;
	 * these constant names are also what getLinePrinterAdapters returns.
	 */
	enum Adapter{
		EpsonPrinter(EpsonPrinter.class),
		StarTSP600(StarTSP600.class),
		StarTSP100(StarTSP100.class),
		PlainText(PlainPrinter.class),
		Zebra100mm(Zebra100.class),
		;
		
		Class<? extends LinePrinterAdaptor> clazz;
		
		Adapter(Class<? extends LinePrinterAdaptor> clazz){
			this.clazz = clazz;
		}
		
		/**
		 * Reflective failures other than IllegalAccessException and InstantiationException are
		 * wrapped in RuntimeException, so callers only have to handle those two checked types.
		 */
		LinePrinterAdaptor newInstance() throws IllegalAccessException, InstantiationException{
			try {
				return ReflectUtils.newInstance(clazz);
			} catch (IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
				throw new RuntimeException(e);
			}
		}
		
	}
	
	/**
	 * Returns each constant's name in declaration order, from EpsonPrinter first to Zebra100mm
	 * last.
	 */
	public static List<String> getLinePrinterAdapters() {
		return Arrays.stream(Adapter.values())
				.map(Object::toString)
				.toList();
	}
	
	
	/**
	 * Shared state set by openPrintService. isOpen needs both printService and printAdaptor to be
	 * non-null, and logo decides whether getHeader prints a text header or a logo header.
	 */
	private static PrintService printService = null;
	private static LinePrinterAdaptor printAdaptor = null;
	private static int logo = 0;
		
	/**
	 * With no name, the service and adapter are cleared and the call returns normally, leaving
	 * logo as it was. With a name, the service must exist and accept plain text, otherwise a
	 * PrintException is thrown; on the plain text failure all three fields are reset so isOpen
	 * reports false. An unknown adapter name leaves printAdaptor null, so the printer counts as
	 * not open even though no exception is thrown.
	 */
	protected static void openPrintService(Map<String,String> attr) throws PrintException{
		String printerName = attr.get(SERVICE_NAME);
		if( printerName == null ) {
			printService = null;
			printAdaptor = null;
		} else {
			printService = Printers.lookupPrintService(printerName);
			if( printService == null ) throw new PrintException("Unable to find print service <" + printerName + ">");

			String adaptorName = attr.get(ADAPTOR_NAME);
			printAdaptor = createAdaptor(adaptorName);

			if( attr.get(LOGO_NAME) != null ) {
				// A logo value that is not an integer makes parseInt throw NumberFormatException
				// after the service and adapter have already been set.
				logo = Integer.parseInt(attr.get(LOGO_NAME));
			}

			if( !Printers.isPlainTextSupported(printService) ) {
				log.warn("Document format plain/text not supported by {}", printerName);
				printService = null;
				printAdaptor = null;
				logo = 0;
				throw new PrintException("Document format plain/text not supported by " + printerName);
			}

		}
	}

	public static void open() throws PrintException{
		// An empty property gives a tag with no name attribute, so open(String) changes nothing
		// and the printer stays as it was.
		String printerName = MagicProperties.getProperty("local.devices.pos_printer", "");

		log.info("Opening Line Printer : <{}>", printerName);
		
		open(printerName);
		
		// The label printer manager is started only once, and only when both the service and the
		// adapter opened, so it shares this same adapter and service.
		if( !TLPManager.isOpen() && isOpen() ) {
			TLPManager.open(new PosLabelPrinter(printAdaptor), printService);
		}
		
	}
	
	/**
	 * Opens the printer described by an XML style tag giving the
	 * adapter, the print service name and optionally the logo number.
	 * 
	 * @throws PrintException 
	 */
	
	public static void open(String printerName) throws PrintException {
		
		// A tag such as the one in main yields entries under ADAPTOR_NAME and SERVICE_NAME; a tag
		// with no name entry leaves the current state untouched.
		Map<String,String> attr = XMLUtils.decodeXMLTag(printerName);

		if( attr.get(SERVICE_NAME) != null ) {
			openPrintService(attr);
		}

	}
	
	
	public static boolean isOpen(){
		return printService == null ? false : printAdaptor != null;
	}
	
	public static void close() {
		// Only the service is cleared; the adapter and logo stay, but isOpen now reports false
		// because it needs both.
		if( isOpen() ) {
			printService = null;
		}
	}


	/**
	 * Explicit names are checked first, which adds aliases that are not enum names, such as
	 * StarPrinter for StarTSP600 and Zebra-100mm for Zebra100. Any other name goes through
	 * Adapter.valueOf, which throws IllegalArgumentException for an unknown name, so the result is
	 * null. For example, StarTSP100 reaches the enum branch and is built by reflection. Only a
	 * missing name gives a PlainPrinter.
	 */
	private static LinePrinterAdaptor createAdaptor(String adaptorName) {
		LinePrinterAdaptor adaptor = null;
		if( adaptorName != null ) {
			log.warn("Trying {} for line printer adapter", adaptorName);
			if(adaptorName.equals("EpsonPrinter")) {
				adaptor = new EpsonPrinter();
			} else if( adaptorName.equals("StarPrinter") ) {
				adaptor =  new StarTSP600();
			} else if( adaptorName.equals("StarTSP600") ) {
				adaptor =  new StarTSP600();
			} else if( adaptorName.equals("Zebra-100mm")) {
				adaptor = new Zebra100();
			} else {
				try {
					Adapter a = Adapter.valueOf(adaptorName);

					adaptor = a.newInstance();
					log.warn("{} not found as using Zebra adapter for label printer", adaptorName);
				} catch (IllegalArgumentException e) {
					log.warn("{} not found as using plain adapter for line printer", adaptorName);
					adaptor = null;
				} catch (IllegalAccessException e) {
					adaptor = null;
				} catch (InstantiationException e) {
					adaptor = null;
				}
			}
		} else {
			log.warn("Adaptor for line printer is null using default");
			adaptor = new PlainPrinter();
		}
		return adaptor;
	}
					



	/**
	 * Loads the header fields for the given identity and returns them as lines ready for print,
	 * ending with the document type label, e.g. INVOICE. When logo is zero this calls
	 * getCarrageWidth, so an adapter must already be open.
	 */
	public static ArrayList<Line> getHeader(int identity, String type) {
		HeaderData hd = new HeaderData();
		hd.setIdentity(identity);
		
		String businessName = hd.getBusinessName();
		String address1 = hd.getAddress1();
		String address2 = hd.getAddress2();
		String address3 = hd.getAddress3();
		String address4 = hd.getAddress4();
		String vatNo = hd.getVatNoAndCompanyNoText();
		String telephone = hd.getTelephone();
		
		ArrayList<Line> page = new ArrayList<Line>();
		
		if( logo == 0 ) {
			// Names at least half the carriage width long get attribute 1064 and shorter ones get
			// 1576. With the 48 column PlainPrinter the threshold is 24, so a 30 character name
			// takes 1064 and a 10 character name takes 1576.
			if( businessName.length() >= (getCarrageWidth() / 2) ) {
				page.add(new Line(1064, businessName));
			} else {
				page.add(new Line(1576, businessName));
			}
			
		} else {
			// The adapter's logo command bytes are wrapped in a String and carried as line text,
			// so they pass through formatLine like any other line; an adapter that returns no
			// bytes gives an empty line.
			page.add(new Line(0, new String(printAdaptor.printlogo(logo) ) ));
		}
		// address1 is always added; the later address, telephone and VAT lines are skipped when
		// empty.
		page.add(new Line(40, address1));
		if( address2.length() > 0 ) page.add(new Line(40, address2));
		if( address3.length() > 0 ) page.add(new Line(40, address3));
		if( address4.length() > 0 ) page.add(new Line(40, address4));
		if( telephone.length() > 0 ) page.add(new Line(40, telephone));
		if( vatNo.length() > 0 ) page.add(new Line(40, vatNo));
		// A single space line with attribute 0 separates the address block from the type label.
		page.add(new Line(0, " "));
		page.add(new Line(40,type));

		return page;
	}
	
	
	public static ArrayList<Line> getCompactHeader(int identity) {
		// Takes only the business name from the license properties and skips the address block
		// that getHeader prints.
		String businessName = LicenseManager.getProperty(identity, "name");
		
		ArrayList<Line> page = new ArrayList<Line>();
		
		page.add(new Line(32, businessName));
		page.add(new Line(0," "));
		
		return page;
		
	}


	
	public static void printBytesToService(List<Line> page) 
			throws PrintException {
		
		if(!isOpen() ) throw new PrintException("There is no Label printer attached.");
		
		// Zebra100 returns a fresh instance here so its vertical position starts at zero for each
		// page; the other adapters return themselves and keep no per-page state.
		LinePrinterAdaptor myPrintAdaptor  = printAdaptor.copy();
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		// Order matters: the beginning bytes set up the printer before any line, and the ending
		// bytes finish the page after the last line.
		try {
			out.write(myPrintAdaptor.beginning());
			for( Line l : page ){
				out.write(myPrintAdaptor.formatLine(l));
			}
			out.write(myPrintAdaptor.ending());
		} catch (UnsupportedEncodingException e) {
			throw new PrintException(e.getMessage(), e);
		} catch (IOException e) {
			throw new PrintException(e.getMessage(), e);
		}
		
		byte[] bytes = out.toByteArray();
		
		// Nothing is sent when no bytes were produced; the whole stream is also written to the log
		// as text.
		if( bytes.length > 0 ) {
			Printers.printRaw(printService, bytes);
			log.info(new String(bytes));
		}
		
	}
	
	/**
	 * Method print.
	 * @param page - the lines to be printed.
	 * @throws PrintException Printers exception if service is not open.
	 */
	public static void print(List<Line> page) 
						throws PrintException {

		if( !isOpen() ) throw new PrintException("There is no line printer attached.");

		printBytesToService(page);
		
	}
	
	/**
	 * With assertions disabled a null adapter is not caught here, and the call throws
	 * NullPointerException instead.
	 */
	public static int getCarrageWidth(){
		assert printAdaptor != null;
		return printAdaptor.getCarrageWidth();
	}

	private LinePrinterManager() {
		
	}
	
	public static void main(String...args) throws Exception {
		// The tag gives adapter and name but no logo, so logo keeps its current value.
		open("<adapter=\"StarTSP100\", name=\"TSP613--STR_T-U001-\">");
		print(List.of(
			new LinePrinterOutput.Line(0, "12345678901234567890"),
			new LinePrinterOutput.Line(0, "12345678901234567890")));
	}
	
	
	public static void charSet(String... args) throws Exception {
		
		ArrayList<Line> page = getHeader(0,"INVOICE");
		
		StringBuilder sb = new StringBuilder();
		// Prints character codes 33 to 255 in rows of 40 so each one can be checked on paper: the
		// 223 codes give five full rows and a final row of 23.
		for( int i = 33; i < 256; ++i ) {
			if( i == 27 ) continue;
			
			sb.append((char)i);
			
    		if( sb.length() >= 40 ) {
				page.add(new Line(0, sb.toString()));
				sb = new StringBuilder();
    		}
		}
		
		// Flushes the last partial row; if the count were an exact multiple of 40 this would add
		// an empty line.
		page.add(new Line(0, sb.toString()));
		
		// The pound sign shows the encoding difference: StarTSP600 swaps it for '#', while
		// PlainPrinter and EpsonPrinter encode the text as US-ASCII, where it becomes '?'.
		page.add(new Line(0,"This is to test #\u00a3$%"));
		
		print(page);
		
	}


	
	public static void test(String... args) throws SQLException, PrintException{
		
		ArrayList<Line> page = getHeader(0,"INVOICE");
		
		// The 70 digit ruler shows how many columns fit against the carriage width.
		page.add(new Line(0, "1234567890123456789012345678901234567890123456789012345678901234567890"));
		page.add(new Line(16, "This is Left Aligned"));
		page.add(new Line(64, "This is Right Aligned"));
		page.add(new Line(32, "POUND ############# POUND."));
		page.add(new Line(32, "** Next line is a barcode **."));
		
		// EpsonPrinter and StarTSP600 route this line through their barcode branch instead of the
		// text prefix and suffix.
		page.add(new BarcodeLine("TESTBARCODE"));
		
		page.add(new Line(32, "****** END OF TEST *****."));
		
		print(page);
		
	}
	
	/**
	 * Builds a page without printing it; each line's text names the style its attribute value is
	 * meant to select.
	 */
	public static Line[] testOld(){
		ArrayList<Line> page = new ArrayList<Line>();
		
		page.add(new Line(0, "This is a regression test for the line printer"));
		page.add(new Line(0, "1234567890123456789012345678901234567890123456789012345678901234567890"));
		page.add(new Line(0, "This is Zero formatted"));
		page.add(new Line(16, "This is Left Aligned"));
		page.add(new Line(64, "This is Right Aligned"));
		page.add(new Line(32, "This is CENTERED"));
		page.add(new Line(128, "This is text should be justified."));
		page.add(new Line(128, "POUND ############# POUND."));
		page.add(new Line(33, "Bold Text - Center"));
		page.add(new Line(72, "Emphasised text - Right"));
		page.add(new Line(20, "Underlined - Left"));
		page.add(new Line(130, "Italics text - FULL"));
		page.add(new Line(10, "Italics and emph text"));
		page.add(new Line(12, "Italics and underlined text"));
		page.add(new Line(256, "Condenced"));
		page.add(new Line(1024, "Double Height"));
		page.add(new Line(512, "Double Wide"));
		page.add(new Line(1536, "Double Wide and Height"));
		page.add(new Line(257, "Condenced and Bold"));
		page.add(new Line(1026, "Double Height and Italics"));
		page.add(new Line(520, "Double Wide and Emphasised"));
		page.add(new Line(1540, "Double Wide and Height and Underlined"));
		return page.toArray(new Line[page.size()]);
	}

	/**
	 * A printer for plain text. No special formatting can be 
	 * provided and lines are limited to 48 characters.
	 */
	private static class PlainPrinter implements LinePrinterAdaptor{
		public PlainPrinter() {
		}

		/**
		 * Returning this is enough because the class keeps no state.
		 */
		public LinePrinterAdaptor copy() {
			return this;
		}

		public byte[] formatImage(ImageIcon image) {
			return new byte[0];
		}

		/**
		 * This variant encodes with the platform default charset, unlike formatLine(Line), which
		 * uses US-ASCII; both ignore attributes.
		 */
		public byte[] formatLine(int attr, String line) {
			return (line + "\n").getBytes();
		}

		public byte[] beginning() {
			return new byte[0];
		}

		/**
		 * Every line already ends in a newline, so this adds one blank line at the end of each
		 * page.
		 */
		public byte[] ending() {
			return new byte[]{10};
		}

		public int getCarrageWidth() {
			return 48;
		}

		public byte[] openCashDrawer() {
			return new byte[0];
		}

		public byte[] formatLine(Line line) throws UnsupportedEncodingException {
			return (line.text + "\n").getBytes("US-ASCII");
		}

		public byte[] printlogo(int logo){
			return new byte[0];
		}
	}



	
	/**
	 * A class for emitting text and graphics to an Epson line printer port.
	 */
	static class EpsonPrinter implements LinePrinterAdaptor {

		public final static byte GS = 0x1d;


		public static final byte[] RESET = {0x1b,0x40,0x1b,0x52,0x03};

		public static final byte[] UNDERLINE_START = {0x1b,0x2d,0x01};
		public static final byte[] UNDERLINE_STOP = {0x1b,0x2d,0x00};
		public static final byte[] CHANGE_FONT = {0x1b,0x21};

		public static final int FONT_PICA = 0x00;
		public static final int FONT_ELITA = 0x01;
		public static final int FONT_CONDENCED = 0x04;

		public static final int FONT_EMPH = 0x08;
		public static final int FONT_DOUBLE_HEIGHT = 0x10;
		public static final int FONT_DOUBLE_WIDTH = 0x20;
		public static final int FONT_UNDERLINE = 0x80;

		public final static byte[] LEFT_LINE = {0x1b,'a','0'};
		public final static byte[] CENTER_LINE = {0x1b,'a','1'};
		public final static byte[] RIGHT_LINE = {0x1b,'a','2'};
		public final static byte[] FULL_LINE = {0x1b,'a','3'};

		public final static byte[] CUT = {GS, 'V',66,1};

		public final static byte[] BARCODE_128  = {GS, 'I',123,'B'};

		public LinePrinterAdaptor copy() {
			return this;
		}

		public EpsonPrinter() {
		}

		/**
		 * Emits alignment, then CHANGE_FONT followed by one font byte built by ORing bits onto
		 * FONT_ELITA; for example, BOLD with DOUBLE_WIDE gives 0x01 | 0x08 | 0x20 = 0x29.
		 * Alignment checks CENTER, then RIGHT, then FULL, and falls back to LEFT_LINE. A CUT
		 * attribute emits the cut command before the line text.
		 */
		public void getPrefix(ByteBuilder bb, int attr){
			if( ( attr & LinePrinterOutput.UNDERLINE ) > 0 ) {
				bb.append(UNDERLINE_START);
			}

			if( ( attr & LinePrinterOutput.CENTER ) > 0 ) {
				bb.append(CENTER_LINE);
			} else if ( ( attr & LinePrinterOutput.RIGHT ) > 0 ) {
				bb.append(RIGHT_LINE);
			} else if ( ( attr & LinePrinterOutput.FULL ) > 0 ) {
				bb.append(FULL_LINE);
			} else {
				bb.append(LEFT_LINE);
			}

			if( ( attr & LinePrinterOutput.UNDERLINE ) > 0 ) bb.append(UNDERLINE_START);
			byte font = FONT_ELITA;

			if( ( attr & LinePrinterOutput.BOLD ) > 0 ) font |= FONT_EMPH;
			if( ( attr & LinePrinterOutput.EMPH ) > 0 ) font |= FONT_EMPH;
			// FONT_UNDERLINE is 0x80, so the compound assignment narrows it into the byte's sign
			// bit; the bit pattern sent is unchanged.
			if( ( attr & LinePrinterOutput.UNDERLINE ) > 0 ) font |= FONT_UNDERLINE;

			if( ( attr & LinePrinterOutput.CONDENCED ) > 0 ) font |= FONT_CONDENCED;
			if( ( attr & LinePrinterOutput.DOUBLE_WIDE ) > 0 ) font |= FONT_DOUBLE_WIDTH;
			if( ( attr & LinePrinterOutput.DOUBLE_HEIGHT ) > 0 ) font |= FONT_DOUBLE_HEIGHT;

			if( ( attr & LinePrinterOutput.CUT ) > 0 ){
				bb.append(CUT);
			}
			
			bb.append(CHANGE_FONT).append(font);

		}

		/**
		 * Only a newline is needed here, because every text line's prefix sends alignment and a
		 * complete font byte again.
		 */
		public void getSuffix(ByteBuilder bb, int attr){
			bb.append((byte)0x0a);
		}


		public byte[] formatLine(Line l) throws UnsupportedEncodingException {

			final int attr = l.attr;
			final String line = l.text;

			ByteBuilder bb = new ByteBuilder();

			// Barcode lines skip the prefix and suffix; printBarcode writes its own alignment and
			// newline.
			if( l instanceof BarcodeLine ) {
				printBarcode((BarcodeLine)l, bb);
			} else {
				getPrefix(bb, attr);
				// Characters outside US-ASCII are sent as '?' by this encoding.
				bb.append(line.getBytes("US-ASCII"));
				getSuffix(bb, attr);
			}

			return bb.getBytes();
		}

		/**
		 * Returns the shared RESET array itself, so callers must not modify it.
		 */
		public byte[] beginning() {
			return RESET;
		}

		public byte[] ending(){
			return MArrays.concat(new byte[]{0x0a}, CUT);
		}

		public byte[] openCashDrawer() {
			return new byte[0];
		}


		/**
		 * The length bytes count the six parameter bytes k, m, s, v1, v2 and c plus the text,
		 * split into low and high bytes. A 10 character code gives len 16, nl 16, nh 0; 300
		 * characters give len 306, nl 50, nh 1.
		 */
		private void printBarcodeBCode(BarcodeLine b, ByteBuilder bb) 
				throws UnsupportedEncodingException {
			
			String barcode = b.text;
			
			int len = barcode.length() + 6;
			byte nh = (byte) (len / 256);
			byte nl = (byte) (len % 256);

			byte k = 2;
			byte m = 2;
			byte s = 0; // Start Group
			byte c = 7; // Group count
			byte v1 = 16; // module width
			byte v2 = 16; // bar height

			bb.append((byte) 0x1b, (byte) '(', (byte) 'B', nl, nh, k, m, s, v1, v2, c);
			
			bb.append(barcode.getBytes("US-ASCII"));
			
		}
		

		/**
		 * n counts the two bytes '{' and 'B' written before the text, so "TESTBARCODE" (11
		 * characters) gives n = 13. As a byte, n keeps the right bit pattern up to 255, that is,
		 * for texts of up to 253 characters; longer texts wrap.
		 */
		private void printBarcode(BarcodeLine b, ByteBuilder bb) 
				throws UnsupportedEncodingException {

			String barcode = b.text;
			
			byte m = 73;
			byte n = (byte) (barcode.length() + 2);

			bb.append(CENTER_LINE);
			
			bb.append(GS, (byte) 'h', (byte) 60);
			
			bb.append(GS, (byte) 'k', m, n);

			bb.append((byte) '{', (byte) 'B');

			bb.append(barcode.getBytes("US-ASCII"));

			bb.append((byte) 0x0a);

		}

		public int getCarrageWidth() {
			return 56;
		}

		/**
		 * Ignores the image content: any non-null image gets the same header, then five copies of
		 * a 14 byte zig-zag pattern (70 data bytes), then a newline. A null image gives no bytes.
		 */
		public byte[] formatImage(ImageIcon image) {
			if( image != null ) {
				ByteBuilder sb = new ByteBuilder();

				sb.append((byte) 0x1b, (byte) 0x2a, (byte) 1, (byte) 0x46, (byte) 0);

				for( int i = 0; i < 5; ++ i ) {
					sb.append((byte)1,(byte)2,(byte)4,(byte)8);
					sb.append((byte)16,(byte)32,(byte)64, UnsignedByte.toByte(128));
					sb.append((byte)64,(byte)32,(byte)16,(byte)8);
					sb.append((byte)4,(byte)2);
				}
				sb.append((byte) 0x0a);

				return sb.getBytes();
			} else {
				return new byte[0];
			}
		}

		/**
		 * Logo numbers 1 to 254 produce the command with the number as one byte; 0, 255 and any
		 * other value give no bytes, so getHeader's logo line is empty.
		 */
		public byte[] printlogo(int logo) {
			if( 1 <= logo && logo < 255 ) {
				return new byte[]{0x1b, 28 ,'p', (byte) logo, '0'} ;
			} else {
				return new byte[0];
			}
		}

	}
	
	
	

	/**
	 * A class for emitting text and barcodes to a Star (TSP600) line printer port.
	 */
	static class StarTSP600 implements LinePrinterAdaptor {


		public static final byte[] RESET = {0x1b,0x52,0x33};
		public static final byte[] UNDERLINE_START = {0x1b,0x2d,0x31};
		public static final byte[] UNDERLINE_STOP = {0x1b,0x2d,0x30};
		public static final byte[] UPPERLINE_START = {0x1b,0x5f,0x31};
		public static final byte[] UPPERLINE_STOP = {0x1b,0x5f,0x30};

		public static final byte[] FONT_EMPH = {0x1b,0x45};
		public static final byte[] FONT_DOUBLE_HEIGHT = {0x1b,0x0e};
		public static final byte[] FONT_DOUBLE_WIDTH = {0x0e};
		public static final byte[] FONT_ITALICS = {0x1b, 0x34};

		public static final byte[] FONT_EMPH_CANCEL = {0x1b,0x46};
		public static final byte[] FONT_RESET_SIZE_HEIGHT = {0x1b,0x14};
		public static final byte[] FONT_RESET_SIZE_WIDTH = {0x14};
		public static final byte[] FONT_ITALICS_CANCEL = {0x1b, 0x35};


		public final static byte[] LEFT_LINE = {0x1b,0x1d,0x61,0x30};
		public final static byte[] CENTER_LINE = {0x1b,0x1d,0x61,0x31};
		public final static byte[] RIGHT_LINE = {0x1b,0x1d,0x61,0x32};
		public final static byte[] FULL_LINE = {0x1b,0x1d,0x61,0x30};

		public final static byte[] BARCODE_128_START  = {0x1b,'b','6','1','1','('};
		public final static byte[] BARCODE_128_END  = {0x1e};

		public final static byte[] CUT = {0x1b,(byte) 0x64,(byte) 0x31};
		public final static byte[] ADVANCE = {0x1b,(byte) 0x64,(byte) 0x74};

		public LinePrinterAdaptor copy() {
			return this;
		}
		
		public StarTSP600() {
		}

		/**
		 * Each style set here has a matching cancel in getSuffix, so styles do not carry into the
		 * next line; alignment is set fresh on every line instead.
		 */
		public void getPrefix(ByteBuilder bb, int attr){

			if( ( attr & LinePrinterOutput.CENTER ) > 0 ) {
				bb.append(CENTER_LINE);
			} else if ( ( attr & LinePrinterOutput.RIGHT ) > 0 ) {
				bb.append(RIGHT_LINE);
			} else if ( ( attr & LinePrinterOutput.FULL ) > 0 ) {
				bb.append(FULL_LINE);
			} else {
				bb.append(LEFT_LINE);
			}

			if( ( attr & LinePrinterOutput.UNDERLINE ) > 0 ) bb.append(UNDERLINE_START);
			if( ( attr & LinePrinterOutput.UPPERLINE ) > 0 ) bb.append(UPPERLINE_START);
			if( ( attr & LinePrinterOutput.BOLD ) > 0 ) bb.append(FONT_EMPH);
			if( ( attr & LinePrinterOutput.EMPH ) > 0 ) bb.append(FONT_EMPH);
			if( ( attr & LinePrinterOutput.ITALICS ) > 0 ) bb.append(FONT_ITALICS);
			if( ( attr & LinePrinterOutput.DOUBLE_WIDE ) > 0 ) bb.append(FONT_DOUBLE_WIDTH);
			if( ( attr & LinePrinterOutput.DOUBLE_HEIGHT ) > 0 ) bb.append(FONT_DOUBLE_HEIGHT);

		}

		public void getSuffix(ByteBuilder bb, int attr){

			if( ( attr & LinePrinterOutput.UNDERLINE ) > 0 ) bb.append(UNDERLINE_STOP);
			if( ( attr & LinePrinterOutput.UPPERLINE ) > 0 ) bb.append(UPPERLINE_STOP);
			if( ( attr & LinePrinterOutput.BOLD ) > 0 ) bb.append(FONT_EMPH_CANCEL);
			if( ( attr & LinePrinterOutput.EMPH ) > 0 ) bb.append(FONT_EMPH_CANCEL);
			if( ( attr & LinePrinterOutput.ITALICS ) > 0 ) bb.append(FONT_ITALICS_CANCEL);
			if( ( attr & LinePrinterOutput.DOUBLE_WIDE ) > 0 ) bb.append(FONT_RESET_SIZE_WIDTH);
			if( ( attr & LinePrinterOutput.DOUBLE_HEIGHT ) > 0 ) bb.append(FONT_RESET_SIZE_HEIGHT);

			// A CUT attribute sends ADVANCE and CUT after this line's text, whereas EpsonPrinter
			// cuts before the text.
			if( ( attr & LinePrinterOutput.CUT ) > 0 ) bb.append(ADVANCE).append(CUT);

			bb.append((byte) 0x0a);
		}


		public byte[] formatLine(LinePrinterOutput.Line l) throws UnsupportedEncodingException {

			ByteBuilder bb = new ByteBuilder();

			if( l instanceof LinePrinterOutput.BarcodeLine ) {
				printBarcode((BarcodeLine)l, bb);
			} else {
				getPrefix(bb, l.attr);
				// The pound sign is swapped for '#' because US-ASCII encoding would otherwise turn
				// it into '?'.
				bb.append(l.text.replace("\u00a3", "#").getBytes("US-ASCII"));
				getSuffix(bb, l.attr);
			}

			return bb.getBytes();
		}

		public byte[] beginning() {
			return RESET;
		}

		/**
		 * Ends with a newline, then ADVANCE before CUT, so the paper is fed out before the cut.
		 */
		public byte[] ending(){
			return MArrays.concat(new byte[]{0x0a},ADVANCE, CUT);
		}



		public int getCarrageWidth() {
			return 48;
		}

		public byte[] openCashDrawer() {
			return new byte[0];
		}

		public byte[] formatImage(ImageIcon image) {
			return new byte[0];
		}

		/**
		 * The barcode text is encoded directly, without the pound sign swap used for text lines,
		 * between BARCODE_128_START and BARCODE_128_END.
		 */
		private void printBarcode(BarcodeLine b, ByteBuilder bb) 
				throws UnsupportedEncodingException {

			bb.append(CENTER_LINE);

			bb.append(BARCODE_128_START);

			bb.append(b.text.getBytes("US-ASCII"));

			bb.append(BARCODE_128_END);
			
			bb.append((byte)0x0A);
		}

		public byte[] printlogo(int logo) {
			if( 1 <= logo && logo < 255 ) {
				return new byte[]{0x1b, 28 ,'p', (byte) logo, '0'} ;
			} else {
				return new byte[0];
			}
		}

	}
	
	
	
	/**
	 * LinePrinter that is for the TSP100.
	 */
	public static class StarTSP100 extends StarTSP600{

		public final static byte[] LINE_SPACING = {0x1b,0x49,0x02};
		public final static byte[] LINE_SPACING2 = {0x1b,0x7a,0x31};


		/**
		 * Only delegates, so the suffix is the same as in StarTSP600.
		 */
		public void getSuffix(ByteBuilder bb, int attr){
			super.getSuffix(bb, attr);
		}

		/**
		 * Adds LINE_SPACING2 after RESET; everything else, including the 48 column width, is
		 * inherited from StarTSP600.
		 */
		public byte[] beginning() {
			return MArrays.concat(RESET,LINE_SPACING2);
		}

		@Override
		public LinePrinterAdaptor copy() {
			return this;
		}

	}

	/**
	 * This is a Label printer.
	 * 
	 * Each copy keeps its own vertical position on the label.
	 */
	
	static class Zebra100 implements LinePrinterAdaptor {
		
		public static final String CHAR_SET = "US-ASCII";
		
		/**
		 * Character cell size in the same units as LABEL_WIDTH, used to place and measure each
		 * text field; 716 / 14 gives a carriage width of 51 after integer division.
		 */
		private final int fontX = 14;
		private final int fontY = 24;
		
		/**
		 * Vertical position of the next line. It only grows, so each page needs a fresh instance,
		 * which copy provides.
		 */
		private int lineIndex = 0;
		private int LABEL_WIDTH = 716;
		/**
		 * Built once from LABEL_WIDTH when the instance is created.
		 */
		private String Q_COMMAND = "q" + LABEL_WIDTH + "\n";

		
		private final static String[] chars = {"\\","\""};
		private final static String[] escapes = {"\\\\","\\\""};
		
		/**
		 * Backslashes and double quotes are escaped so the text can sit inside the quoted field of
		 * the format string without ending it early.
		 */
		private final static String escape(String s){
			return TextUtils.replaceAll(s, chars, escapes);
		}
		
		

		public Zebra100() {
		}

		public LinePrinterAdaptor copy() {
			return new Zebra100();
		}

		/**
		 * Places one text field at lineIndex and then moves lineIndex down. Width is estimated
		 * from the character count: "HELLO" at normal size is 5 * 14 = 70, so CENTER gives left =
		 * 5 + (716 - 70) / 2 = 328 and RIGHT gives 5 + 646 = 651. Text wider than 716 makes these
		 * offsets drop below 5 or go negative.
		 */
		public byte[] formatLine(LinePrinterOutput.Line l) throws UnsupportedEncodingException {

			int left = 5;

			int xMultiplier = 1;
			int yMultiplier = 1;
			
			int attr = l.attr;
			
			StringBuilder sb = new StringBuilder();
			if( ( attr & LinePrinterOutput.DOUBLE_WIDE ) > 0) xMultiplier = 2;
			if( ( attr & LinePrinterOutput.DOUBLE_HEIGHT ) > 0) yMultiplier = 2;

			int lineHeight = yMultiplier * fontY;
			int lineWidth = (l.text.length() * fontX * xMultiplier);
			
			if( ( attr & LinePrinterOutput.CENTER ) > 0 ) {
				left += (LABEL_WIDTH - lineWidth) / 2;
			} else if ( ( attr & LinePrinterOutput.RIGHT ) > 0 ) {
				left += LABEL_WIDTH - (lineWidth);
			}
			
			sb.append(String.format("A%d,%d,0,2,%d,%d,N,\"%s\"\n", left, lineIndex, xMultiplier, yMultiplier, escape(l.text)));

			// Upper and under lines are drawn as bars 3 units high across the estimated text
			// width, at the top of the line or over its last 3 units.
			if( ( attr & LinePrinterOutput.UPPERLINE ) > 0 ) { 
				sb.append(String.format("LO%d,%d,%d,3\n",left,lineIndex,lineWidth));
			}
			if( ( attr & LinePrinterOutput.UNDERLINE ) > 0 ) { 
				sb.append(String.format("LO%d,%d,%d,3\n",left,lineIndex + lineHeight - 3,lineWidth));
			}
			
			// Advances by the line height plus a gap of 3: 27 per normal line and 51 per
			// double-height line.
			lineIndex += lineHeight + 3;
			
			return sb.toString().getBytes(CHAR_SET);
		}

		/**
		 * Each label starts with N, then the width command built from LABEL_WIDTH, then an empty
		 * line.
		 */
		public byte[] beginning() throws UnsupportedEncodingException{
			return ("N\n" + Q_COMMAND + "\n").getBytes(CHAR_SET);
		}

		public byte[] ending() throws UnsupportedEncodingException{
			return ("P1\n").getBytes(CHAR_SET);
		}

		public int getCarrageWidth() {
			return LABEL_WIDTH / fontX;
		}

		public byte[] openCashDrawer() {
			return new byte[0];
		}

		public byte[] formatImage(ImageIcon image) {
			return new byte[0];
		}

		public byte[] printlogo(int logo) {
			return new byte[0];
		}

	}
	
	
}
