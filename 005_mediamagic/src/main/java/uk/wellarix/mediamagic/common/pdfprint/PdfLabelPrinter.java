/*
 * Lays out label stampers in a grid on PDF sheets and draws optional cut guides. Callers open a
 * LabelPage with a LabelFormat, using the format constructor or nextPage, and then append labels
 * and BLANK, PAGE_BREAK or SECTION_BREAK markers to the current page; adding before any page
 * exists fails on the null currentPage. write renders column by column. For each LabelPage it
 * picks a sheet size with getPageSize, places each entry in a cell with printLabel, and calls
 * doCutLines on the metaDataLayer created at the start of the write. margin, when set, overrides
 * the per-format inner margin on every page.
 */
package uk.wellarix.mediamagic.common.pdfprint;

import static uk.wellarix.mediamagic.common.pdfprint.PdfLabelTemplate.BLANK;
import static uk.wellarix.mediamagic.common.pdfprint.PdfLabelTemplate.PAGE_BREAK;
import static uk.wellarix.mediamagic.common.pdfprint.PdfLabelTemplate.SECTION_BREAK;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.ExtendedColor;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfLayer;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import uk.wellarix.mediamagic.common.pdfprint.LabelFormat.CutLines;
import uk.wellarix.mediamagic.common.pdfprint.PdfLabelTemplate.Stamper;
import uk.wellarix.mediamagic.common.pdfprint.PdfLabelTemplate.Stamper.Scaling;

public class PdfLabelPrinter extends BasePDFPrinter {

	/**
	 * Optional content layer that holds the cut guides, so viewers can hide them; each write
	 * method creates it before any doCutLines call, which draws into it.
	 */
	private PdfLayer metaDataLayer;

	/**
	 * One run of entries sharing one LabelFormat; the writers may spread its labels over up to 100
	 * sheets of that format.
	 */
	class LabelPage {
		/**
		 * Entries in print order, including the BLANK, PAGE_BREAK and SECTION_BREAK markers, which
		 * the writers recognise by identity.
		 */
		final List<Stamper> labels = new ArrayList();
		final LabelFormat format;

		public LabelPage(LabelFormat format) {
			this.format = format;
		}
		
	
	}
	/**
	 * Pages in print order; currentPage is always the last one added.
	 */
	private List<LabelPage> pages = new ArrayList<LabelPage>();

	LabelPage currentPage;

	/**
	 * Inner margin in points passed to printLabel; null lets the writers derive one from the
	 * format.
	 */
	Float margin = null;
	
	public PdfLabelPrinter(LabelFormat format) {
		this.nextPage(format);
	}
	/**
	 * Leaves no current page, so nextPage must be called before any label is added.
	 */
	public PdfLabelPrinter() {
		// do nothing
	}

	public Float getMargin() {
		return margin;
	}

	public void setMargin(Float margin) {
		this.margin = margin;
	}
	
	/**
	 * Later adds go to the new page; earlier pages keep their entries.
	 */
	public void nextPage(LabelFormat format) {
		currentPage = new LabelPage(format);
		pages.add(currentPage);
	}
	/**
	 * Converts centimetres to PDF points at 72 per inch, e.g. 2.54 cm gives 72 and 21 cm about
	 * 595.3.
	 */
	public static float cm(double cm) {
		return (float) (cm / 2.54f * 72);
	}
	/**
	 * Same conversion for whole millimetres, e.g. 25 mm gives about 70.9 points.
	 */
	public static float mm(int mm) {
		return mm / 25.4f * 72;
	}

