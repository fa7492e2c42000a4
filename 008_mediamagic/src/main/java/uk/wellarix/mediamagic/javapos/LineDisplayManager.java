/*
 * Drives a customer-facing line display by building adapter-specific command strings and sending
 * them either over a TCP socket or to a named print service. The connection state lives in three
 * static fields. open() reads a tag-style device property, decodes it into attributes and hands
 * them to openPrintService, which picks the socket or print-service path and creates the adapter
 * that knows the display's command set. The formatting helpers (totals, change, descriptions,
 * quantities) lay out up to two lines to the adapter's column width and pass them to
 * printTwoLiner, which clears the display, centres each line and sends one combined string through
 * printToService. The helpers return without output when isOpen is false, while printToService
 * itself throws, so open must succeed before output and close resets the state.
 */
package uk.wellarix.mediamagic.javapos;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.util.Map;

import javax.print.DocFlavor;
import javax.print.PrintException;
import javax.print.PrintService;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.common.util.Printers;
import uk.wellarix.mediamagic.common.util.XMLUtils;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.sql.MagicProperties;

public class LineDisplayManager {

	  static private final Logger log = MLogger.log(LineDisplayManager.class);

	  /**
	   * Each flag uses its own bit so styles and alignments can be OR'ed together; LEFT is zero,
	   * meaning neither CENTER nor RIGHT is set.
	   */
	  public static final int BOLD = 0x0001;
	  public static final int ITALICS = 0x0002;
	  public static final int UNDERLINE = 0x0004;
	  public static final int EMPH = 0x0008;	// Emphasized?
	  public static final int LEFT = 0x0000;
	  public static final int CENTER = 0x0010;
	  public static final int RIGHT = 0x0020;
	  public static final int FULL = 0x40;
	  public static final int CONDENCED = 0x0100;
	  public static final int DOUBLE_WIDE = 0x0200;
	  public static final int DOUBLE_HEIGHT = 0x0400;

	  /**
	   * Keys read from the attribute map decoded from the device property string.
	   */
	  static final String ADDRESS = "addr";
	  static final String PORT = "port";
	  static final String ADAPTOR_NAME = "adapter";
	  static final String SERVICE_NAME = "name";

	  /**
	   * valueOf in createAdaptor matches these constant names exactly, so the adapter attribute
	   * must be spelled the same way.
	   */
	  enum Adapter {
		  Epson(Epson.class), Star(Star.class), StdOut(StdOut.class);

		  Class<? extends PoleDisplay> clazz;
		  
		  Adapter(Class<? extends PoleDisplay> clazz){
			  this.clazz = clazz;
		  }
		  
		  /**
		   * Uses reflective no-arg construction, so each implementation needs an accessible no-arg
		   * constructor; createAdaptor catches the failures and falls back to the default.
		   */
		  PoleDisplay newInstance() throws IllegalAccessException, InstantiationException{
			  return clazz.newInstance();
		  }
	  }
	

	  static final DocFlavor DOC_FLAVOR = DocFlavor.BYTE_ARRAY.AUTOSENSE;

	  /**
	   * isOpen counts either a non-null socketDevice or a non-null printService as open, and every
	   * output path then calls lineDisplay, so it must be set whenever either one is.
	   */
	  private static SocketDevice socketDevice = null;
	  private static PrintService printService = null;
	  private static PoleDisplay lineDisplay = null;

