/*
 * Turns pole-display requests such as totals, change, item descriptions and quantities into two
 * text lines and sends them as raw bytes to a print service found by name in open. Subclasses
 * supply the device-specific text: the clear sequence, the text that places a line at a row and
 * column, and the column count. printTwoLiner joins the clear text with up to two centred,
 * positioned lines and hands the whole string to printToService. The print methods return quietly
 * while no print service is held.
 */
package uk.wellarix.mediamagic.javapos;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import javax.print.PrintException;
import javax.print.PrintService;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.common.util.Printers;
import uk.wellarix.mediamagic.core.debug.MLogger;

/**
 * PoleDisplay implementation that writes raw text to a print service.
 */
abstract class PrintServicePoleDisplay implements PoleDisplay {
	private static final Logger log = MLogger.log(PrintServicePoleDisplay.class);
	private PrintService printService = null;
	
	@Override
	public boolean isOpen() {
		return printService!=null;
	}

	@Override
	public void open(Map<String, String> attr) throws Exception {
		// A missing "name" leaves the display closed without any error; attr itself must be
		// non-null or this lookup throws.
		String printerName = attr.get("name");
		if (printerName==null) {
			printService = null;
		}
		else {
			printService = Printers.lookupPrintService(printerName);
			if (printService==null)
				throw new PrintException("Unable to find print service <"+printerName+">");
			if (!Printers.isPlainTextSupported(printService)) {
				log.warn("Document format plain/text not supported by {}", printerName);
				// Dropping the service before throwing keeps isOpen false after a failed open.
				printService = null;
				throw new PrintException("Document format plain/text not supported by "+printerName);
			}
		}
	}

	@Override
	public void close() throws Exception {
		printService = null;
	}
	@Override
	public void clearDisplay() {
		try {
			printToService(clearDisplayText());
		} catch (Exception e) {
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(
					Thread.currentThread(), e);
		}
	}
	@Override
	public void printTwoLiner(String line1, String line2) {
		try {
			if (!isOpen())
				return;
			
			StringBuilder sb = new StringBuilder();
			sb.append(clearDisplayText());
			
			int width = getColumns(); // width of display
			
			if (line1!=null) {
				if (line1.length()>width)
					line1 = line1.substring(0, width);
	
				// The start column is 1-based and centres the line. For example, width 20 and
				// "HELLO" (5 characters) give (20-5)/2+1 = 8.
				int start = width==line1.length() ? 1 :  ((width)-line1.length())/2+1;
				sb.append(printLineAt(1, start, line1, Attribute.NORMAL));
			}
			
			if (line2!=null) {
				if (line2!=null && line2.length()>width)
					line2 = line2.substring(0, width);
				
				int start = width==line2.length() ? 1 :  ((width)-line2.length())/2+1;
				sb.append(printLineAt(2, start, line2, Attribute.NORMAL));
			}
			
			printToService(sb.toString());
		} catch (Exception e) {
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(
					Thread.currentThread(), e);
		}
	}

	abstract String clearDisplayText();
	
	/**
	 * Rows and columns arrive 1-based, because printTwoLiner passes rows 1 and 2 and start columns
	 * counted from 1.
	 */
	abstract String printLineAt(int line, int start, String str, Attribute a);
	
	abstract String printLine(String desc, Attribute a);
	
	/**
	 * The column count drives all truncation, padding and centring in this class.
	 */
	abstract int getColumns();
	
	/**
	 * Print raw data to the open printer service.
	 */
	public void printToService(String raw) throws Exception {
		if (!isOpen())
			throw new PrintException("There is no printer service attached.");
		
		// getBytes uses the platform default charset.
		Printers.printRaw(printService, raw.getBytes());		
	}

	@Override
	public void printTotal(String message, BigDecimal total) {
		if (!isOpen())
			return;
		
		int width = getColumns();

		// The space flag reserves a sign position, so 12.5 becomes " 12.50". With width 20 the
		// label then right-aligns it in 13 characters, filling exactly 20 columns.
		String totalStr = total==null ? "" : String.format("% 2.2f", total);

		if (totalStr.length()>0)
			totalStr = String.format("Total: %"+(width-7)+"s", totalStr);
		
		printTwoLiner(message, totalStr);
	}