	/**
	 * A single cell gets a sheet of just left+hpitch by top+vpitch. A grid wider than A4, or
	 * narrower than 85% of A4's width, gets a sheet fitting the grid plus the left and top
	 * offsets; anything between uses A4. For example, 3 columns at 6.5 cm span about 552.8 points,
	 * between 505.75 and 595, so A4 is used; 3 columns at 7 cm span 595.3 and get a custom sheet.
	 */
	public Rectangle getPageSize(LabelPage page) {
		if (page.format.getRows() == 1 && page.format.getCols() == 1) {
			return new Rectangle(cm(page.format.getLeft()
					+ page.format.getHpitch()), cm(page.format.getTop()
					+ page.format.getVpitch()));
		} else if (cm(page.format.getCols() * page.format.getHpitch()) > PageSize.A4
				.getWidth()) {
			return new Rectangle(cm(page.format.getLeft()
					+ page.format.getCols() * page.format.getHpitch()),
					cm(page.format.getTop() + page.format.getRows()
							* page.format.getVpitch()));
		} else if (cm(page.format.getCols() * page.format.getHpitch()) < PageSize.A4
				.getWidth() * 0.85) {
			return new Rectangle(cm(page.format.getLeft()
					+ page.format.getCols() * page.format.getHpitch()),
					cm(page.format.getTop() + page.format.getRows()
							* page.format.getVpitch()));
		} else {
			return PageSize.A4;
		}

	}

	/**
	 * BLANK takes a cell like any label; the writers hand it to printLabel without a special case.
	 */
	public void addBlank() {
		currentPage.labels.add(BLANK);
	}

	public void addLabel(Stamper pdf) {
		currentPage.labels.add(pdf);
	}

	public void addLabels(Iterable<Stamper> label) {
		for (Stamper pdf : label) {
			addLabel(pdf);
		}
	}

	/**
	 * Appends the same stamper times times; zero or a negative count adds nothing.
	 */
	public void addLabel(Stamper pdf, int times) {
		System.out.println("Printing labels x " + times);
		for (int i = 0; i < times; i++) {
			addLabel(pdf);
		}
	}

	public void skip(int times) {
		for (int i = 0; i < times; i++) {
			addBlank();
		}
	}
	
