/*
 * Places several labels on the pages of one PDF according to a MultiPageFormat. init walks the
 * format's sections in order, stamps each one that is not blank, and inserts page breaks that
 * spread the sections over the format's page count. For each section the subclass supplies a
 * Stamper that draws into a template. printLabel then scales, optionally rotates and aligns that
 * template inside the section's box and places it with one affine transform.
 */
package uk.wellarix.mediamagic.common.pdfprint;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfTemplate;

import java.io.IOException;
import java.io.OutputStream;

import uk.wellarix.mediamagic.core.utils.Strings;

/**
 * base class for printing labels on letter paper. (2 labels per page for example)
 */
public abstract class CombiPrint extends AbstractPdfPrinter {

	// > > > > > > > > > > > > > >   MEMBER DATA <  < < < < < < < < < < < < < //
	// ======================================================================= //
	private final MultiPageFormat format;

	// > > > > > > > > > > > > > >   PUBLIC <  < < < < < < < < < < < < < < < //
	// ======================================================================= //
	public CombiPrint(MultiPageFormat format) {
		super(HeaderData.Style.ULTRA);
		this.format = format;
	}

	@Override
	public void init(final OutputStream outputStream, final Document document) throws Exception {
		super.init(outputStream, document);
		open();
		setMargins();

		int pages =format.getNumberOfPages();
		int sections = format.getSections().size();

		// Sections per page, rounded up: 4 sections on 2 pages give (4+0)/2 = 2, and 5 sections on
		// 2 pages give (5+1)/2 = 3.
		int breakEvery = (sections + sections % pages) / pages;
		int count = 0;
		for (MultiPageFormat.PageSection page : format.getSections()) {
			count++;
			// Sections named BLANK, in any case, stay empty but are still counted, so later labels
			// keep their page positions.
			if (!Strings.equalsIgnoreCase("BLANK", page.getPrintableName())) {
				// paint a label
				printLabel(getWriter().getDirectContent(), format, page);
			}

			// The count < sections test stops a break after the last section, which would leave an
			// empty trailing page.
			if ((count % breakEvery) == 0 && count < sections) {
				// add a page boundary
				addPrintable(Chunk.NEXTPAGE);
			}
		}
	}

	/**
	 * implement this method in sub class
	 * @param page page section
	 * @return label
	 * @throws Exception on error
	 */
	protected abstract PdfLabelTemplate.Stamper createStamper(MultiPageFormat.PageSection page) throws Exception;

	protected void printLabel(
			final PdfContentByte cb,
			final MultiPageFormat format,
			final MultiPageFormat.PageSection page) throws Exception {

		PdfLabelTemplate.Stamper label = createStamper(page);
		float x = mm(page.getX());
		// Sections are measured in millimetres from the top, but PDF y grows upward. On a 297 mm
		// format, a section at y 10 with height 100 has its bottom at 187 mm.
		float y = mm(format.getHeight() - page.getY() - page.getHeight());

		float width = mm(page.getWidth());
		float height = mm(page.getHeight());

		PdfTemplate t = cb.createTemplate(width, height);
		cb.saveState();
		label.createLabel(t);

		// Scale comes from the template size after createLabel, because a stamper may resize it.
		// The placeholder sets its template to the section size in millimetres, which gives a
		// factor of 72/25.4, about 2.83.
		float sx = width / t.getWidth();
		float sy = height / t.getHeight();
		double angle = 0;

		if (label.isRotatable() && t.getWidth() != t.getHeight()) {
			boolean formatIsPortrait = (width <= height);
			boolean labelIsPortrait = (t.getWidth() <= t.getHeight());
			if (width == height) {
				labelIsPortrait = formatIsPortrait;
			}

			if (formatIsPortrait != labelIsPortrait) {
				// A quarter turn about the origin swings the label into negative x, so x shifts by
				// the target width. The scale factors swap because the template's height now spans
				// the target's width.
				angle = Math.PI / 2d; // rotate counter clockwise
				x += width;
				sx = width / t.getHeight();
				sy = height / t.getWidth();
			}
		}

		PdfLabelTemplate.Stamper.Scaling scaling = label.getScaling();
		// REDUCE_ONLY uses one factor and never enlarges: sx 0.8 with sy 1.5 gives 0.8, and sx 2
		// with sy 3 gives 1. PROPORTIONAL takes the smaller factor even above 1. Any other scaling
		// keeps sx and sy apart.
		if (scaling == PdfLabelTemplate.Stamper.Scaling.REDUCE_ONLY) {
			sx = Math.min(sx, sy);
			sx = Math.min(sx, 1.0f);
			sy = sx;

		} else if (scaling == PdfLabelTemplate.Stamper.Scaling.PROPORTIONAL) {
			sx = Math.min(sx, sy);
			sy = sx;
		}

		if (label.getPosition().x == PdfLabelTemplate.Stamper.PosX.CENTER) {
			// Spare width is split evenly: a 100 pt box holding an 80 pt label at scale 1 moves it
			// 10 pt right. When rotated, the visible width is the template height.
			x += (angle == 0)
					? (width - t.getWidth() * sx) / 2
					: (width - t.getHeight() * sx) / 2;

		} else if (label.getPosition().x == PdfLabelTemplate.Stamper.PosX.LEFT) {
			x += 0;

		} else if (label.getPosition().x == PdfLabelTemplate.Stamper.PosX.RIGHT) {
			x += (angle == 0)
					? (width - t.getWidth() * sx)
					: (width - t.getHeight() * sx);
		}

		if (label.getPosition().y == PdfLabelTemplate.Stamper.PosY.CENTER) {
			y += (angle == 0)
					? (height - t.getHeight() * sy) / 2
					: (height - t.getWidth() * sy) / 2;

		} else if (label.getPosition().y == PdfLabelTemplate.Stamper.PosY.TOP) {
			// Because y grows upward, TOP raises the label by all of the spare height.
			y += (angle == 0)
					? (height - t.getHeight() * sy)
					: (height - t.getWidth() * sy);

		} else if (label.getPosition().y == PdfLabelTemplate.Stamper.PosY.BOTTOM) {
			y += 0;
		}

		// At angle 0 this reduces to a = sx, d = sy and b = c = 0. At a quarter turn, a and d are
		// near zero, b = sy and c = -sx.
		float matrixA = (float) (sx * Math.cos(angle));
		float matrixB = (float) (sy * Math.sin(angle));
		float matrixC = (float) (sx * -Math.sin(angle));
		float matrixD = (float) (sy * Math.cos(angle));
		float translateX = x;
		float translateY = y;
		cb.addTemplate(t, matrixA, matrixB, matrixC, matrixD, translateX, translateY);
		cb.restoreState();
	}