	  /**
	   * A null name clears the state without opening anything. The literal SOCKET opens a TCP
	   * socket from port (required, parsed as an int) and addr (the local host when absent). Any
	   * other value is looked up as a print service that must accept plain text. Parse and I/O
	   * failures are rethrown wrapped in PrintException.
	   */
	  protected static final void openPrintService(Map<String, String> attr) throws PrintException {
		  
	    String printerName = attr.get(SERVICE_NAME);
	    
	    if (printerName == null){
	    	printService = null;
	    	lineDisplay = null;
	    }else{

	    	if ("SOCKET".equals(printerName)){
	    	      try{
			    	printService = null;
			    	lineDisplay = createAdaptor(attr.get(ADAPTOR_NAME));

		    		// A missing port makes parseInt throw NumberFormatException, which becomes a
		    		// PrintException, but lineDisplay has already been replaced by then.
		    		int port = Integer.parseInt(attr.get(PORT));
	
		    		String addr = attr.get(ADDRESS);
	
		    		InetAddress inet;
		    		if (addr == null){
		    			inet = InetAddress.getLocalHost();
		    		}else
		    			inet = InetAddress.getByName(addr);
	
		    		log.info("Opening Socket Display @ "+inet.toString()+":"+port);
	
		    		// Incoming data is ignored, and outgoing strings are written as bytes in the
		    		// platform default charset. A write failure goes to the current thread's
		    		// uncaught-exception handler rather than to the printToService caller.
		    		socketDevice = new SocketDevice() {
		    			@Override
		    			public void receiveData(String str) {
		    			}
	
		    			@Override
		    			public void sendData(String str) {
		    				try {
						        System.out.println("Sending to Socket "+str);
		    					sendBytes(str.getBytes());
		    				} catch (IOException e) {
						        Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
		    				}
		    			}
		    		};
		    		// Address and port are set before open() is called.
		    		socketDevice.setAddress(inet);
		    		socketDevice.setPort(port);
		    		socketDevice.open();
	    	      }catch(NumberFormatException e){
	    	    	  throw new PrintException(e);
	    	      }catch(IOException e){
	    	    	  throw new PrintException(e);
	    	      }
	    	}else{
	
			    // An unknown service fails here, before any adapter is created.
			    printService = Printers.lookupPrintService(printerName);
			    if (printService == null) throw new PrintException("Unable to find print service <"+printerName+">");
			    
			    lineDisplay = createAdaptor(attr.get(ADAPTOR_NAME));
	
			    // When plain text is refused, both fields are cleared before the throw so isOpen
			    // reports false.
			    boolean supported = Printers.isPlainTextSupported(printService);
			    if (!supported){
			    	log.warn("Document format plain/text not supported by {}", printerName);
			    	printService = null;
			    	lineDisplay = null;
					throw new PrintException("Document format plain/text not supported by "+printerName);
			    }
	    
	    	}
	    }
	  }

	  /**
	   * The print service and adapter are dropped first, and any socket is closed and then
	   * forgotten.
	   */
	  public static void close() throws PrintException {
		printService = null;
		lineDisplay = null;
		if (socketDevice != null) socketDevice.close();
		socketDevice = null;
	  }

	  public static void open() throws PrintException {

	    // The property holds a tag-style attribute string of the same shape as the one main passes
	    // to open.
	    String printerName = MagicProperties.getProperty("local.devices.customer_display", "");

	    open(printerName);
	  }


	  private static void open(String printerName) throws PrintException {

	    Map<String, String> attr = XMLUtils.decodeXMLTag(printerName);
	    System.out.println(attr.toString());
	    log.info("Opening Line Printer : <{}>", printerName);

	    // Without a name attribute nothing is changed, so the state from any earlier open is kept
	    // and only an error is logged.
	    if (attr.get(SERVICE_NAME) != null) {
	      openPrintService(attr);
	    } else {
		      log.error("Bad Printer Options: {}", printerName);
	    }
	  }

	  public static boolean isOpen() {
	    return printService != null || socketDevice != null;
	  }

	  /**
	   * A null name gives the default adapter with a warning. An unknown name makes valueOf throw
	   * IllegalArgumentException before the try, so it reaches the caller; for example "StdOut"
	   * selects the console adapter and "Foo" fails. Instantiation errors inside the try also fall
	   * back to the default adapter.
	   */
	  public static PoleDisplay createAdaptor(String adaptorName){
		  Adapter adapter = adaptorName == null ? null : Adapter.valueOf(adaptorName);
		  try{
			  if (adapter != null){
				  return adapter.newInstance();
			  }
			  log.warn("Adaptor for line printer is null using default");
			  return new Epson();
		  }catch(Exception e){
			  log.error("Unable to load adapter class {}", adapter);
			  log.error("", e);
			return new Epson();
		  }
	  }

	  /**
	   * When a socket is set it takes precedence. Otherwise the string's default-charset bytes go
	   * to the print service as a raw job.
	   */
	  public static void printToService(String raw) throws Exception {
		    if (!LineDisplayManager.isOpen()){
		    	throw new PrintException("There is no Label printer attached.");
		    }else if (socketDevice != null){
		      socketDevice.sendData(raw);
		    } else {
		      Printers.printRaw(printService, raw.getBytes());
		    }
	  }

