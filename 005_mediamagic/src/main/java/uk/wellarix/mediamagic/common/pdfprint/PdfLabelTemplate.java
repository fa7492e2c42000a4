/*
 * Builds reusable PDF label content. A subclass overrides createLabel to draw one data item into a
 * PdfTemplate, and createStamp wraps that call in a Stamper that a printer can place on a page.
 * Each stamp reads scaling and background colour from its owning template when asked. It also
 * clears the background before drawing, so all stamps of one template share that state and should
 * be drawn one at a time. Protected helpers size templates, lay tables into them, and make fitted
 * text, titled box cells and Code 128 barcodes. Static test methods render sample data either
 * through PdfLabelPrinter into one PDF or through Labelary into per-label files.
 */
package uk.wellarix.mediamagic.common.pdfprint;

import com.lowagie.text.Chunk;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.Barcode128;
import com.lowagie.text.pdf.ExtendedColor;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfTemplate;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import uk.wellarix.mediamagic.common.util.Files;
import uk.wellarix.mediamagic.core.utils.Strings;
import uk.wellarix.mediamagic.javapos.Labelary;
import uk.wellarix.mediamagic.javapos.ZebraLabel;

/**
 * A PdfLabelTemplate allows an implementing class to create PDF
 * Templates.
 * 
 * <p>These PDF Templates can subsequently be used on Paper or as
 * 'Stamps' on other PDFs. There are a few placeholder stamps defined
 * which can be inserted to adjust pages.
 */
public class PdfLabelTemplate<Data> {

	/** A blank stamp */
	public static Stamper BLANK = new Stamper() {
		// Draws nothing, so the stamp only takes up a slot in the layout.
		@Override public void createLabel(final PdfTemplate template)throws IOException, DocumentException {}
		@Override public Scaling getScaling() { return Scaling.REDUCE_ONLY; }
		@Override public boolean isRotatable() { return true; }
		@Override public ExtendedColor getBackgroundColor() {return null;}
	};
	/** A stamp used to create a new 'page' */
	public static Stamper PAGE_BREAK = new Stamper() {
		// Behaves exactly like BLANK; the two can only be told apart by object identity.
		@Override public void createLabel(final PdfTemplate template)throws IOException, DocumentException {}
		@Override public Scaling getScaling() { return Scaling.REDUCE_ONLY; }
		@Override public boolean isRotatable() { return true; }
		@Override public ExtendedColor getBackgroundColor() {return null;}
	};
	/**
	 * Marker stamp that draws nothing, with the same settings as BLANK and PAGE_BREAK.
	 */
	public static Stamper SECTION_BREAK = new Stamper() {
		@Override public void createLabel(final PdfTemplate template)throws IOException, DocumentException {}
		@Override public Scaling getScaling() { return Scaling.REDUCE_ONLY; }
		@Override public boolean isRotatable() { return true; }
		@Override public ExtendedColor getBackgroundColor() {return null;}
	};
	
	
	/**
	 * A Stamper represents a 'Thing' on an existing PDF.
	 */
	public interface Stamper {
		/**
		 * How a stamp's content is sized to the space it is given; in this class templates default
		 * to PROPORTIONAL and the empty markers use REDUCE_ONLY.
		 */
		public enum Scaling { PROPORTIONAL, FILL, REDUCE_ONLY };
		public enum PosX { CENTER, LEFT, RIGHT };
		public enum PosY { CENTER, TOP, BOTTOM };
		/**
		 * Combines a horizontal and a vertical anchor into one value; only the centre and three
		 * top positions are defined.
		 */
		public enum Pos {
			CENTER(PosX.CENTER, PosY.CENTER),
			TOP_CENTER(PosX.CENTER, PosY.TOP),
			TOP_LEFT(PosX.LEFT, PosY.TOP),
			TOP_RIGHT(PosX.RIGHT, PosY.TOP);
			
			public final PosX x;
			public final PosY y;
			
			private Pos(final PosX x, final PosY y) {
				this.x = x;
				this.y = y;
			}
		};
		
		public Scaling getScaling();
		public boolean isRotatable();
		