	protected static final PdfLabelTemplate.Stamper asStamper(MultiPageFormat.PageSection page) {
		return new PlaceHolder(page);
	}

	protected static final PdfLabelTemplate.Stamper asStamper(MultiPageFormat.PageSection page,
											 PdfPTable table) {
		return new TableStamper(table, page);
	}

	protected static final <T, S extends T> PdfLabelTemplate.Stamper asStamper(MultiPageFormat.PageSection page,
															  PdfLabelTemplate<T> label,
															  S data) {
		return new LabelStamper<>(label, data);
	}

	// > > > > > > > > > > > > > >   HELPER CLASSES <  < < < < < < < < < < < < < //
	// ======================================================================= //

	private static class PlaceHolder implements PdfLabelTemplate.Stamper {
		final MultiPageFormat.PageSection page;

		public PlaceHolder(MultiPageFormat.PageSection page) {
			this.page = page;
		}

		@Override
		public void createLabel(PdfTemplate template) throws IOException, DocumentException {
			template.setGrayStroke(0.5f);
			template.roundRectangle(0, 0, page.getWidth(), page.getHeight(), 5);
			template.stroke();
			template.roundRectangle(page.getLeft(), page.getTop(), page.getPrintableWidth(), page.getPrintableHeight(), 2);
			template.stroke();

			template.beginText();
			String title = page.getPrintableName();
			BaseFont font = BaseFont.createFont("Helvetica", BaseFont.CP1252, BaseFont.EMBEDDED);
			float tsw = font.getWidthPoint(title, 10);
			float tsh = font.getAscentPoint(title, 10);
			template.moveText(page.getLeft() + (page.getPrintableWidth() - tsw) / 2, page.getTop() + (page.getPrintableHeight() - tsh) / 2);

			template.setFontAndSize(font, 10);
			template.showText(title);
			template.endText();
			template.setWidth(page.getWidth());
			template.setHeight(page.getHeight());
		}

		@Override
		public Scaling getScaling() {
			return Scaling.FILL;
		}

		@Override
		public boolean isRotatable() {
			return false;
		}

	}

	private static class LabelStamper<T> implements PdfLabelTemplate.Stamper {
		final PdfLabelTemplate<T> label;
		final T data;

		public LabelStamper(PdfLabelTemplate<T> label, T data) {
			this.label = label;
			this.data = data;
		}

		@Override
		public void createLabel(PdfTemplate template) throws IOException, DocumentException {
			label.createLabel(template, data);
		}

		@Override
		public Scaling getScaling() {
			return label.getScaling();
		}

		@Override
		public boolean isRotatable() {
			return false;
		}
	}

	private static class TableStamper implements PdfLabelTemplate.Stamper {
		final PdfPTable table;
		final MultiPageFormat.PageSection page;

		public TableStamper(PdfPTable table, MultiPageFormat.PageSection page) {
			this.table = table;
			this.page = page;
		}

		@Override
		public void createLabel(PdfTemplate template) throws IOException, DocumentException {
			float leftPad = CombiPrint.mm(page.getLeft());
			float rightPad = CombiPrint.mm(page.getWidth() - page.getLeft() - page.getPrintableWidth());
			float topPad = CombiPrint.mm(page.getTop());
			float bottomPad = CombiPrint.mm(page.getHeight() - page.getTop() - page.getPrintableHeight());

			// The template height is cut to the table plus both margins, so sx stays 1.
			// PROPORTIONAL then keeps a short table at scale 1 and shrinks one taller than the
			// section.
			table.setTotalWidth(template.getWidth() - leftPad - rightPad);
			table.calculateHeights(true);
			float height = table.getTotalHeight();
			table.writeSelectedRows(0, -1, leftPad, height + topPad, template);
			template.setHeight(height + topPad + bottomPad);
		}

		@Override
		public Scaling getScaling() {
			return Scaling.PROPORTIONAL;
		}

		@Override
		public boolean isRotatable() {
			return false;
		}

		@Override
		public Pos getPosition() {
			return Pos.TOP_CENTER;
		}
	}

}