	  /**
	   * Does nothing when closed, so callers need not check isOpen first.
	   */
	  public static void clearDisplay() throws Exception{
		  if (!isOpen()) return;
		  printToService(lineDisplay.clearDisplay());
	  }

	  public static void printLine(String line, PoleDisplay.Attribute attr) throws Exception{
		  if (!isOpen()) return;
		  printToService(lineDisplay.printLine(line, attr));
	  }
	  
	  public static void printLineAt(int row, int col, String line, PoleDisplay.Attribute attr) throws Exception{
		  if (!isOpen()) return;
		  printToService(lineDisplay.printLineAt(row, col, line, attr));
	  }
	  
	/**
	 * Builds a single string of the clear command plus each non-null line, cut to the adapter
	 * width and positioned at a 1-based column, so the display updates in one send. Any exception
	 * goes to the default uncaught-exception handler and never reaches the caller.
	 */
	static public void printTwoLiner(String line1, String line2){
		try{
	    	System.out.println("********* Printing "+isOpen());
			if (!isOpen()) return;
			StringBuilder sb = new StringBuilder();
			sb.append(lineDisplay.clearDisplay());

		    int width = lineDisplay.getColumns();
		    if (line1 != null){
		    	if (line1.length() > width) line1 = line1.substring(0, width);
			    // Centring example: with width 20, "HELLO" (5 characters) starts at (20-5)/2+1 = 8
			    // and fills columns 8 to 12, while a full-width line starts at 1.
			    int start1 = (width == line1.length())?1:(width - line1.length())/2+1; 
			    sb.append(lineDisplay.printLineAt(1, start1, line1, PoleDisplay.Attribute.NORMAL));
		    }
		    if (line2 != null){
		    	if (line2 != null && line2.length() > width) line2 = line2.substring(0, width);
		    	int start2 = (width == line2.length())?1:(width - line2.length())/2+1;
			    sb.append(lineDisplay.printLineAt(2, start2, line2, PoleDisplay.Attribute.NORMAL));
		    }
	    	System.out.println("********* Printing to service!");
			printToService(sb.toString());
		}catch(Exception e){
	        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
		}		
	}
	
	public static void printTotal(BigDecimal total){
		if (!isOpen()) return;
		int width = lineDisplay.getColumns();
		// The "% 2.2f" format gives two decimals and a leading space for non-negative values, so
		// 12.5 becomes " 12.50".
		String totalStr = total == null?"":String.format("% 2.2f", total);
		// Right-aligns the amount after the 7-character "Total: " label; with width 20 this is
		// %13s, giving exactly 20 characters. A longer amount widens the line, and printTwoLiner
		// then truncates it.
		if (totalStr.length() > 0) totalStr = String.format("Total: %"+(width-7)+"s", totalStr);
		printTwoLiner(totalStr,"");
	}	

	/**
	 * Shows the message on line one and the formatted total on line two.
	 */
	public static void printTotal(String message, BigDecimal total){
		if (!isOpen()) return;
		int width = lineDisplay.getColumns();
		String totalStr = total == null?"":String.format("% 2.2f", total);
		if (totalStr.length() > 0) totalStr = String.format("Total: %"+(width-7)+"s", totalStr);
		printTwoLiner(message,totalStr);
	}	

	public static void printChange(BigDecimal amount, BigDecimal change){
		if (!isOpen()) return;
		int width = lineDisplay.getColumns();
		// Zero is shown as "0.00", without the leading space that "% 2.2f" adds.
		String totalStr = amount == null? "": (amount.compareTo(BigDecimal.ZERO) == 0)? "0.00": String.format("% 2.2f", amount);
		String changeStr = change == null? "": (change.compareTo(BigDecimal.ZERO) == 0)? "0.00": String.format("% 2.2f", change);
		// Both labels are 8 characters long, so with width 20 each value is right-aligned in 12.
		if (totalStr.length() > 0) totalStr = String.format("Amount: %"+(width-8)+"s", totalStr);
		if (changeStr.length() > 0) changeStr = String.format("Change: %"+(width-8)+"s", changeStr);
		printTwoLiner(totalStr, changeStr);
	}	
	