		public default ExtendedColor getBackgroundColor() { return null; } 
		public default Pos getPosition() { return Pos.CENTER; } 
		
		/**
		 * Draws the stamp's content into the given template, which may also be resized here.
		 */
		public void createLabel(final PdfTemplate template) throws IOException, DocumentException;
	}
	
	/**
	 * Converts centimetres to PDF points at 72 points per inch, so 2.54 cm gives 72 points and 1
	 * cm about 28.35.
	 */
	public static float cm(final double d) {
		return (float)(d/2.54*72f);
	}
	
	/**
	 * Converts millimetres to points, e.g. 25.4 mm gives 72 points and 10 mm about 28.35.
	 */
	public static float mm(final double d) {
		return (float)(d/25.4f*72f);
	}
	
	private final String name;
	
	/**
	 * Every stamp from createStamp returns this field live, so a change affects stamps already
	 * created.
	 */
	private Stamper.Scaling scaling = Stamper.Scaling.PROPORTIONAL;
	
	private ExtendedColor backgroundColor = null;
	
	public PdfLabelTemplate(final String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}

	public Stamper.Scaling getScaling() { return scaling; }
	
	protected void setScaling(final Stamper.Scaling scaling) { this.scaling = scaling; }

	/**
	 * Resets per-label state before each draw; subclasses that keep more state can extend it.
	 */
	public void clear() {
		setBackgroundColor(null);
	}
	
	public Stamper createStamp(final Data d) {
		return createStamp(d, true);
	}

	/**
	 * The returned stamp keeps the data item and reads scaling and background colour from this
	 * template when asked, not when created.
	 */
	public Stamper createStamp(final Data d, final boolean rotatable) {
		return new Stamper() {
			@Override public Scaling getScaling() { return PdfLabelTemplate.this.getScaling(); }
			@Override public boolean isRotatable() { return rotatable; }
			@Override public ExtendedColor getBackgroundColor() { return PdfLabelTemplate.this.getBackgroundColor(); }			
			@Override public void createLabel(final PdfTemplate template) throws IOException, DocumentException {
				// Runs before drawing so a background colour set by a previous label does not
				// carry over; createLabel may set a new one.
				clear();
				PdfLabelTemplate.this.createLabel(template, d);
			}
		};
	}
	
