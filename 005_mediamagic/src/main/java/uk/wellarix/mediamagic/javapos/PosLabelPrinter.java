/*
 * Builds label print jobs as bytes through a LinePrinterAdaptor, repeating the whole page once per
 * requested copy. Each copy is wrapped in the adaptor's beginning() and ending() bytes, and most
 * layouts centre their content vertically by splitting the spare lines above and below it.
 * pageSize, set by init, drives all of the padding arithmetic. Any UnsupportedEncodingException
 * from the adaptor is logged, and the method returns an empty string in place of a partial job.
 */
package uk.wellarix.mediamagic.javapos;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.Map;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.common.util.ByteBuilder;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.sql.MagicProperties;

/*******************************************************************************************************************
 * An instance of PosLabelPrinter is a Label Printer and is very closely tied to a LinePrinter.
 * 
 * <p>
 * Each label is built from lines formatted by the {@link LinePrinterAdaptor} and padded with blank lines to the page size.
 * </p>
 * <p>
 * In {@link #smallLines(int, String...)} a {@code null} or empty line is ignored.
 * </p>
 * 
 */
public class PosLabelPrinter implements LabelPrinter {
	private static final Logger log = MLogger.log(PosLabelPrinter.class);

	final LinePrinterAdaptor printer;
	/**
	 * Lines per label. It starts at 9, and init replaces it.
	 */
	int pageSize = 9;

	public PosLabelPrinter(LinePrinterAdaptor printer) {
		this.printer = printer;
	}

	@Override
	public String gasketLabel(String partNo, String loc, int qty) {
		// Returns an empty string, so no output is produced for this label type.
		return "";
	}

	@Override
	public void init(Map<String, String> attr) {
		Integer m;
		try {
			// A missing "lines" key also lands in the catch block, because Integer.parseInt(null)
			// throws NumberFormatException, so both missing and non-numeric values give 9. Zero or
			// negative numbers are accepted unchanged.
			m = Integer.parseInt(attr.get("lines"));
		} catch (NumberFormatException e) {
			m = null;
		}
		pageSize = m == null ? 9 : m.intValue();
	}

	@Override
	public String oneLineBarcode(String str, String barcode, int qty) {
		ByteBuilder sb = new ByteBuilder();
		try {
			sb.append(printer.beginning());
			// Each copy holds a large, emphasised, centred heading followed by the barcode line.
			for (int q = 0; q < qty; q++) {
				sb.append(printer.beginning());
				sb.append(printer.formatLine(new LinePrinterOutput.Line(LinePrinterOutput.DOUBLE_HEIGHT | LinePrinterOutput.DOUBLE_WIDE | LinePrinterOutput.CENTER | LinePrinterOutput.EMPH, str)));
				sb.append(printer.formatLine(new LinePrinterOutput.BarcodeLine(barcode)));
				sb.append(printer.ending());
			}
			return sb.toString();
		} catch (UnsupportedEncodingException e) {
			log.error(MLogger.formatException(e));
			return "";
		}

	}