	/**
	 * A description that fits goes on line one, with the price padded to full width on line two. A
	 * longer one is wrapped. For example, "This description to-test-the-test" with price 2 breaks
	 * at the space at index 16, giving line one "This description" and line two "to-test-the-te"
	 * padded to 14, then " 2.00", for 20 characters.
	 */
	public static void printDescription(String desc, BigDecimal price){
		if (!isOpen()) return;
		String priceStr = price == null?"":String.format("% 2.2f", price);
		String line1;
		String line2;
		int width = lineDisplay.getColumns();
		// This is the room left for text on line two: the width minus the price string minus one
		// separating space (20 - 5 - 1 = 14 for " 2.00").
		int descWidth = lineDisplay.getColumns() - priceStr.length() - 1;
		if (desc.length() > width){
			//Split over two lines so the description doesnt get cut off
			int lastWord = desc.substring(0, width).lastIndexOf(' ');
			// Breaks only at a space at index 10 or later; otherwise the text is cut at exactly
			// width characters.
			if (lastWord != -1 && lastWord >= 10){
				line1 = desc.substring(0, lastWord);
				line2 = desc.substring(lastWord+1);
				if (line2.length() > descWidth) line2 = line2.substring(0, descWidth);
				line2 = String.format("%-"+descWidth+"s %s", line2, priceStr);
			}else{
				line1 = desc.substring(0, width);
				line2 = desc.substring(width);
				if (line2.length() > descWidth) line2 = line2.substring(0, descWidth);
				// In this branch the price follows the text directly, with no padding or
				// separator.
				line2 = line2+priceStr;
				
			}
		}else{
			line1 = desc;
			line2 = String.format("%-"+width+"s", priceStr);
		}
		printTwoLiner(line1, line2);
	}
	
	/**
	 * Line one is the description cut to width. Line two pads and cuts the pack size to width-9
	 * characters and adds " @ " and a 5-wide price; with width 20 the format is "%-11.11s @
	 * %5.2f", 19 characters for prices below 100.
	 */
	public static void printDescription(String desc, String packSize, BigDecimal price){
		if (!isOpen()) return;
		// Nulls are replaced so the formatting below never sees them.
		if (price == null) price = BigDecimal.ZERO;
		if (desc == null) desc = "";
		if (packSize == null) packSize = "";
		
		int width = lineDisplay.getColumns();
		String ROW_FORMAT_2 = "%-"+(width-9)+"."+(width-9)+"s @ %5.2f";
		String line1 = desc.length() >= width?desc.substring(0, width):desc;
		String line2 = String.format(ROW_FORMAT_2, packSize, price);
		printTwoLiner(line1, line2);
	}
	
	public static void printQuantity(String desc, BigDecimal qty, BigDecimal price){
		if (!isOpen()) return;
		int width = lineDisplay.getColumns();
		if (qty == null) qty = BigDecimal.ZERO;
		if (price == null) price = BigDecimal.ZERO;
		if (desc == null) desc = "";
		String ROW_FORMAT_2;
		// compareTo ignores scale, so 2.000 counts as whole and prints as "Qty:2" padded, while
		// 1.5 prints as "Qty:1.500". Either way line two is 4+7+1+8 = 20 characters for short
		// values.
		if (qty.compareTo(qty.divideToIntegralValue(BigDecimal.ONE)) == 0){
			ROW_FORMAT_2 = "Qty:%-7.0f %8.2f";
		}else{
			ROW_FORMAT_2 = "Qty:%-7.3f %8.2f";
		}
		// Only values below one with leading fractional zeros, such as 0.05 (scale 2, precision
		// 1), have a scale above their precision; these are rounded half-up to as many decimals as
		// their precision.
		if (price.scale() > price.precision()) price = price.setScale(price.precision(), BigDecimal.ROUND_HALF_UP);
		if (qty.scale() > qty.precision()) qty = qty.setScale(qty.precision(), BigDecimal.ROUND_HALF_UP);
		// A description shorter than the width is kept; otherwise it is cut to width-1 characters.
		String line1 = desc.length() < width?desc:desc.substring(0, width-1);
		String line2 = String.format(ROW_FORMAT_2, qty, price);
		printTwoLiner(line1, line2);
	}
		

	/**
	 * Builds commands from control-character strings for a 20-column display. Clearing is a single
	 * command. Positioning sends the position command followed by the column and then the row,
	 * each as one character made from a byte.
	 */
	public static class Epson implements PoleDisplay{
		
