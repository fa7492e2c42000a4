/*
 * Builds the byte stream for printing text labels on a line printer, padding each label with line
 * feeds so that it fills `pageSize` lines. Each layout method appends `printer.beginning()` once,
 * then repeats the label body `qty` times, and returns the whole stream as a string. `init` sets
 * `pageSize` from the "lines" attribute. An `UnsupportedEncodingException` is logged and yields an
 * empty string, the same output that `gasketLabel` and `oneLineBarcode` always give.
 */
package uk.wellarix.mediamagic.javapos;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.Map;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.common.util.ByteBuilder;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.sql.MagicProperties;

public class EpsonLabel implements LabelPrinter {

	private static final Logger log = MLogger.log(EpsonLabel.class);
	LinePrinterManager.EpsonPrinter printer = new LinePrinterManager.EpsonPrinter();
	/**
	 * Number of lines one label occupies; every layout method derives its top and bottom padding
	 * from it.
	 */
	int pageSize = 9;
	
	@Override
	public String gasketLabel(String partNo, String loc, int qty) {
		return "";
	}
	
	@Override
	public void init(Map<String, String> attr) {		
		Integer count;
		try {
			// `Integer.parseInt` throws `NumberFormatException` for a missing (null) or
			// non-numeric value, so either case falls back to 9.
			count = Integer.parseInt(attr.get("lines"));
		} catch(NumberFormatException e) {
			count = null;
		}
		pageSize = count == null ? 9 : count;		
	}
	
	@Override
	public String oneLineBarcode(String str, String barcode, int qty) {
		return "";
	}
	
	@Override
	public String oneLine(String str, int qty) {
		try {
			// Centres the single line: with `pageSize` 9, top is (9-2)/2 = 3, the line follows,
			// then 9-3-1 = 5 feeds, giving 9 lines.
			int top = (pageSize-2) / 2;
			ByteBuilder sb = new ByteBuilder();
			sb.append(printer.beginning());
			// A `qty` of zero or less emits only the beginning sequence.
			for (int q = 0; q < qty; ++q) {
			for (int i = 0; i < top; i++) {
				sb.append((byte)0x0a);
			}
			sb.append(printer.formatLine(new LinePrinterOutput.Line(56, str)));
			for (int i = 0; i < pageSize-top-1; i++) {
				sb.append((byte)0x0a);
			}
			}
			return sb.toString();
		} catch (UnsupportedEncodingException e) {
			log.error(MLogger.formatException(e));
			return "";
		}
	}
	
	@Override
	public String retailLabel(String partNo, String desc, BigDecimal price, String barcode, int qty) {
		ByteBuilder sb = new ByteBuilder();
		try {
			sb.append(printer.beginning());
			// Business name and telephone are read once per call and reused for every copy.
			String businessName = MagicProperties.getPropertyStr("license.name");
			String telephone = MagicProperties.getPropertyStr("license.telephone");
			String priceStr = String.format("#%.2f", price);
			for (int q = 0; q < qty; ++q) {
				sb.append(printer.formatLine(new LinePrinterOutput.Line(0, businessName)));
				sb.append(printer.formatLine(new LinePrinterOutput.Line(0, telephone)));
				sb.append((byte)0x0a);
				sb.append(printer.formatLine(new LinePrinterOutput.Line(8, partNo)));
				sb.append(printer.formatLine(new LinePrinterOutput.Line(12, desc)));
				sb.append(printer.formatLine(new LinePrinterOutput.Line(40, priceStr)));
				// Six lines are written above (two header lines, a blank and three fields), so
				// with `pageSize` 9 this adds 3 feeds; a `pageSize` below 7 adds none.
				for (int i = 0; i < pageSize - 6; i++) {
					sb.append((byte)0x0a);
				}
			}
			return sb.toString();
		} catch (UnsupportedEncodingException e) {
			log.error(MLogger.formatException(e));
			return "";
		}
	}
	
	@Override
	public String simpleLabel(String partNo, String desc, String sup, String loc, String barcode, int qty) {
		// With `pageSize` 9, top is (9-4)/2 = 2 and the bottom loop runs 9-2-5 = 2 times around
		// the four field lines.
		int top = (pageSize-4) / 2;
		ByteBuilder sb = new ByteBuilder();
		try {
			sb.append(printer.beginning());
			for (int q = 0; q < qty; ++q) {
				for (int i = 0; i < top; i++) {
					sb.append((byte)0x0a);
				}
				sb.append(printer.formatLine(new LinePrinterOutput.Line(40, partNo)));
				sb.append(printer.formatLine(new LinePrinterOutput.Line(12, desc)));
				sb.append(printer.formatLine(new LinePrinterOutput.Line(8, sup)));
				sb.append(printer.formatLine(new LinePrinterOutput.Line(0, loc)));
				for (int i = 0; i < pageSize-top-5; i++) {
					sb.append((byte)0x0a);
				}
			}
			return sb.toString();
		} catch (UnsupportedEncodingException e) {
			log.error(MLogger.formatException(e));
			return "";
		}
	}
	
	@Override
	public String smallLines(int qty, String... lines) {
		ByteBuilder sb = new ByteBuilder();
		try {
			sb.append(printer.beginning());
			for (int q = 0; q < qty; ++q) {
				// The count restarts for each copy; null or empty entries are skipped and not
				// counted.
				int linesPrinted = 0;
				for(String line: lines) {
					if(line != null && line.length() > 0) {
						sb.append(printer.formatLine(new LinePrinterOutput.Line(0, line)));
						linesPrinted++;
					}
				}
				// Pads up to the next multiple of `pageSize`: 4 printed lines with `pageSize` 9
				// add 5 feeds, 11 lines add 7, and exactly 9 add none.
				if(linesPrinted % pageSize > 0) {
					int extraLines = pageSize - (linesPrinted % pageSize);
					for (int i = 0; i < extraLines; i++) {
						sb.append((byte)0x0a);
					}
				}
			}
			return sb.toString();
		} catch (UnsupportedEncodingException e) {
			log.error(MLogger.formatException(e));
			return "";
		}
	}
	
	@Override
	public String threeLines(String str1, String str2, String str3, int qty) {
		// With `pageSize` 9, top is (9-3)/2 = 3 and the bottom loop runs 9-3-3 = 3 times, so three
		// text lines fill 9 lines.
		int top = (pageSize-3) / 2;
		ByteBuilder sb = new ByteBuilder();
		try {
			sb.append(printer.beginning());
			for (int q = 0; q < qty; ++q) {
			for (int i = 0; i < top; i++) {
				sb.append((byte)0x0a);
			}
			sb.append(printer.formatLine(new LinePrinterOutput.Line(40, str1)));
			sb.append(printer.formatLine(new LinePrinterOutput.Line(40, str2)));
			sb.append(printer.formatLine(new LinePrinterOutput.Line(40, str3)));
			for (int i = 0; i < pageSize-top-3; i++) {
				sb.append((byte)0x0a);
			}
			}
			return sb.toString();
		} catch (UnsupportedEncodingException e) {
			log.error(MLogger.formatException(e));
			return "";
		}
	}

}