	@Override
	public void printChange(BigDecimal amount, BigDecimal change) {
		if (!isOpen())
			return;
		
		int width = getColumns();
		
		String totalStr;
		
		// compareTo ignores scale, so 0 and 0.000 both print as "0.00" without the sign space.
		if (amount==null)
			totalStr = "";
		else if (amount.compareTo(BigDecimal.ZERO)==0)
			totalStr = "0.00";
		else
			totalStr = String.format("% 2.2f", amount);
		
		String changeStr;

		if (change==null)
			changeStr = "";
		else if (change.compareTo(BigDecimal.ZERO)==0)
			changeStr = "0.00";
		else
			changeStr = String.format("% 2.2f", change);
			
		if (totalStr.length()>0)
			totalStr = String.format("Amount: %"+(width-8)+"s", totalStr);
		if (changeStr.length()>0)
			changeStr = String.format("Change: %"+(width-8)+"s", changeStr);
		
		printTwoLiner(totalStr, changeStr);
	}

	@Override
	public void printDescription(String desc, BigDecimal price) {
		if (!isOpen())
			return;
		
		String priceStr = price==null ? "" : String.format("% 2.2f", price);
		
		String line1;
		String line2;
		int width = getColumns();
		int descWidth = getColumns() - priceStr.length() - 1;
		if (desc.length()>width) {
			// try and split on a space
			int lastWord = desc.substring(0,width).lastIndexOf(' ');
			
			// The text splits at the last space in the first width characters only if that space
			// is at index 10 or later. Otherwise it is cut hard at width.
			if (lastWord!=-1 && lastWord>=10) {
				line1 = desc.substring(0,lastWord);
				
				line2 = desc.substring(lastWord+1);
				if (line2.length()>descWidth)
					line2 = line2.substring(0,descWidth);
				line2 = String.format("%-"+descWidth+"s %s", line2, priceStr);
			}
			else {
				line1 = desc.substring(0, width);
				
				line2 = desc.substring(width);
				if (line2.length()>descWidth)
					line2 = line2.substring(0, descWidth);
				line2 = line2 + priceStr;
			}
		}
		else { 
			line1 = desc;
			line2 = String.format("%-"+(width)+"s", priceStr);
		}
		
		printTwoLiner(line1,line2);
	}
	
	@Override
	public void printDescription(String desc, String packSize, BigDecimal price) {
		if (!isOpen())
			return;
		
		if (price==null)
			price = BigDecimal.ZERO;
		if (desc==null)
			desc = "";
		if (packSize==null)
			packSize="";
		
		int width = getColumns();
		// With width 20 this gives "%-11.11s @ %5.2f": the pack size is padded or cut to 11
		// characters, then " @ " and the price.
		String ROW_FORMAT_2 = "%-"+(width-9)+"."+(width-9)+"s @ %5.2f";
		
		String line1 = desc!=null && desc.length()>=width ? desc.substring(0, width) : desc;
		String line2 = String.format(ROW_FORMAT_2, packSize, price);
		printTwoLiner(line1, line2);
	}

	@Override
	public void printQuantity(String desc, BigDecimal qty, BigDecimal price) {
		if (!isOpen())
			return;
		
		int width = getColumns();
		
		if (qty==null) qty = BigDecimal.ZERO;
		if (price==null) price = BigDecimal.ZERO;
		if (desc==null) desc = ""; 

		String ROW_FORMAT_2;
		// compareTo against the integral part shows 2.000 as a whole "2", while 1.5 keeps three
		// decimals.
		if (qty.compareTo(qty.divideToIntegralValue(BigDecimal.ONE))==0)
			ROW_FORMAT_2 = "Qty:%-7.0f %8.2f";
		else
			ROW_FORMAT_2 = "Qty:%-7.3f %8.2f";
		
		// limit precision to keep within width
		if (price.scale()>price.precision())
			price = price.setScale(price.precision(), RoundingMode.HALF_UP);
		// When scale exceeds precision, as with 0.005 (precision 1, scale 3), the value is rounded
		// to scale 1, giving 0.0. The price gets the same treatment just above.
		if (qty.scale()>qty.precision())
			qty = qty.setScale(qty.precision(), RoundingMode.HALF_UP);
		
		// Descriptions of width or more characters are cut to width-1.
		String line1 = desc.length() < width ? desc : desc.substring(0,width-1);
		String line2 = String.format(ROW_FORMAT_2, qty, price);
		
		printTwoLiner(line1, line2);
	}

}