	  public final static String MOVE_LEFT = new String(new char[]{0x08});
	  public final static String MOVE_RIGHT = new String(new char[]{0x09});
	  public final static String MOVE_DOWN = new String(new char[]{0x0A});
	  public final static String MOVE_UP = new String(new char[]{0x1F, 0x0A});

	  public final static String CURSOR_HOME = new String(new char[]{0x0B});
	  public final static String CLEAR_DISPLAY = new String(new char[]{0x0C});
	  public final static String CURSOR_LEFT = new String(new char[]{0x0D});
	  public final static String CURSOR_RIGHT = new String(new char[]{0x1F, 0x0A});
	  public final static String CLEAR_LINE = new String(new char[]{0x18});
	  public final static String OVERWRITE_MODE = new String(new char[]{0x1F, 0x01});
	  public final static String VERTICAL_SCROLL_MODE = new String(new char[]{0x1F, 0x02});
	  public final static String HORIZONTAL_SCROLL_MODE = new String(new char[]{0x1F, 0x03});
	  public final static String POSITION_CURSOR = new String(new char[]{0x1F, 0x24});

	  public final static String BLINK = new String(new char[]{0x1F, 0x45});
	  public final static String BRIGHTNESS = new String(new char[]{0x1F, 0x58});
	  public final static String USER_CHAR = new String(new char[]{0x1B, 0x25});
	  public final static String DEL_USER_CHAR = new String(new char[]{0x1B, 0x3F});
	  public final static String INITIALISE = new String(new char[]{0x1B, 0x40});

	  @Override
	  public int getColumns(){
		  return 20;
	  }
	  
	  @Override
	  public String clearDisplay(){
		  return CLEAR_DISPLAY;		  
	  }

	  @Override
	  public String printLine(String line, Attribute attr){
		  StringBuilder str = new StringBuilder();
		  // Only Attribute.BLINK adds a prefix, the blink command plus one parameter character;
		  // any other attribute sends the text unchanged.
		  if (attr == Attribute.BLINK){
			  str.append(BLINK).append(new String(new char[]{0x04}));
		  }else
		  if (attr == Attribute.BLINK){
			  str.append(BLINK).append(new String(new char[]{0}));
		  }
		  str.append(line);
		  return str.toString();
	  }
	  
	  @Override
	  public String printLineAt(int row, int col, String line, Attribute attr){
	      // Byte.decode parses the decimal text, so row and col must be at most 127 or it throws
	      // NumberFormatException.
	      byte brow = Byte.decode(Integer.toString(row));
	      byte bcol = Byte.decode(Integer.toString(col));
		  StringBuilder str = new StringBuilder();

		  str.append(POSITION_CURSOR).append(new String(new byte[]{bcol, brow}));
		  str.append(printLine(line, attr));
		  return str.toString();
	  }

	}

	/**
	 * Keeps a 3-row, 22-column character grid in memory, two columns wider than getColumns
	 * reports. Each call prints the grid to standard output and returns the same text, which
	 * printToService then sends on.
	 */
	public static class StdOut implements PoleDisplay{

		private char[][] display = new char[3][22];

		@Override
		public int getColumns(){
			return 20;
		}
		
		private String print(){
			StringBuilder sb = new StringBuilder();
			for(char[] line: display){
				sb.append('[');
				sb.append(line);
				sb.append(']').append('\n');
			}
			System.out.println(sb.toString());
			return sb.toString();
		}

		  @Override
		  public String clearDisplay(){
			  // Fills every cell with '.'; until the first clear the grid holds zero characters.
			  for(char[] line: display){
				  for(int i=0;i<line.length;i++){
					  line[i]='.';
				  }
			  }
			  return print();
		  }

		  @Override
		  public String printLine(String line, Attribute attr){
			  char[] lineArray = line.toCharArray();
			  // scroll every row up by one, then write the new line on the bottom row
			  for (int i=0;i<display.length-1;i++){
				for (int j=0;j<display[i].length;j++){
					display[i][j] = display[i+1][j];
				}
			  }
			  // The bottom row takes up to 22 characters of the new line, with '.' padding; any
			  // extra characters are dropped.
			  for (int j=0;j<display[display.length-1].length;j++){
				  if (j < lineArray.length){
					  display[display.length-1][j] = lineArray[j];
				  }else{
					  display[display.length-1][j] = '.';
				  }
			  }
			  return print();
		  }
		  