	@Override
	public String oneLine(String str, int qty) {
		try {
			// With pageSize 9, top is (9-2)/2 = 3 blank lines, then one text line, then 9-3-1 = 5
			// blank lines, for 9 lines in total.
			int top = (pageSize - 2) / 2;
			ByteBuilder sb = new ByteBuilder();
			for (int q = 0; q < qty; q++) {
				sb.append(printer.beginning());
				for (int i = 0; i < top; i++) {
					sb.append((byte) '\n');
				}

				sb.append(printer.formatLine(new LinePrinterOutput.Line(LinePrinterOutput.DOUBLE_HEIGHT | LinePrinterOutput.DOUBLE_WIDE | LinePrinterOutput.EMPH, str)));

				for (int i = 0; i < pageSize - top - 1; i++) {
					sb.append((byte) '\n');
				}

				sb.append(printer.ending());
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
			// Both values are read once per call and reused on every copy.
			String businessName = MagicProperties.getPropertyStr("license.name");
			String telephone = MagicProperties.getPropertyStr("license.telephone");
			// For example, a price of 4.5 gives "#4.50".
			String priceStr = String.format("#%.2f", price);

			for (int q = 0; q < qty; q++) {
				sb.append(printer.beginning());
				sb.append(printer.formatLine(new LinePrinterOutput.Line(LinePrinterOutput.CENTER, businessName)));
				sb.append(printer.formatLine(new LinePrinterOutput.Line(LinePrinterOutput.CENTER, telephone)));
				sb.append((byte) '\n');
				sb.append(printer.formatLine(new LinePrinterOutput.Line(LinePrinterOutput.CENTER | LinePrinterOutput.EMPH, partNo)));
				sb.append(printer.formatLine(new LinePrinterOutput.Line(LinePrinterOutput.CONDENCED | LinePrinterOutput.CENTER | LinePrinterOutput.EMPH, desc)));
				sb.append(printer.formatLine(new LinePrinterOutput.BarcodeLine(barcode)));
				sb.append(printer.formatLine(new LinePrinterOutput.Line(LinePrinterOutput.DOUBLE_HEIGHT | LinePrinterOutput.DOUBLE_WIDE | LinePrinterOutput.CENTER | LinePrinterOutput.EMPH, priceStr)));
				// Pads pageSize-6 blank lines after the content, which is 3 when pageSize is 9.
				for (int i = 0; i < pageSize - 6; i++) {
					sb.append((byte) '\n');
				}
				sb.append(printer.ending());
			}
			return sb.toString();
		} catch (UnsupportedEncodingException e) {
			log.error(MLogger.formatException(e));
			return "";
		}

	}

	@Override
	public String simpleLabel(String partNo, String desc, String sup, String loc, String barcode, int qty) {
		// With pageSize 9, top is (9-4)/2 = 2; the five content lines follow, then 9-2-5 = 2 blank
		// lines.
		int top = (pageSize - 4) / 2;
		ByteBuilder sb = new ByteBuilder();
		try {
			for (int q = 0; q < qty; q++) {
				sb.append(printer.beginning());
				for (int i = 0; i < top; i++) {
					sb.append((byte) '\n');
				}
				sb.append(printer.formatLine(new LinePrinterOutput.Line(LinePrinterOutput.DOUBLE_WIDE | LinePrinterOutput.EMPH, partNo)));
				sb.append(printer.formatLine(new LinePrinterOutput.Line(LinePrinterOutput.CONDENCED | LinePrinterOutput.EMPH, desc)));
				sb.append(printer.formatLine(new LinePrinterOutput.Line(LinePrinterOutput.EMPH, sup)));
				sb.append(printer.formatLine(new LinePrinterOutput.Line(0, loc)));
				sb.append(printer.formatLine(new LinePrinterOutput.BarcodeLine(barcode)));
				for (int i = 0; i < pageSize - top - 5; i++) {
					sb.append((byte) '\n');

				}
				sb.append(printer.ending());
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
			for (int q = 0; q < qty; q++) {
				sb.append(printer.beginning());
				int linesPrinted = 0;
				for (String line : lines) {
					// Skipped lines do not count toward linesPrinted, so they do not change the
					// padding.
					if (line == null || line.length() <= 0)
						continue;
					sb.append(printer.formatLine(new LinePrinterOutput.Line(0, line)));
					linesPrinted++;
				}
				// Pads up to the next multiple of pageSize. With pageSize 9, 4 printed lines get 5
				// blanks, 11 get 7 (reaching 18), and exactly 9 get none.
				if (linesPrinted % pageSize > 0) {
					int extraLines = pageSize - (linesPrinted % pageSize);
					for (int i = 0; i < extraLines; i++) {
						sb.append((byte) '\n');
					}
				}
				sb.append(printer.ending());
			}
			return sb.toString();
		} catch (UnsupportedEncodingException e) {
			log.error(MLogger.formatException(e));
			return "";
		}
	}

	@Override
	public String threeLines(String str1, String str2, String str3, int qty) {
		// With pageSize 9, top is (9-3)/2 = 3 blank lines, then the three lines, then 9-3-3 = 3
		// blank lines.
		int top = (pageSize - 3) / 2;
		ByteBuilder sb = new ByteBuilder();
		try {
			for (int q = 0; q < qty; q++) {
				sb.append(printer.beginning());
				for (int i = 0; i < top; i++) {
					sb.append((byte) '\n');
				}

				sb.append(printer.formatLine(new LinePrinterOutput.Line(LinePrinterOutput.DOUBLE_WIDE | LinePrinterOutput.EMPH, str1)));
				sb.append(printer.formatLine(new LinePrinterOutput.Line(LinePrinterOutput.DOUBLE_WIDE | LinePrinterOutput.EMPH, str2)));
				sb.append(printer.formatLine(new LinePrinterOutput.Line(LinePrinterOutput.DOUBLE_WIDE | LinePrinterOutput.EMPH, str3)));

				for (int i = 0; i < pageSize - top - 3; i++) {
					sb.append((byte) '\n');
				}
				sb.append(printer.ending());
			}
			return sb.toString();
		} catch (UnsupportedEncodingException e) {
			log.error(MLogger.formatException(e));
			return "";
		}
	}

}
