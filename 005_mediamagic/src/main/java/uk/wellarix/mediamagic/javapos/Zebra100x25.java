/*
 * Builds printer command strings for labels on a layout whose default width is 760. Each label
 * method clamps and null-guards its inputs, then emits a string that starts with RESET and the
 * width command. It follows with one command per text or barcode field, and most paths end with a
 * print command carrying the quantity. Nothing is sent to a device here; callers receive the
 * string. init may run first to replace margin and width, and every later label reads those
 * fields. All field text goes through escape because each value sits between double quotes.
 */
package uk.wellarix.mediamagic.javapos;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import uk.wellarix.mediamagic.core.utils.TextUtils;

public class Zebra100x25 implements LabelPrinter {

	private static final String RESET = "\nN\nD15\n";
	/**
	 * Default label width. It feeds the width command and positions the batch stamp and the
	 * barcode in simpleLabel; init can replace it.
	 */
	private int LABEL_WIDTH = 760;
	/**
	 * Cached width command. It must be rebuilt whenever LABEL_WIDTH changes, which init does.
	 */
	private String Q_COMMAND = "q"+LABEL_WIDTH+"\n";

	public Zebra100x25() {
	}

	/**
	 * Left offset added to field x positions. It is public and mutable, and init resets it to 5
	 * when the left setting is absent or not a number.
	 */
	public int margin = 5;
	
	@Override
	public void init(Map<String, String> settings) {
		Integer m;
		try {
			// A missing key gives null, and Integer.parseInt(null) also throws
			// NumberFormatException, so absent and non-numeric values both end up as null.
			m = Integer.parseInt(settings.get("left"));
		} catch (NumberFormatException ex) {
			m = null;
		}
		Integer w;
		try {
			w = Integer.parseInt(settings.get("width"));
		} catch (NumberFormatException ex) {
			w = null;
		}
		// An unusable width keeps the current width and width command. An unusable margin falls
		// back to 5 rather than keeping the previous value.
		if (w != null) {
			this.LABEL_WIDTH = w;
			this.Q_COMMAND = "q"+LABEL_WIDTH+"\n";
		}
		this.margin = m == null ? 5 : m;
	}

	/**
	 * Backslash and double quote map to backslash-escaped forms so that a value cannot close the
	 * quoted string of a command early.
	 */
	private static final String[] chars = new String[] { "\\", "\"" };
	private static final String[] escapes = new String[] { "\\\\", "\\\"" };

	private static final String escape(String s) {
		return TextUtils.replaceAll(s, chars, escapes);
	}

	@Override
	public String oneLineBarcode(String str, String barcode, int qty) {
		StringBuilder page = new StringBuilder();
		if (str == null) str = "";
		if (barcode == null) barcode = "";
		// Text is cut to 26 characters; the barcode has no length cap.
		if (str.length() > 26) str = str.substring(0, 26);
		page.append(String.format(RESET));
		page.append(String.format(Q_COMMAND));
		// The first two numbers are x and y. Text goes at x = margin + 5 (10 by default), y = 0,
		// with the barcode below it at y = 20.
		page.append(String.format("A%d,0,0,2,1,1,N,\"%s\"\n",margin+5,escape(str)));  
		page.append(String.format("B%d,20,0,1,2,3,150,N,\"%s\"\n",margin+5,escape(barcode)));  
		page.append(String.format("P%d\n",qty));
		return page.toString();
	}

