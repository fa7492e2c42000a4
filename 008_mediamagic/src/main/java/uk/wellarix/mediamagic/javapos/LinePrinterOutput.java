/*
 * Defines how a document is turned into styled printer lines. Line pairs text with an OR of the
 * flag constants, and ImageLine and BarcodeLine carry an image or barcode text. TextTable fills
 * fixed-width columns left to right and adds a Line each time the last column is filled, stamping
 * it with the attribute current at that moment. These flag values differ from LineDisplayManager's
 * (LEFT is 0x0010 here), so the two sets cannot be mixed.
 */
package uk.wellarix.mediamagic.javapos;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.ImageIcon;

public interface LinePrinterOutput {

	int BOLD = 0x0001;
	int ITALICS = 0x0002;
	int UNDERLINE = 0x0004;
	int EMPH = 0x0008;	// Emphasized?
	int LEFT = 0x0010;
	int CENTER = 0x0020;
	int RIGHT = 0x0040;
	int FULL = 0x0080;
	int CONDENCED = 0x0100;
	int DOUBLE_WIDE = 0x0200;
	int DOUBLE_HEIGHT = 0x0400;
	int BARCODE = 0x0800;
	int CUT = 0x1000;
	int UPPERLINE = 0x2000;
	int STRIKE_OUT = 0x4000;
	
	public static class Line{
		public final String text;
		public final int attr;
		
		public Line(int attr, String text){
			this.text = text;
			this.attr = attr;
		}

		public Line(int attr, String text, Object ...args){
			this.text = String.format(text,args);
			this.attr = attr;
		}

		/**
		 * True when any bit of the argument is set in attr, so a combined mask such as
		 * BOLD|UNDERLINE matches either one.
		 */
		public boolean isAttributeSet(int bit){
			return (attr & bit) > 0;
		}

		public String toString(){
			return text;
		}
		
	} 

	public static class ImageLine extends Line{

		private final ImageIcon image;
		
		public ImageLine(ImageIcon image){
			super(0,"");
			this.image = image;
		}
		
		public ImageIcon getImage(){
			return image;
		}

	}

	public static class BarcodeLine extends Line{
		
		public BarcodeLine(String barcode){
			super(0,barcode);
		}
		
	}

	
	/** Outputs a series of lines containing the Slips contents.*/
	List<LinePrinterOutput.Line> getLinePrinterOutput() throws Exception;


	/**
	 * Holds the current column index, the partial row text and the attribute applied when the row
	 * is completed.
	 */
	public static class TextTable {
		final int[] columns;
		ArrayList<LinePrinterOutput.Line> lines = new ArrayList<LinePrinterOutput.Line>();
		StringBuilder text = new StringBuilder();
		int col = 0;
		int attr = 0;
		
		public TextTable(int ...columns){
			this.columns = columns;
		}
		
		/**
		 * newLine runs when the last title cell is added, so the title row gets UNDERLINE|BOLD
		 * before the old attribute is restored.
		 */
		public void addTitle(String ...title){
			if (title.length != columns.length) throw new IllegalArgumentException();
			int oldAttr = attr;
			setAttr(UNDERLINE|BOLD);
			for(String t: title){
				add(t);
			}
			setAttr(oldAttr);
		}
		
		public void setAttr(int value){
			this.attr = value;
		}
		
		public List<LinePrinterOutput.Line> getPage(){
			return lines;
		}
		
		public int getPageLength(){
			return lines.size();
		}
		
		public void clearPage(){
			lines.clear();
		}

		public void add(String format, Object ...values){
			String s = String.format(format, values);
			add(s);
		}

		public void addCommaSep(Object ...ss){
			StringBuilder sb = new StringBuilder();
			for(Object s: ss){
				if (sb.length() > 0){
					sb.append(",");
				}
				if (s == null){
					sb.append("");
				}else
					sb.append(s.toString());
			}
			add(sb);
		}

		public void addCurrency(BigDecimal d){
			if (d == null){
				add("");
			}else{
				// Two chars narrower than the column: with a column of 10, 12.5 formats as "
				// 12.50" and add then pads it to 10.
				add("%" + (columns[col] - 2) + ".2f", d);
			}
		}

		public void addDate(Date d){
			if (d == null){
				add("");
			}else{
				// Day, month and two-digit year, for example 05/03/24.
				add("%td/%<tm/%<ty", d);
			}
		}

		public void add(Integer d){
			if (d == null){
				add("");
			}else{
				add("%" + columns[col] + "d", d);
			}
		}

		public void add(String s){
			if (s == null) {
				add(new StringBuilder());
			} else
			add(new StringBuilder(s));
		}

		/**
		 * Each cell is cut or space-padded to its column width. Example with columns (5,3):
		 * "abcdefg" becomes "abcde" plus a separator space, then the second cell completes the row
		 * and starts a new Line.
		 */
		public void add(StringBuilder s){
			int colLen = columns[col];
			if (s.length() > colLen){
				s.delete(colLen, s.length());
			}
			while(s.length() < colLen){
				s.append(" ");
			}
			text.append(s);
			col++;
			if (col >= columns.length){
				newLine();
			}else
				text.append(" ");
		}

		public void newLine(){
			col = 0;
			lines.add(new LinePrinterOutput.Line(attr, text.toString()));
			text = new StringBuilder();
		}

		/** Replace last line with attr*/
		public void setLastAttr(int attr){
			int size = lines.size();
			if (size <= 0){
				return;
			}
			LinePrinterOutput.Line l = lines.remove(size-1);
			lines.add(new LinePrinterOutput.Line(attr, l.text));
		}
		
		public int getLastAttr(){
			int size = lines.size();
			if (size <= 0){
				return 0;
			}
			return lines.get(size-1).attr;
		}
		
	}
	
	
}
