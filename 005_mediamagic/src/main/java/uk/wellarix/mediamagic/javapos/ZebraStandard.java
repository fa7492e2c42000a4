/*
 * Builds label-printer programs as plain text, with one method per layout; each returns a String
 * and sends nothing. Every layout starts with the fixed RESET header, places text lines (starting
 * with A) and barcode lines (starting with B) at x positions offset by the margin field, and gives
 * the copy count on a P line. Any configured left margin must be set through init before the
 * layouts run, since each call reads margin. User text is always passed through escape so it stays
 * inside its quoted field.
 */
package uk.wellarix.mediamagic.javapos;

import java.math.BigDecimal;
import java.util.Map;

import uk.wellarix.mediamagic.core.utils.TextUtils;

public class ZebraStandard implements LabelPrinter{
	/**
	 * Left offset added to every x coordinate; init replaces it.
	 */
	public int margin = 5;

	@Override
	public void init(Map<String, String> out) {
		Integer m;
		try{
			// Integer.parseInt also throws NumberFormatException for a null string, so a missing
			// "left" key and a non-numeric value both fall back to 5.
			m = Integer.parseInt(out.get("left"));
		} catch(NumberFormatException ex){
			m = null;
		}
		margin = (m == null) ? 5 : m;
	}

	/**
	 * RESET opens every label; chars and escapes are parallel arrays, so the backslash at index 0
	 * maps to a doubled backslash and the quote at index 1 maps to backslash-quote.
	 */
	private final static String RESET = "\nN\nD15\n", chars[]={"\\", "\""}, escapes[]={"\\\\", "\\\""};
	private final static String escape(String s) {
		return TextUtils.replaceAll(s, chars, escapes);
	}

	@Override
	public String oneLineBarcode(String str, String barcode, int qty) {
		StringBuilder page = new StringBuilder();
		// Null text becomes empty, and text longer than 13 characters is cut to fit the line.
		str = str == null?"":str;
		barcode = barcode == null?"":barcode;
		if(str.length() > 13) str = str.substring(0, 13);

		// RESET holds no format specifiers, so String.format returns it unchanged.
		page.append(String.format(RESET));
		page.append(String.format("A%d,0,0,2,1,1,N,\"%s\"\n", margin, escape(str)));
		page.append(String.format("B%d,20,0,1,2,3,150,N,\"%s\"\n", margin, escape(barcode)));
		page.append(String.format("P%d\n", qty));

		return page.toString();
	}

	@Override
	public String retailLabel(String partNo, String desc, BigDecimal price, String barcode, int qty) {
		// xc is the left edge and z a per-character step used to centre each line; for the default
		// name "Sample Shop Co" (14 characters) x is 5 + 13*((36-14)/2) = 5 + 143 = 148, using
		// integer division.
		int xc = 0+margin, z=13;

		// The business name and telephone come from system properties, with fixed defaults when
		// unset; the price is shown with two decimals after a fixed leading character.
		String businessName = System.getProperty("license.name", "Sample Shop Co"),
			telephone = System.getProperty("license.telephone", "(0000) 0000000"),
			priceStr = "\u009C" + String.format("%.2f", price)
			;

		// This layout sets no null defaults, so partNo, desc and barcode must be non-null.
		if(partNo.length() > 32) partNo = partNo.substring(0, 32);
		if(desc.length() > 32) desc = desc.substring(0, 32);

		StringBuilder page = new StringBuilder();
		page.append(String.format(RESET));
		page.append(String.format( "A%d,0,0,2,1,1,N,\"%s\"\n", xc + z*((36-businessName.length())/2), escape(businessName)));
		page.append(String.format( "A%d,20,0,2,1,1,N,\"%s\"\n", xc + z*((36-telephone.length())/2), escape(telephone)));
		page.append(String.format( "A%d,40,0,3,1,1,N,\"%s\"\n", xc + z*((32-partNo.length())/2), escape(partNo)));
		page.append(String.format( "A%d,60,0,3,1,1,N,\"%s\"\n", xc + z*((32-desc.length())/2), escape(desc)));
		// Barcodes are centred in steps of 25: a 13-character code gives 5 + 25*((14-13+1)/2) =
		// 30.
		page.append(String.format( "B%d,80,0,1,2,3,55,N,\"%s\"\n", xc + 25*((14-barcode.length()+1)/2), escape(barcode)));
		page.append(String.format( "A%d,143,0,5,1,1,N,\"%s\"\n", xc + z*((24-priceStr.length())/2), escape(priceStr)));
		page.append(String.format( "P%d\n", qty));

		return page.toString();
	}