	protected ExtendedColor getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(final ExtendedColor backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	protected void setSize(final PdfTemplate template, final float width, final float height) {
		template.setHeight(height);
		template.setWidth(width);
	}

	/**
	 * Clamps the template's current size, applying the minimums first and the maximums second, so
	 * if a minimum exceeds its maximum the maximum wins. Example: a 0 by 0 template with minimum
	 * 50 by 20 and maximum 100 by 40 becomes 50 by 20.
	 */
	protected void setSize(final PdfTemplate template, final float minWidth, final float minHeight, final float maxWidth, final float maxHeight) {
		float tHeight = template.getHeight();
		float tWidth = template.getWidth();

		if (tHeight < minHeight) {
			tHeight = minHeight;
		}
		if (tWidth < minWidth) {
			tWidth = minWidth;
		}

		if (tHeight > maxHeight) {
			tHeight = maxHeight;
		}
		if (tWidth > maxWidth) {
			tWidth = maxWidth;
		}

		template.setHeight(tHeight);
		template.setWidth(tWidth);
	}

	/**
	 * Default draws nothing; subclasses override it to lay out one data item.
	 */
	@SuppressWarnings("unused")
	public void createLabel(
			final PdfTemplate template,
			final Data d) throws IOException, DocumentException {		
	}
	
	protected void write(final PdfTemplate template, final PdfPTable table) {
		final float leftPad = 0, topPad = 0, rightPad = 0, bottomPad = 0;
		write(template, table, leftPad, topPad, rightPad, bottomPad);
	}

	protected void write(
			final PdfTemplate template,
			final PdfPTable table,
			final float leftPad,
			final float topPad,
			final float rightPad,
			final float bottomPad) {
		// The table fills the template width less the side padding, and heights must be calculated
		// before the total height can be read.
		table.setTotalWidth(template.getWidth()-leftPad-rightPad);
		table.calculateHeights(true);
		
		final float height = table.getTotalHeight();
		// The template is resized to fit the table. PDF y grows upward, so rows are written from y
		// = height + topPad down to bottomPad; e.g. an 80 point table with 5 point pads gives a 90
		// point template with the table between y 85 and y 5.
		template.setHeight(height+topPad+bottomPad);
		table.writeSelectedRows(0, -1, leftPad, height+topPad, template);
	}
	
	/**
	 * Test / Utility function
	 * @param labels
	 * @param data
	 * @throws Exception
	 */
	@SafeVarargs
	public static <T,P extends PdfLabelTemplate<? super T>> void test(final List<P> labels, final T... data) throws Exception {
		final File file = new File("/home/jdoe/Desktop/label.pdf");
		test(file, labels, Arrays.asList(data));
	}

	@SuppressWarnings("unchecked")
	public static <T,P extends PdfLabelTemplate<? super T>> void test(
			final File file,
			final List<P> lables,
			final List<T> data) throws Exception {
		
		// Nine sample page formats; each label is printed once on every one of them.
		final LabelFormat[] formats = {
				new LabelFormat(1,2,0d,0d,13d,4d,13d,4d),  
				new LabelFormat(1,1,0d,0d,21d,29d,21d,29d),
				new LabelFormat(1,1,0d,0d,5d,2.5d,5d,2.5d),
				new LabelFormat(1,1,0d,0d,7d,3.8d,7d,3.8d),
				new LabelFormat(1,1,0d,0d,8d,10d,8d,10d),
				new LabelFormat(1,1,0d,0d,8d,3d,8d,3d),
				new LabelFormat(1,1,0d,0d,8d,8d,8d,8d),
				new LabelFormat(1,1,0d,0d,8d,16d,8d,16d),
				new LabelFormat(1,1,0d,0d,13d,4d,13d,4d),};
		test(file, Arrays.asList(formats), lables, data);
	}
	
	public static <T,P extends PdfLabelTemplate<? super T>> void test(
			final File file,
			final List<LabelFormat> formats,
			final List<P> list,
			final List<T> data) throws Exception {

		final PdfLabelPrinter printer = new PdfLabelPrinter();
		
		// Each label and format pair gets its own page holding one stamp per data item.
		for(final PdfLabelTemplate<? super T> l: list) {
			for(final LabelFormat f : formats) {
				printer.nextPage(f);
				for(final T d : data) {
					printer.addLabel(l.createStamp(d));
				}
			}
		}

		try (final FileOutputStream out = new FileOutputStream(file);) {
			printer.generatePDF(out);
			
			out.flush();
			out.close();
		}
	}

	public static <T,P extends ZebraLabel<? super T>> void testZPL(
			final List<P> list,
			final List<T> data) throws Exception {
		final File file = new File("/home/jdoe/Downloads/zpl-test/");
		testZPL(file, list, data);
	}
	
	public static <T,P extends ZebraLabel<? super T>> void testZPL(
			final File file,
			final List<P> list,
			final List<T> data) throws Exception {

		// A missing directory is created; an existing path that is not a directory stops the run
		// with an IOException.
		if(!file.exists()) { file.mkdir(); }
		else if(file.isDirectory()) { /* NO ACTION */ }
		else { throw new IOException("The file already exists and is not a directory"); }

		for(final ZebraLabel<? super T> l : list) {
			int count= 0;
			for(final T d: data) {
				// Names come from the label class and a per-label counter starting at 1, padded to
				// four digits; e.g. the first item of SomeLabel gives SomeLabel0001.pdf.
				String filename = l.getClass().getSimpleName() + "%04d".formatted(++count) + ".pdf";
				
				for(ZebraLabel.LabelSize size: l.getZPLSizes()) {
					String zpl = l.toZLP(size, d);
					// Each label size is rendered by sending its ZPL to Labelary, and the returned
					// PDF bytes are saved; the half-second pause spaces out these requests.
					byte[] bytes = Labelary.getPDF(size.width(), size.height(), zpl);
					Files.writeBytes(new File(file, filename), bytes);
					Thread.sleep(500);
				}
			}
		}
	}
	
	/**
	 * Hook for subclasses to style the outer box cell; by default it returns the cell unchanged.
	 */
	protected PdfPCell format(final PdfPCell c) { return c; }
	
	protected PdfPCell formatTitle(final PdfPCell c) { return c; }
	
	/**
	 * Create a text 'Chunk' that will fit into a fixed width by compressing the font
	 * 
	 * @param s
	 * @param font
	 * @param width
	 * @return
	 */
	protected Chunk createFixedWithText(final String s, final Font font, final float width) {
		// ideal text width
		float textWidth = font.getCalculatedBaseFont(true).getWidthPoint(s, font.getSize());
		// Ratio of the available width to the natural width, e.g. 50 points for text 100 points
		// wide gives 0.5. An empty string has width 0, so the ratio becomes infinite and is capped
		// to 1 below.
		float compress = width / textWidth;
		// don't expand it
		if (compress >= 1f) {
			compress = 1f;
		}

		return PDFUtils.compressX(compress, new Chunk(s, font));
	}
	
	/**
	 * Wraps the phrase in a centred, borderless cell with no top padding so it sits close under
	 * the title.
	 */
	protected PdfPCell createBoxCell(
			final String title,
			final Phrase p) {
		final PdfPCell c = new PdfPCell(p);
		c.setHorizontalAlignment(Element.ALIGN_CENTER);
		c.setVerticalAlignment(Element.ALIGN_MIDDLE);
		c.setPadding(5);
		c.setPaddingTop(0);
		c.setBorder(Rectangle.NO_BORDER);
		
		return createBoxCell(title, c);
	}

	/**
	 * Returns an outer cell holding a one-column table whose first row is the title and second row
	 * the content; formatTitle and format let subclasses style each part.
	 */
	protected PdfPCell createBoxCell(
			final String title,
			final PdfPCell cell) {
		
		// The box title
		PdfPCell c = new PdfPCell(new Phrase(title, PDFUtils.getFont(10, Font.NORMAL)));
		c.setHorizontalAlignment(Element.ALIGN_LEFT);
		c.setBorder(Rectangle.NO_BORDER);
		c.setPadding(5);
		c.setPaddingTop(2);
		
		// Table to organize the Title and the content
		PdfPTable t = new PdfPTable(1);
		t.addCell(formatTitle(c));
		t.addCell(cell);
		
		// Outer cell holding the title and the content
		final PdfPCell b = new PdfPCell(t);
		return format(b); 
	}

	protected Image create128Barcode(
			final PdfTemplate template,
			final float height,
			final String barcode,
			final String text) {

		final Barcode128 bc = new Barcode128();
		bc.setCode(barcode);
		bc.setBarHeight(height);
			
		// With text, the barcode value is printed under the bars at size 6; without it, the text
		// is blanked and given a near-zero size so it takes no visible space.
		if (Strings.isNotEmpty(text)) {
			bc.setAltText(barcode);
			bc.setBaseline(6);
			bc.setSize(6);
		} else {
			bc.setAltText("");
			bc.setBaseline(0);
			bc.setSize(0.01f);
		}
		
		return bc.createImageWithBarcode(template, null, null);
	}

	protected Image create128BarcodeWhite(
			final PdfTemplate template,
			final float height,
			final String barcode,
			final String text) {

		final Barcode128 bc = new Barcode128();
		bc.setCode(barcode);
		bc.setBarHeight(height);
			
		if (Strings.isNotEmpty(text)) {
			bc.setAltText(barcode);
			bc.setBaseline(6);
			bc.setSize(6);
		} else {
			bc.setAltText("");
			bc.setBaseline(0);
			bc.setSize(0.01f);
		}
		
		// Same as create128Barcode, but passes white as the bar colour and black as the text
		// colour.
		return bc.createImageWithBarcode(template, Color.WHITE, Color.BLACK);
	}


}
