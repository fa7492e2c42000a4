/*
 * Turns line-printer output into PDF text. Each line becomes a paragraph in the fixed font, with
 * its attribute flags mapped onto font style, size and alignment, and with non-ASCII characters
 * removed. addText appends lines straight to the document and starts a new page on a cut.
 * addAsColumnText and createTextInColumns pour lines into evenly spaced columns, and asParagraph
 * nests them in one paragraph. An optional print builder runs once init has set up the document.
 */
package uk.wellarix.mediamagic.common.pdfprint;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.MultiColumnText;

import java.io.OutputStream;
import java.util.List;

import uk.wellarix.mediamagic.core.utils.Strings;
import uk.wellarix.mediamagic.javapos.LinePrinterOutput;

public class PdfLinePrinter extends AbstractPdfPrinter {
	/**
	 * Optional; when set, it adds content right after the document is initialised.
	 */
	private AbstractPdfPrinter.PrintBuilder<PdfLinePrinter> printBuilder = null;

	public PdfLinePrinter(HeaderData.Style hStyle) {
		super(hStyle);
	}
	
	public AbstractPdfPrinter.PrintBuilder<PdfLinePrinter> getPrintBuilder() { return printBuilder; }
	public void setPrintBuilder(AbstractPdfPrinter.PrintBuilder<PdfLinePrinter> printBuilder) { this.printBuilder = printBuilder; }

	@Override
	public void init(OutputStream outputStream, Document document) throws Exception {
		// The document must be initialised before the builder adds content to it.
		super.init(outputStream, document);

		if(printBuilder != null) {
			printBuilder.build(this);
		}
	}
	
	/**
	 * Works on a copy so the shared base font is left unchanged.
	 */
	protected static Font deriveFont(final Font font, final LinePrinterOutput.Line l) {
		final var f = new Font(font);
		
		// map the line attribute flags onto font styles and sizes
		int style = Font.NORMAL;
		if (l.isAttributeSet(LinePrinterOutput.BOLD))       { style |= Font.BOLD; }
		if (l.isAttributeSet(LinePrinterOutput.ITALICS))    { style |= Font.ITALIC; }
		if (l.isAttributeSet(LinePrinterOutput.UNDERLINE))  { style |= Font.UNDERLINE; }
		// EMPH has no style of its own and is shown as bold, so BOLD with EMPH is still just bold.
		if (l.isAttributeSet(LinePrinterOutput.EMPH))       { style |= Font.BOLD; }
		if (l.isAttributeSet(LinePrinterOutput.STRIKE_OUT)) { style |= Font.STRIKETHRU; }
		f.setStyle(style);
		
		float size = font.getSize();
		// The two size flags multiply, e.g. a 10 point font with both set becomes 10 × 1.5 × 1.2 =
		// 18 points.
		if (l.isAttributeSet(LinePrinterOutput.DOUBLE_HEIGHT)) { size *= 1.5f; }
		if (l.isAttributeSet(LinePrinterOutput.DOUBLE_WIDE))   { size *= 1.2f; }
		f.setSize(size);
		
		return f;
	}

	/**
	 * Removes every character outside ASCII, e.g. "£5" becomes "5".
	 */
	public static String safeLine(String s) {
		return Strings.replaceAll(s, "[^\\p{ASCII}]", "");
	}

	public void addText(final int lineWidth, final List<LinePrinterOutput.Line> text) throws DocumentException {
		
		for(final LinePrinterOutput.Line l : text) {
			// The cut is applied before the line is written, so the line starts the new page.
			if(l.isAttributeSet(LinePrinterOutput.CUT)) { newPage(); }

			if(Strings.isEmpty(l.text)) {
				// A blank line still gets a paragraph of spaces in the line's font so it keeps its
				// height.
				addPrintable(new Paragraph("    ", deriveFont(getFixedFont(), l)));
			} else {
				final var para = new Paragraph(
						safeLine(l.text),
						deriveFont(getFixedFont(), l));
				// CENTER is checked first, so a line with both CENTER and RIGHT set is centred.
				if (l.isAttributeSet(LinePrinterOutput.CENTER))
					para.setAlignment(Element.ALIGN_CENTER);
				else if (l.isAttributeSet(LinePrinterOutput.RIGHT))
					para.setAlignment(Element.ALIGN_RIGHT);
				addPrintable(para);
			}
		}
	}
	