	@Override
	public String retailLabel(String partNo, String desc, BigDecimal price,
			String barcode, int qty) {
		int xStart = 0 + margin;
		int charWidth = 13;
		String businessName = System.getProperty("license.name","Sample Trading Co");
		String telephone = System.getProperty("license.telephone", "(01632) 960000");
		// The price text is the character with code 156 followed by two decimals. A null price
		// formats as the word null rather than throwing.
		String priceStr = new String(new char[]{156})+String.format("%.2f",price);
		if (desc == null) desc = "";
		// partNo and barcode are dereferenced without null checks, so callers must pass non-null
		// values.
		if (partNo.length() > 32) partNo = partNo.substring(0, 32);
		if (desc.length() > 27) desc = desc.substring(0, 27);
		StringBuilder page = new StringBuilder();
		page.append(String.format(RESET));
		page.append(String.format(Q_COMMAND));
		// Centring assumes 13 dots per character over 33 columns. The 17-character default name
		// gives (33 - 17) / 2 = 8, so x = 5 + 8 * 13 = 109.
		page.append(String.format("A%d,0,0,2,1,1,N,\"%s\"\n",xStart + charWidth*((33-businessName.length())/2),escape(businessName)));  
		page.append(String.format("A%d,20,0,2,1,1,N,\"%s\"\n",xStart + charWidth*((33-telephone.length())/2),escape(telephone)));  
		page.append(String.format("A%d,40,0,3,1,1,N,\"%s\"\n",xStart + charWidth*((29-partNo.length())/2),escape(partNo)));  
		page.append(String.format("A%d,60,0,3,1,1,N,\"%s\"\n",xStart + charWidth*((29-desc.length())/2),escape(desc)));  
		// Barcodes of up to 12 characters use wider bars and are centred at 22 dots per character:
		// 12 characters give (12 - 12 + 3) / 2 = 1, so x = 27. Longer barcodes use narrower bars
		// at 11 dots per character.
		if (barcode.length() <= 12) {
			page.append(String.format("B%d,80,0,1A,2,3,50,N,\"%s\"\n",xStart + 22*((12-barcode.length()+3)/2), escape(barcode)));
		} else {
			page.append(String.format("B%d,80,0,1A,1,2,50,N,\"%s\"\n",xStart + 11*((30-barcode.length()+3)/2), escape(barcode)));
		}
		// The price is centred at 38 dots per character over 10 columns, so a 5-character price
		// string gives x = 5 + 38 * 2 = 81.
		page.append(String.format("A%d,138,0,5,1,1,N,\"%s\"\n",xStart + 38*((10-priceStr.length())/2),escape(priceStr)));
		// The batch stamp is the current two-digit year, two-digit month and three-digit day of
		// year. It is placed at LABEL_WIDTH - margin, 755 by default.
		page.append(String.format("A%d,0,1,1,1,1,N,\"Batch: %ty%<tm%<tj\"\n",LABEL_WIDTH-margin,new Date()));  
		page.append(String.format("P%d\n",qty));
		return page.toString();
	}
	
	@Override
	public String simpleLabel(String partNo, String desc, String sup, String loc, String barcode, int qty) {
		int left = margin;
		desc = desc == null ? "" : desc;
		sup = sup == null ? "" : sup;
		loc = loc == null ? "" : loc;
		barcode = barcode == null ? "" : barcode;
		if (partNo.length() > 20) partNo = partNo.substring(0,20);
		if (desc.length() > 64) desc = desc.substring(0,64);
		StringBuilder page = new StringBuilder();
		page.append(String.format(RESET));
		page.append(String.format(Q_COMMAND));
		// Part number size steps down by length: up to 10 characters, then 11 or 12, then 13 to
		// 20. The last two branches differ in one multiplier only.
		if (partNo.length() <= 10) {
			page.append(String.format("A%d,0,0,5,1,1,N,\"%s\"\n",left,escape(partNo)));  
		} else if (partNo.length() <= 12) {
			page.append(String.format("A%d,0,0,4,2,3,N,\"%s\"\n",left,escape(partNo)));  
		} else {
			page.append(String.format("A%d,0,0,4,1,3,N,\"%s\"\n",left,escape(partNo)));  
		}
		page.append(String.format("A%d,70,0,2,1,1,N,\"%s\"\n",left,escape(desc)));  
		page.append(String.format("A%d,95,0,3,1,1,N,\"%s @%s\"\n",left,escape(sup),escape(loc)));  
		// The barcode sits at the top of the right half, x = margin + LABEL_WIDTH / 2 (385 by
		// default). Above 14 characters it switches to narrower bars.
		if (barcode.length() <= 14) {
			page.append(String.format("B%d,0,0,1,2,3,55,N,\"%s\"\n",left+LABEL_WIDTH/2,escape(barcode)));
		} else {
			page.append(String.format("B%d,0,0,1,1,2,55,N,\"%s\"\n",left+LABEL_WIDTH/2,escape(barcode)));
		}
		page.append(String.format("A%d,0,1,1,1,1,N,\"Batch: %ty%<tm%<tj\"\n",LABEL_WIDTH-margin,new Date()));  
		page.append(String.format("P%d\n",qty));
		return page.toString();
	}
	
	@Override
	public String gasketLabel(String partNo, String loc, int qty) {
		partNo = partNo == null ? "" : partNo;
		loc = loc == null ? "" : loc;
		if (partNo.length() > 6) partNo = partNo.substring(0,6);
		if (loc.length() > 6) loc = loc.substring(0,6);
		StringBuilder page = new StringBuilder();
		page.append(String.format(RESET));
		page.append(String.format(Q_COMMAND));
		// Both values are printed twice: near the left edge, and again near x = 600 and 700 with a
		// different rotation value. This puts the @-prefixed location and the part number at both
		// ends of the label.
		page.append(String.format("A%d,5,1,3,2,2,N,\"@%s\"\n",50+margin,escape(loc)));  
		page.append(String.format("A%d,5,1,3,2,2,N,\"%s\"\n",100+margin,escape(partNo)));
		page.append(String.format("A%d,180,3,3,2,2,N,\"%s\"\n",600+margin,escape(partNo)));  
		page.append(String.format("A%d,180,3,3,2,2,N,\"@%s\"\n",700+margin,escape(loc)));  
		page.append(String.format("P%d\n",qty));
		return page.toString();
	}
	