	/**
	 * Draws one entry into a cell whose lower-left corner is x,y in points. The label goes into a
	 * template the size of the cell less margin on every side. It may be turned 90 degrees to
	 * match the cell's orientation, is scaled by its Scaling mode, and is placed at x+margin,
	 * y+margin. The background colour instead covers the full cell plus xbleed and ybleed on each
	 * side, so the gaps between cells are painted too.
	 */
	protected void printLabel(PdfContentByte cb, Stamper label, float margin, float x, float y, float width, float height, float xbleed, float ybleed) throws DocumentException, IOException {

		 // From here width and height are the inner area; the full cell is rebuilt with 2*margin
		 // where needed.
		 width-=(2*margin);
		 height-=(2*margin);
		
		
		PdfTemplate t = cb.createTemplate(width, height);
		// Paired with the final restoreState so the colours and transform used here stay local to
		// this cell.
		cb.saveState();
		label.createLabel(t);
		
		ExtendedColor backgroundColor = label.getBackgroundColor();
		if (backgroundColor != null ) {
			cb.saveState();
			System.out.println("COLOR : " + backgroundColor.toString());
			cb.setColorFill(backgroundColor);
			cb.setColorStroke(backgroundColor);
			cb.rectangle(x-xbleed, y-ybleed, width+(2*margin)+(2*xbleed), height+(2*margin)+(2*ybleed));
			cb.fillStroke();
			cb.restoreState();
		}
		// Both ratios are 1 unless createLabel changed the template's size.
		float sx = width / t.getWidth();
		float sy = height / t.getHeight();

		double th = 0;
		// Square templates and non-rotatable labels are never turned; when the cell itself is
		// square, the label counts as matching it and is not turned either.
		if (t.getWidth() != t.getHeight() && label.isRotatable()) {
			boolean formatIsPortrait = width <= height;
			boolean labelIsPortrait = t.getWidth() <= t.getHeight();
			if (width == height) {
				labelIsPortrait = formatIsPortrait;
			}
			if (formatIsPortrait != labelIsPortrait) {
				// the label and the space differ in orientation, so rotate the label
				th = Math.PI / 2;
				// A 90 degree turn maps template point (u,v) to (-sx*v, sy*u), which lies left of
				// the origin, so x moves to the cell's right edge; the template's height now spans
				// the cell width, hence the swapped ratios.
				x+=width;
				sx = width / t.getHeight();
				sy = height / t.getWidth();
			}
		}

		Scaling scaling = label.getScaling();
		

		// Uniform scale capped at 1. For example, an 80x80 template in a 100x50 inner area gives
		// sx 1.25 and sy 0.625, so 0.625, leaving 25 points on each side. A Scaling other than the
		// two handled keeps sx and sy separate and stretches the label to fill.
		if (scaling == Scaling.REDUCE_ONLY) {
			// scale so we only reduce the label size (don't bleed)
			sx = Math.min(sx, sy);
			sx = Math.min(sx, 1);
			sy = sx;
			if (th == 0) {
				x += (width - t.getWidth() * sx) / 2;
				y += (height - t.getHeight() * sy) / 2;
			} else {
				// After a turn x sits at the right edge and the drawn width is t.getHeight()*sx,
				// so centring subtracts.
				x -= (width - t.getHeight() * sx) / 2;
				y += (height - t.getWidth() * sy) / 2;
			}
		} else if (scaling == Scaling.PROPORTIONAL) {
			// proportional scale so we can bleed and shrink
			sx = Math.min(sx, sy);
			sy = sx;
			if (th == 0) {
				x += (width - t.getWidth() * sx) / 2;
				y += (height - t.getHeight() * sy) / 2;
			} else {
				x -= (width - t.getHeight() * sx) / 2;
				y += (height - t.getWidth() * sy) / 2;
			}
		}

		
		// Rotation-and-scale matrix for addTemplate: with th 0 it is a plain scale, with th pi/2
		// the quarter turn.
		float a = (float) (sx * Math.cos(th));
		float b = (float) (sy * Math.sin(th));
		float c = (float) (sx * -Math.sin(th));
		float d = (float) (sy * Math.cos(th));
		float e = x+margin;
		float f = y+margin;

		cb.addTemplate(t, a, b, c, d, e, f);
		
		
		cb.restoreState();
	}
	@Override
	public void prepare() throws Exception {
		// nothing to do
	}
	/**
	 * Output always uses column order.
	 */
	@Override
	public void write(OutputStream output) throws Exception {
		writeColumnWise(output);
	}
	/**
	 * Draws guides for one sheet with the origin at the bottom left, so the first row's bottom
	 * edge is the page height less top and label height. LABEL outlines each label with a rounded
	 * rectangle whose corner radius is 1/40 of its shorter side. CUT_MARKS draws black ticks only
	 * in the margins around the grid, and COLUMNS outlines each column as one tall box.
	 */
	protected void doCutLines(PdfContentByte cb, Rectangle paperSize, LabelFormat format) {
        cb.beginLayer(metaDataLayer);
        cb.saveState();
        cb.setCMYKColorStroke(0, 255, 255, 0);
        float width = cm(format.getWidth());
        float height = cm(format.getHeight());
        float top = cm(format.getTop());
        float left = cm(format.getLeft());
        if (format.getCutlines() == CutLines.LABEL) {
	        float y = paperSize.getHeight()-top;
	        y-=height;
			for (int r=0; r<format.getRows(); r++) {
				float x = left;
				for (int c=0; c<format.getCols(); c++) {
					cb.roundRectangle(x, y, width, height, Math.min(width, height)/40);
					cb.stroke();
					x+=cm(format.getHpitch());
				}
				y-=cm(format.getVpitch());
			}
        } else if (format.getCutlines() == CutLines.CUT_MARKS) {
        	cb.setCMYKColorStroke(0, 0, 0, 255);
        	// Bottom of the last row: top 1 cm, vpitch 3 cm, height 2.5 cm and 3 rows put it
        	// 1+6+2.5 = 9.5 cm below the page top.
        	float bottom = paperSize.getHeight()-(top+cm(format.getVpitch()*(format.rows-1)+format.getHeight()));
        	float pageTop = paperSize.getHeight();
        	float right = (left+cm(format.getHpitch()*(format.cols-1)+format.getWidth()));
			float y = paperSize.getHeight()-top;
			y-=height;
			for (int r=0; r<format.getRows(); r++) {
				// left block
				cb.moveTo(0, y);
				cb.lineTo(left, y);
				cb.stroke();
				cb.moveTo(0, y+height);
				cb.lineTo(left, y+height);
				cb.stroke();
				// right block
				cb.moveTo(right, y);
				cb.lineTo(paperSize.getWidth(), y);
				cb.stroke();
				cb.moveTo(right, y+height);
				cb.lineTo(paperSize.getWidth(), y+height);
				cb.stroke();
				y-=cm(format.getVpitch());
			}
			float x = left;
			// Each column gets ticks at its left and right edges, above and below the grid.
			for (int c=0; c<format.getCols(); c++) {
				cb.moveTo(x, pageTop);
				cb.lineTo(x, pageTop-top);
				cb.stroke();
				cb.moveTo(x+width, pageTop);
				cb.lineTo(x+width, pageTop-top);
				cb.stroke();
				cb.moveTo(x, 0);
				cb.lineTo(x, bottom);
				cb.stroke();
				cb.moveTo(x+width, 0);
				cb.lineTo(x+width, bottom);
				cb.stroke();
				x+=cm(format.getHpitch());
			}
        } else if (format.getCutlines() == CutLines.COLUMNS) {
        	// Column height spans all rows: the last row's offset plus one label height.
        	height = cm(format.getVpitch()*(format.rows-1)+format.getHeight());
	        float y = paperSize.getHeight()-top;
	        y-=height;
			float x = left;
			for (int c=0; c<format.getCols(); c++) {
				cb.roundRectangle(x, y, width, height, Math.min(width, height)/40);
				cb.stroke();
				x+=cm(format.getHpitch());
			}
        }
		cb.restoreState();
		cb.endLayer();
	}
	@SuppressWarnings("unused")
	protected void writeRowWise(OutputStream output) throws Exception {
		Document doc = new Document();
		PdfWriter writer = PdfWriter.getInstance(doc, output);
		doc.open();

		metaDataLayer = new PdfLayer("Cut Lines", writer);
		
		main: for (LabelPage page : pages) {
			Iterator<Stamper> li = page.labels.iterator();
			doc.setPageSize(this.getPageSize(page));
			doc.newPage();
			PdfContentByte cb = writer.getDirectContent();
			// Each pass is one sheet; a LabelPage ends early when its entries run out, and entries
			// beyond 100 sheets are not printed.
			for (int p = 0; p < 100; p++) {
				if (p > 0) {
					doc.newPage();
				}
				float y = doc.getPageSize().getHeight() - cm(page.format.getTop());
				y -= cm(page.format.getHeight());

				// Margin in points is the explicit one, 1 for a single-cell format, or else 3% of
				// the label width in cm capped at 5, so a 6 cm label gives 0.18.
				float mm = 0;
				if (this.getMargin() != null) {
					mm = this.getMargin();
				} else if (page.format.getCols() == 1 && page.format.getRows() == 1) {
					mm = 1     ;
				} else {
					mm = Math.min(5, (float) (page.format.getWidth() * 0.03));
				}
				
				// Half the gap between cells: hpitch 7 cm and width 6.4 cm give 0.3 cm, about 8.5
				// points.
				float xbleed = cm((page.format.getHpitch() - page.format.getWidth())/2d);
				float ybleed = cm((page.format.getVpitch() - page.format.getHeight())/2d);
				
				float width = cm(page.format.getWidth());
				float height = cm(page.format.getHeight());

				rows: for (int r = 0; r < page.format.getRows(); r++) {
					float x = cm(page.format.getLeft());
					for (int c = 0; c < page.format.getCols(); c++) {
						// Out of entries, so finish this sheet's guides and go on to the next
						// LabelPage.
						if (!li.hasNext()) {
							this.doCutLines(cb, doc.getPageSize(), page.format);
							continue main;
						}
						Stamper pdf = li.next();
						if (pdf == PAGE_BREAK) {
							// A PAGE_BREAK on a fresh sheet is dropped so no empty sheet is made;
							// if nothing follows, the next LabelPage starts without drawing guides
							// here.
							if (r == 0 && c == 0) {
								if (!li.hasNext()) {
									continue main;
								}
								pdf = li.next();
							} else {
								// finish this page
								break rows;
							}
						}
						if (pdf == SECTION_BREAK) {
							if (c == 0) {
								pdf = li.next();
								printLabel(cb, pdf, mm, x, y, width, height, xbleed, ybleed);
								x += cm(page.format.getHpitch());
								continue;
							} else {
								break;
							}
						}
						printLabel(cb, pdf, mm, x, y, width, height, xbleed, ybleed);
						x += cm(page.format.getHpitch());
					}
					y -= cm(page.format.getVpitch());
				}
				this.doCutLines(cb, doc.getPageSize(), page.format);
			}
		}
		doc.close();
		writer.close();
	}

	
	@SuppressWarnings("unused")
	protected void writeColumnWise(OutputStream output) throws Exception {
		Document doc = new Document();
		PdfWriter writer = PdfWriter.getInstance(doc, output);
		doc.open();
		metaDataLayer = new PdfLayer("Cut Lines", writer);
		
		main: for (LabelPage page : pages) {
			Iterator<Stamper> li = page.labels.iterator();
			doc.setPageSize(this.getPageSize(page));
			doc.newPage();
			PdfContentByte cb = writer.getDirectContent();
			double xbleed = (page.format.getHpitch() - page.format.getWidth())/2d;
			double ybleed = (page.format.getVpitch() - page.format.getHeight())/2d;
			for (int p = 0; p < 100; p++) {
				float x = cm(page.format.getLeft());
				float mm = 0;
				if (this.getMargin() != null) {
					mm = this.getMargin();
				} else if (page.format.getCols() == 1 && page.format.getRows() == 1) {
					mm = 1     ;
				} else {
					mm = Math.min(5, (float) (page.format.getWidth() * 0.03));
				}
				columns: for (int c = 0; c < page.format.getCols(); c++) {
					// y restarts at the first row for every column.
					float y = doc.getPageSize().getHeight() - cm(page.format.getTop());
					y -= cm(page.format.getHeight());
					for (int r = 0; r < page.format.getRows(); r++) {
						if (!li.hasNext()) {
							this.doCutLines(cb, doc.getPageSize(), page.format);
							continue main;
						}
						Stamper pdf = li.next();
						if (pdf == PAGE_BREAK) {
							if (r == 0 && c == 0) {
								if (!li.hasNext()) {
									continue main;
								}
								pdf = li.next();
							} else {
								// finish this page
								break columns;
							}
						}
						if (pdf == SECTION_BREAK) {
							if (r == 0) {
								// If SECTION_BREAK is the last entry, li.next() throws
								// NoSuchElementException.
								pdf = li.next();
							} else {
								break;
							}
						}
						// The sheet is opened only once a real label is about to be printed, so
						// running out of entries at a sheet boundary starts no further sheet.
						if (r == 0 && c == 0) {
							doc.newPage();
						}
						float width = cm(page.format.getWidth());
						float height = cm(page.format.getHeight());
						printLabel(cb, pdf, mm, x, y, width, height, cm(xbleed), cm(ybleed));
						y -= cm(page.format.getVpitch());
					}
					x += cm(page.format.getHpitch());
				}
				// Guides for the sheet just filled, drawn before the next pass opens another.
				this.doCutLines(cb, doc.getPageSize(), page.format);
			}
		}
		doc.close();
		writer.close();
	}

}