		  @Override
		  public String printLineAt(int row, int col, String line, Attribute attr){
			  char[] lineArray = line.toCharArray();
			  for (int i=0;i<lineArray.length;i++){
				  // Row and col are 1-based. Text running past column 22, or a row outside 1 to 3,
				  // throws ArrayIndexOutOfBoundsException; at col 10, for instance, at most 13
				  // characters fit.
				  display[row-1][i+col-1] = lineArray[i];
			  }
			  return print();
		  }

	}

	/**
	 * Uses the same constant set but positions by relative moves: home, one move down for row 2,
	 * then col-1 moves right. Row 2, col 8 gives home, down and seven right moves; any row other
	 * than 2 stays on the home row.
	 */
	public static class Star implements PoleDisplay{

	  public final static String MOVE_LEFT = new String(new char[]{0x08});
	  public final static String MOVE_RIGHT = new String(new char[]{0x09});
	  public final static String MOVE_DOWN = new String(new char[]{0x0A});
	  public final static String MOVE_UP = new String(new char[]{0x1F, 0x0A});

	  public final static String CURSOR_HOME = new String(new char[]{0x0B});
	  public final static String CLEAR_DISPLAY = new String(new char[]{0x0C});
	  public final static String CURSOR_LEFT = new String(new char[]{0x0D});
	  public final static String CURSOR_RIGHT = new String(new char[]{0x1F, 0x0A});
	  public final static String CLEAR_LINE = new String(new char[]{0x18});
	  public final static String OVERWRITE_MODE = new String(new char[]{0x1F, 0x01});
	  public final static String VERTICAL_SCROLL_MODE = new String(new char[]{0x1F, 0x02});
	  public final static String HORIZONTAL_SCROLL_MODE = new String(new char[]{0x1F, 0x03});
	  public final static String POSITION_CURSOR = new String(new char[]{0x1F, 0x24});

	  public final static String BLINK = new String(new char[]{0x1F, 0x45});
	  public final static String BRIGHTNESS = new String(new char[]{0x1F, 0x58});
	  public final static String USER_CHAR = new String(new char[]{0x1B, 0x25});
	  public final static String DEL_USER_CHAR = new String(new char[]{0x1B, 0x3F});
	  public final static String INITIALISE = new String(new char[]{0x1B, 0x40});

	  @Override
	  public int getColumns(){
		  return 20;
	  }
	  
	  @Override
	  public String clearDisplay(){
		  return CLEAR_DISPLAY;		  
	  }

	  @Override
	  public String printLine(String line, Attribute attr){
		  StringBuilder str = new StringBuilder();
		  if (attr == Attribute.BLINK){
			  str.append(BLINK).append(new String(new char[]{0x04}));
		  }else
		  if (attr == Attribute.BLINK){
			  str.append(BLINK).append(new String(new char[]{0}));
		  }
		  str.append(line);
		  return str.toString();
	  }
	  
	  @Override
	  public String printLineAt(int row, int col, String line, Attribute attr){
		  StringBuilder str = new StringBuilder();
		  str.append(CURSOR_HOME);
		  if (row == 2) str.append(MOVE_DOWN);
		  for (int i=1;i<col;i++) str.append(MOVE_RIGHT);
		  str.append(printLine(line, attr));
		  return str.toString();
	  }
	  
	}

	
	/**
	 * Returns the names in declaration order, the same strings valueOf accepts in createAdaptor.
	 */
	public static String [] getAdaptersList(){
		Adapter[] aa = Adapter.values();
		String[] ss = new String[aa.length];
		for(int i=0;i<ss.length;i++) ss[i] = aa[i].toString(); 
		return ss;
	}

	/**
	 * A manual run: opens a named print service with an adapter, sends the initialise command,
	 * then shows a description, a total and change screens with 4-second pauses between them.
	 */
	public static void main(String ...args) throws Exception{
		
		open("<name=STAR-SCD, adapter=Star>");
		printToService(Star.INITIALISE);
		clearDisplay();
		printToService("\n");
		printDescription("This description to-test-the-test", new BigDecimal(2.0));
		printToService("\n");
		Thread.sleep(4000);
		printTotal(new BigDecimal(105.323));
		printToService("\n");
		Thread.sleep(4000);
		printChange(new BigDecimal(105.323), new BigDecimal(10.55));
		printToService("\n");
	}
}