	@Override
	public String oneLine(String str, int qty) {
		StringBuilder page = new StringBuilder();
		if (str == null) str = "";
		if (str.length() > 64) str = str.substring(0, 64);
		page.append(String.format(RESET));
		page.append(String.format(Q_COMMAND));
		// The middle branch matches only length 11. Lengths 12 to 64 use the last branch, placed 5
		// lower.
		if (str.length() <= 10) {
			page.append(String.format("A%d,50,0,5,1,2,N,\"%s\"\n",margin,escape(str)));  
		} else if (str.length() <= 11) {
			page.append(String.format("A%d,50,0,4,2,3,N,\"%s\"\n",margin,escape(str)));  
		} else {
			page.append(String.format("A%d,55,0,4,1,3,N,\"%s\"\n",margin,escape(str)));  
		}
		page.append(String.format("P%d\n",qty));
		return page.toString();
	}

	@Override
	public String threeLines(String str1, String str2, String str3, int qty) {
		StringBuilder page = new StringBuilder();
		if (str1 == null) str1 = "";
		if (str2 == null) str2 = "";
		if (str3 == null) str3 = "";
		if (str1.length() > 32) str1 = str1.substring(0, 32);
		// The middle line gets the shortest cap, 13, and is drawn with both multipliers at 2.
		if (str2.length() > 13) str2 = str2.substring(0, 13);
		if (str3.length() > 32) str3 = str3.substring(0, 32);
		page.append(String.format(RESET));
		page.append(String.format(Q_COMMAND));
		if (str1.length() <= 10) {
			page.append(String.format("A%d,0,0,5,1,1,N,\"%s\"\n",margin,escape(str1)));  
		} else if (str1.length() <= 12) {
			page.append(String.format("A%d,0,0,4,2,3,N,\"%s\"\n",margin,escape(str1)));  
		} else {
			page.append(String.format("A%d,0,0,4,1,3,N,\"%s\"\n",margin,escape(str1)));  
		}
		page.append(String.format("A%d,75,0,3,2,2,N,\"%s\"\n",margin,escape(str2)));  
		if (str3.length() <= 10) {
			page.append(String.format("A%d,125,0,5,1,1,N,\"%s\"\n",margin,escape(str3)));  
		} else if (str3.length() <= 12) {
			page.append(String.format("A%d,125,0,4,2,3,N,\"%s\"\n",margin,escape(str3)));  
		} else {
			page.append(String.format("A%d,125,0,4,1,3,N,\"%s\"\n",margin,escape(str3)));  
		}
		page.append(String.format("P%d\n",qty));
		return page.toString();
	}
	
	@Override
	public String smallLines(int qty, String... lines) {
		StringBuilder page = new StringBuilder();
		page.append(String.format(RESET));
		page.append(String.format(Q_COMMAND));
		int columnStep = 25;
		// myLine counts printed lines only. Null and empty entries are skipped without using a
		// slot.
		int myLine = -1;
		for (int line=0;line<lines.length;line++) {
			if (lines[line] == null) continue;
			else if (lines[line].length() == 0) continue;
			// Truncation writes back into the varargs array, so a caller passing its own array
			// sees entries cut to 27 characters.
			if (lines[line].length() >= 27) lines[line] = lines[line].substring(0,27);
			myLine++;
			// Lines stack 25 apart in seven slots per label (y = 0 to 150). With nine lines, the
			// first seven fill one label and the last two land at y = 0 and 25 on the next.
			page.append(String.format("A%d,%d,0,4,1,1,N,\"%s\"\n",margin,columnStep*(myLine%7),escape(lines[line])));  
			// print the current label and start a new one
			if (myLine % 7 == 6) {
				page.append(String.format("P%d\n",qty));
				page.append(String.format("N\n"));
			}
		}
		// This prints the last, partly filled label. With no lines nothing is printed. When the
		// count is a multiple of seven, the output ends with the loop's N instead.
		if (myLine >= 0 && myLine % 7 != 6)
			page.append(String.format("P%d\n",qty));
		return page.toString();
	}

	
}