	public void addAsColumnText(final int cols, final int lineWidth, final List<LinePrinterOutput.Line> text) throws DocumentException {
		final float left = getDocument().left();
		final float right = getDocument().right();

		System.out.println("height " + (getDocument().top()-getDocument().bottom()));
		
		final var ct = new MultiColumnText();
		// Splits the area between the page margins into cols columns with a 10 point gap between
		// them.
		ct.addRegularColumns(left, right, 10f, cols);
	    ct.resetCurrentColumn();
	    for(final LinePrinterOutput.Line l : text) {
	    	System.out.println("Current Column " + ct.getCurrentColumn());
	    	// In columns a cut is shown as a rule of lineWidth dashes instead of a page break.
	    	if(l.isAttributeSet(LinePrinterOutput.CUT)) {
	    		ct.addElement(new Paragraph(
						Strings.repeat("-", lineWidth),
						deriveFont(getFixedFont(), l)));
	    	} else if(Strings.isEmpty(l.text)) {
	    		ct.addElement(new Paragraph("    ", deriveFont(getFixedFont(), l)));
	    	} else {
	    		final var para = new Paragraph(
						safeLine(l.text),
						deriveFont(getFixedFont(), l));
				if (l.isAttributeSet(LinePrinterOutput.CENTER))
					para.setAlignment(Element.ALIGN_CENTER);
				else if (l.isAttributeSet(LinePrinterOutput.RIGHT))
					para.setAlignment(Element.ALIGN_RIGHT);
				ct.addElement(para);
	    	}
		}
		addPrintable(ct);
	}

	/**
	 * Static form that takes its margins and font from the arguments, so it needs no printer
	 * instance.
	 */
	public static Element createTextInColumns(Document doc, final int cols, final Font font, final int lineWidth, final List<LinePrinterOutput.Line> text) throws DocumentException {
		MultiColumnText ct = new MultiColumnText();

		final float left = doc.left();
		final float right = doc.right();
	    
		ct.addRegularColumns(left, right, 10f, cols);
	    for(final LinePrinterOutput.Line l : text) {
	    	if(l.isAttributeSet(LinePrinterOutput.CUT)) {
	    		// Here a cut moves to the next column before the line is added, so the line opens
	    		// that column.
	    		ct.nextColumn();
	    	}
	
	    	if(Strings.isEmpty(l.text)) {
				ct.addElement(new Paragraph(
						"    ",
						deriveFont(font, l)));
	    	} else {
	    		final var para = new Paragraph(
						safeLine(l.text),
						deriveFont(font, l));
	    		if (l.isAttributeSet(LinePrinterOutput.CENTER)) {
	    			para.setAlignment(Element.ALIGN_CENTER);
	    		} else if (l.isAttributeSet(LinePrinterOutput.RIGHT)) {
	    			para.setAlignment(Element.ALIGN_RIGHT);
	    		}
				ct.addElement(para);
	    	}
		}
		return ct;
	}
	
	/**
	 * Lines stack inside one outer paragraph in the given font, with the same blank-line and
	 * alignment rules as addText.
	 */
	public static Paragraph asParagraph(final int cols, final Font font, final List<LinePrinterOutput.Line> text) throws DocumentException {
		final Paragraph output = new Paragraph();
	    for(final LinePrinterOutput.Line l : text) {
	    	if(Strings.isEmpty(l.text)) {
				output.add(new Paragraph(
						"    ",
						deriveFont(font, l)));
	    	} else {
	    		final var para = new Paragraph(
						safeLine(l.text),
						deriveFont(font, l));
	    		if (l.isAttributeSet(LinePrinterOutput.CENTER)) {
	    			para.setAlignment(Element.ALIGN_CENTER);
	    		} else if (l.isAttributeSet(LinePrinterOutput.RIGHT)) {
	    			para.setAlignment(Element.ALIGN_RIGHT);
	    		}
	    		output.add(para);
	    	}
		}
		return output;
	}
}