	@Override
	public String simpleLabel(String partNo, String desc, String sup, String loc, String barcode, int qty) {
		// Only partNo has no null default, so it must be non-null.
		desc = desc==null?"":desc;
		sup = sup==null?"":sup;
		loc = loc==null?"":loc;
		barcode = barcode==null?"":barcode;

		if(partNo.length() > 13) partNo = partNo.substring(0, 13);
		if(desc.length() > 32) desc = desc.substring(0, 32);
		StringBuilder page = new StringBuilder();
		page.append(String.format(RESET));
		page.append(String.format( "A%d,0,0,4,2,3,N,\"%s\"\n", margin, escape(partNo)));
		page.append(String.format( "A%d,70,0,3,1,1,N,\"%s\"\n", margin, escape(desc)));
		// Supplier and location share one line as "sup @loc".
		page.append(String.format( "A%d,95,0,4,1,1,N,\"%s @%s\"\n", margin, escape(sup), escape(loc)));
		page.append(String.format( "B%d,125,0,1,2,3,55,N,\"%s\"\n", margin, escape(barcode)));
		page.append(String.format( "P%d\n", qty));

		return page.toString();
	}

	@Override
	public String gasketLabel(String partNo, String loc, int qty) {
		partNo = partNo == null ? "" : partNo;
		loc = loc==null?"":loc;

		// Both values are cut to 6 characters.
		if(partNo.length() > 6) partNo = partNo.substring(0, 6);
		if(loc.length() > 6) loc = loc.substring(0, 6);
		StringBuilder page = new StringBuilder();
		page.append(String.format(RESET));
		// Location and part number are each printed twice: first with the third field set to 1 at
		// y 5, then with it set to 3 at y 180 further right.
		page.append(String.format( "A%d,5,1,3,2,2,N,\"@%s\"\n", 50+margin, escape(loc)));
		page.append(String.format( "A%d,5,1,3,2,2,N,\"%s\"\n", 100+margin, escape(partNo)));
		page.append(String.format( "A%d,180,3,3,2,2,N,\"%s\"\n", 340+margin, escape(partNo)));
		page.append(String.format( "A%d,180,3,3,2,2,N,\"@%s\"\n", 390+margin, escape(loc)));

		page.append(String.format( "P%d\n", qty));

		return page.toString();
	}

	@Override
	public String oneLine(String str, int qty) {
		StringBuilder page = new StringBuilder();
		str = str == null?"":str;
		if(str.length() > 13) str = str.substring(0, 13);
		page.append(String.format(RESET));
		// Text longer than 8 characters uses 2 instead of 3 in the fifth field and sits 5 lower;
		// for example, "ABCDEFGHI" takes this branch.
		if(str.length() > 8) {
			page.append(String.format( "A%d,55,0,4,2,4,N,\"%s\"\n", margin, escape(str)));
		} else {
			page.append(String.format( "A%d,50,0,4,3,4,N,\"%s\"\n", margin, escape(str)));
		}
		page.append(String.format( "P%d\n", qty));

		return page.toString();
	}

	@Override
	public String threeLines(String str1, String str2, String str3, int qty) {
		StringBuilder page = new StringBuilder();
		str1 = str1 == null?"":str1;
		str2 = str2 == null?"":str2;
		str3 = str3 == null?"":str3;
		// The second line allows 16 characters, the first and third 13.
		if(str1.length() > 13) str1 = str1.substring(0, 13);
		if(str2.length() > 16) str2 = str2.substring(0, 16);
		if(str3.length() > 13) str3 = str3.substring(0, 13);
		page.append(String.format(RESET));
		page.append(String.format( "A%d,0,0,4,2,3,N,\"%s\"\n", margin, escape(str1)));
		page.append(String.format( "A%d,75,0,3,2,2,N,\"%s\"\n", margin, escape(str2)));
		page.append(String.format( "A%d,125,0,4,2,2,N,\"%s\"\n", margin, escape(str3)));
		page.append(String.format( "P%d\n", qty));

		return page.toString();
	}

	@Override
	public String smallLines(int qty, String ...lines) {
		StringBuilder page = new StringBuilder();
		page.append(String.format(RESET));
		// x is the line pitch, so lines go at y 0, 25, ... 150; myLine counts only non-empty
		// lines, so null or empty entries leave no gap.
		int x = 25, myLine=-1;
		for(int line=0; line<lines.length; line++){
			if(lines[line] == null || lines[line].length() == 0) continue;
			// The shortened text is written back into lines, which is the caller's own array when
			// one is passed directly.
			if(lines[line].length() >= 27) lines[line] = lines[line].substring(0, 27);

			myLine++;
			page.append(String.format( "A%d,%d,0,4,1,1,N,\"%s\"\n", margin, x*(myLine%7), escape(lines[line])));

			// After every seventh line the label is closed with a P line and N starts the next
			// one, so 9 lines make one label of 7 and one of 2.
			if(myLine%7 == 6) {
				page.append(String.format( "P%d\n", qty));
				page.append(String.format( "N\n"));
			}
		}
		// Adds the P line for a partial final group; with no non-empty lines myLine stays -1, and
		// -1 % 7 is -1, so a P line still follows the header.
		if(myLine%7 != 6) page.append(String.format( "P%d\n", qty));

		return page.toString();
	}

}
