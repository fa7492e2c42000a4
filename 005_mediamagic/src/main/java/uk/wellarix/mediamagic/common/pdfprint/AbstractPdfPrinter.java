package uk.wellarix.mediamagic.common.pdfprint;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.html.simpleparser.HTMLWorker;
import com.lowagie.text.html.simpleparser.StyleSheet;
import com.lowagie.text.pdf.Barcode128;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfGState;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEvent;
import com.lowagie.text.pdf.PdfString;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.common.util.Printers;
import uk.wellarix.mediamagic.core.annot.Worker;
import uk.wellarix.mediamagic.core.data.DataSet;
import uk.wellarix.mediamagic.core.data.DataSetException;
import uk.wellarix.mediamagic.core.data.PrintMetaData;
import uk.wellarix.mediamagic.core.data.format.FString;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.utils.Format;
import uk.wellarix.mediamagic.core.utils.MCurrency;
import uk.wellarix.mediamagic.core.utils.Strings;
import uk.wellarix.mediamagic.sql.MagicProperties;

/**
 * Base printer that is also its own page-event listener: it draws the header and footer tables on
 * every page, lays the text watermark under the content and fills in the "X of Y" total when the
 * document closes.
 */
public class AbstractPdfPrinter extends BasePDFPrinter implements PdfPageEvent {
	private static final Logger log = MLogger.log(AbstractPdfPrinter.class);
	private float scaleWidth = 1.0f;

	public enum PageNumberStyle {
		PAGE_ONLY, PAGE_X_OF_Y,
	}

	/**
	 * If you want to impose some kind of setup on an initial printer use this
	 *
	 * @param <T>
	 */
	public interface PrintBuilder<T extends AbstractPdfPrinter> {
		public void build(T printer) throws DocumentException;
	}

	private PageNumberStyle pageNumberStyle = PageNumberStyle.PAGE_X_OF_Y;

	// we need a few caches to support the SetPageX of Y
	private PdfTemplate totalPagesTemplate;

	private BaseFont baseFont;
	private float defaultFontSize = 10.0f;
	private Font defaultFont = new Font(Font.HELVETICA, defaultFontSize, Font.NORMAL);
	private Font fixedFont = new Font(Font.COURIER, defaultFontSize, Font.NORMAL);

	private Document document;
	private OutputStream outputStream;
	private PdfWriter writer;

	private HeaderData hd = new HeaderData();
	private Printers.Quality quality = Printers.Quality.PRINT;

	private final HeaderData.Style H_STYLE;
	private boolean repeatHeader = false;
	private PdfPTable pageHeader = new PdfPTable(1);
	private PdfPTable pageFooter = new PdfPTable(1);
	private PdfPTable pageFooterTop = new PdfPTable(1);
	private PdfPTable pageFooterBottom = new PdfPTable(1);

	protected AbstractPdfPrinter(HeaderData.Style hStyle) {
		H_STYLE = hStyle;
		setIdentity(0);
	}

	public AbstractPdfPrinter(HeaderData.Style hStyle, int identity) {
		this(hStyle);
		setIdentity(identity);
	}

	/**
	 * Shares the document, writer and header data of p. Fonts, baseFont and the header/footer
	 * tables start at their defaults, and this copy is not registered as a page event.
	 */
	public AbstractPdfPrinter(AbstractPdfPrinter p) {
		document = p.getDocument();
		writer = p.getWriter();
		hd = p.getHeaderData();
		H_STYLE = p.H_STYLE;
	}

	/**
	 * <p>
	 * Call this yourself when you feel like it. It is normally done for you when printing starts
	 *
	 * <p>
	 * In all cases you will have to end with calling setMargins().
	 * <p>
	 * Further, if you don't want a header, then clear the pageHeader
	 */
	@Deprecated
	public void init(File file, Document document) throws Exception {
		try {
			FileOutputStream fileOutput = new FileOutputStream(file);
			try {
				init(fileOutput, document);
			} catch (Exception e) {
				// The stream is closed here only on failure. On success it stays open for the
				// writer.
				fileOutput.flush();
				fileOutput.close();
				throw e;
			}
		} catch (IOException e) {
			// A file that cannot be opened surfaces as a DataSetException.
			throw new DataSetException(e);
		}
	}

	/**
	 * <p>
	 * Call this yourself when you feel like it. It is normally done for you when printing starts
	 *
	 * <p>
	 * In all cases you will have to end with calling setMargins().
	 * <p>
	 * Further, if you don't want a header, then clear the pageHeader
	 */
	public void init(OutputStream outputStream, Document document) throws Exception {
		// first setup the basics
		baseFont = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, true);
		// Must follow createFont. Until then the font fields use the built-in Helvetica instead of
		// baseFont.
		setDefaultFontSize(defaultFontSize);

		this.document = document;
		this.outputStream = outputStream;

		writer = PdfWriter.getInstance(document, outputStream);
		writer.getInfo().put(PdfName.CREATOR, new PdfString("AutoMagic"));
		writer.setPageEvent(this);

		// now we make the area we use for headers and footers
		pageHeader.getDefaultCell().setBorder(Rectangle.NO_BORDER);
		pageFooter.getDefaultCell().setBorder(Rectangle.NO_BORDER);
		pageFooterTop.getDefaultCell().setBorder(Rectangle.NO_BORDER);
		pageFooterBottom.getDefaultCell().setBorder(Rectangle.NO_BORDER);

		// addHeader calls setMargins, which reads the document, so it must come after the document
		// is assigned above.
		addHeader(format(new PdfPCell(PageHeader.createHeader(getHeaderData(), H_STYLE))));

		// This uses the document's margins as they stand now. setMargins resizes all four tables
		// once the real margins are known.
		float docWidth = calculateWidth(document);
		pageHeader.setTotalWidth(docWidth);
		pageFooter.setTotalWidth(docWidth);
		pageFooterTop.setTotalWidth(docWidth);
		pageFooterBottom.setTotalWidth(docWidth);

		if (getHeaderData().isFooterAddress()) {
			pageFooterBottom.addCell(PageHeader.getAddressLineCell(getHeaderData()));
		}
		// A blank fixed-height row enlarges the bottom footer, and with it the bottom margin, by
		// LARGE_HEADERLESS.
		if (H_STYLE == HeaderData.Style.HEADER_LESS_BOTTOM) {
			PdfPCell c = new PdfPCell();
			c.setBorder(Rectangle.NO_BORDER);
			c.setFixedHeight(PageHeader.LARGE_HEADERLESS);
			pageFooterBottom.addCell(c);
		}

		// Top first, then bottom, matching the order onEndPage draws them.
		pageFooter.addCell(pageFooterTop);
		pageFooter.addCell(pageFooterBottom);

		document.addCreationDate();
		document.addCreator("AutoMagic");
	}

	protected void setMargins() {
		setMargins(-1f, -1f, -1f, -1f);
	}

	/**
	 * A negative argument means "not given". It is then read from the local property, then the
	 * global one, then defaults to 20. Zero is accepted as an explicit margin.
	 */
	protected void setMargins(float top, float right, float bottom, float left) {
		float leftMargin = left >= 0f ? left
				: MagicProperties.getProperty("local.print.left_margin",
						MagicProperties.getProperty("global.print.left_margin", Float.valueOf(20f)))
						.floatValue();

		float rightMargin = right >= 0f ? right
				: MagicProperties.getProperty("local.print.right_margin",
						MagicProperties.getProperty("global.print.right_margin", Float.valueOf(20f)))
						.floatValue();

		float topMargin = top >= 0f ? top
				: MagicProperties.getProperty("local.print.top_margin",
						MagicProperties.getProperty("global.print.top_margin", Float.valueOf(20f))).floatValue();

		float bottomMargin = bottom >= 0f ? bottom
				: MagicProperties.getProperty("local.print.bottom_margin",
						MagicProperties.getProperty("global.print.bottom_margin", Float.valueOf(20f)))
						.floatValue();

		// Lets set the margins up and make room for the header/footer
		//
		float headerHeight = pageHeader.getTotalHeight();
		// On A4 (595 wide) with 20 and 20 side margins, this gives 555.
		float docWidth = document.getPageSize().getWidth() - leftMargin - rightMargin;

		pageHeader.setTotalWidth(docWidth);
		pageFooterTop.setTotalWidth(docWidth);
		pageFooterBottom.setTotalWidth(docWidth);
		pageFooter.setTotalWidth(docWidth);

		pageFooterTop.calculateHeights(false);
		pageFooterBottom.calculateHeights(false);

		// The top and bottom margins grow by the header and footer heights. For example, a 20
		// margin plus a 60-high header gives 80.
		float topX = topMargin + headerHeight;
		float bottomX = bottomMargin + pageFooterBottom.getTotalHeight() + pageFooterTop.getTotalHeight();

		document.setMargins(leftMargin, rightMargin, topX, bottomX);
	}

	protected PdfPTable getHeader() {
		return pageHeader;
	}

	public PdfWriter getWriter() {
		return writer;
	}

	public Document getDocument() {
		return document;
	}

	// ======================================================

	/**
	 * <p>
	 * Set the margins and open the document
	 * <p>
	 * If you use any other fonts in your printer, I recommend that you make remember the Font objects somewhere for reuse.
	 */
	public void open() throws Exception {
		setMargins();
		getDocument().open();
	}

	public float getScaleWidth() {
		return scaleWidth;
	}

	public void setScaleWidth(float scaleWidth) {
		this.scaleWidth = scaleWidth;
	}

	public float getDefaultFontSize() {
		return defaultFontSize;
	}

	public void setDefaultFontSize(float defaultFontSize) {
		this.defaultFontSize = defaultFontSize;
		this.defaultFont = new Font(baseFont, defaultFontSize, Font.NORMAL);
		this.fixedFont = new Font(Font.COURIER, defaultFontSize, Font.NORMAL);
	}

	public Font getFont() {
		// Returns a copy, so callers can restyle it without changing the default font.
		return new Font(defaultFont);
	}

	public BaseFont getBaseFont() {
		return baseFont;
	}

	public Font getFont(int style) {
		Font f = new Font(defaultFont);
		f.setStyle(style);
		return f;
	}

	public Font getFont(float size, int style) {
		Font f = new Font(defaultFont);
		f.setStyle(style);
		f.setSize(size);
		return f;
	}

	public Font getFont(float size, int style, int red, int green, int blue) {
		Font f = new Font(defaultFont);
		f.setStyle(style);
		f.setSize(size);
		f.setColor(red, green, blue);
		return f;
	}

	/**
	 * Returns the shared instance, so changes to it affect every later use.
	 */
	public Font getFixedFont() {
		return fixedFont;
	}

	public Font getFixedFont(float size, int style) {
		Font f = new Font(fixedFont);
		f.setStyle(style);
		f.setSize(size);
		return f;
	}

	public void setIdentity(Integer identity) {
		hd.setIdentity(identity);
	}

	public HeaderData getHeaderData() {
		return hd;
	}

	public void setQuality(Printers.Quality quality) {
		this.quality = quality;
	}

	public Printers.Quality getQuality() {
		return quality;
	}

	public boolean isRepeadHeader() {
		return repeatHeader;
	}

	// IPrintable
	// ===============================================
	/**
	 * Nothing to prepare in this class
	 */
	@Override
	public void prepare() throws Exception {}

	/**
	 * Initialises the document on the given output and closes it
	 */
	@Override
	public void write(OutputStream output) throws Exception {
		// Initialises and closes at once, so no content is added by this method.
		init(output);
		close();
	}

	/**
	 * <p>
	 * Initialising the iText writer that is used to print from.
	 *
	 * @param output
	 * @throws Exception
	 */
	@Worker
	public void init(OutputStream output) throws Exception {
		Document d = new Document(PageSize.A4);
		// call here so that there is a writer/document in place all ready to go
		init(output, d);
	}

	// ==================================================

	/**
	 * Adds a cell to the header area. The margins will be set automatically
	 */
	public void addHeader(PdfPCell c) {
		pageHeader.addCell(c);
		// Each added cell changes the header height, so the margins are recomputed.
		setMargins();
	}

	/**
	 * Adds a cell to the footer area. The margins will be set automatically
	 */
	public void addFooter(PdfPCell c) {
		pageFooterTop.addCell(c);
		setMargins();
	}

	public PageNumberStyle getPageNumberStyle() {
		return pageNumberStyle;
	}

	public void setPageNumberStyle(PageNumberStyle pns) {
		this.pageNumberStyle = pns;
	}

	/**
	 * Add content to the document.
	 */
	public void addPrintable(Element e) throws DocumentException {
		// This check applies only when assertions are enabled.
		assert !(e instanceof PdfPCell) : "Adding a PdfPCell to a document will not work";

		// The document is assigned by init, so nothing can be added before it runs.
		if (document == null) throw new NullPointerException("Did you forget to call open() ?");
		document.add(e);
	}

	public boolean newPage() {
		return document.newPage();
	}

	public void addPrintables(Element[] es) throws DocumentException {
		for (Element e : es) {
			addPrintable(e);
		}
	}

	public Chunk getPageNumber() {
		// The spaces only reserve width. The "total-pages" tag makes onGenericTag paint over this
		// rectangle, so fewer spaces give a narrower box for the number to be drawn in.
		Chunk c = new Chunk("             ");
		c.setFont(getFont());
		c.setGenericTag("total-pages");
		return c;
	}

	public PdfTemplate getTotalPages() {
		return totalPagesTemplate;
	}

	public Document getPrintable() {
		return document;
	}

	public void setRepeatHeader(boolean value) {
		repeatHeader = value;
	}

	public String getCompanyName() {
		return getHeaderData().getBusinessName();
	}

	public void setWatermark(String text, int density) {
		setWatermark(text);
		// Out-of-range density (negative, or 255 and above) gives shade 1.0. Otherwise a density
		// of 51 gives 204/255 = 0.8; a gray fill of 1.0 is white.
		if (density < 0 || density >= 255) {
			density = 255;
		} else {
			// higher numbers are more white
			density = 255 - density;
		}
		setWatermarkShade(density / 255.0f);
	}

	public float getEnvelopePadding() {
		if (getDocument() == null) return 0.0f;

		// How much room do we have on the left
		float originalLeft = 50.0f;
		// For example, a left margin of 20 gives 30. Any margin above 49 gives 0.
		if (getDocument().leftMargin() > originalLeft - 1) return 0.0f;

		return originalLeft - getDocument().leftMargin();
	}

	/**
	 * Groups a cell with a title
	 */
	public PdfPCell createBoxCell(String title, Phrase value) {
		PdfPCell cell = new PdfPCell(value);
		cell.setBorder(Rectangle.NO_BORDER);
		return createBoxCell(title, cell);
	}

	public PdfPCell createBoxCell(String title, PdfPCell cell) {
		cell.setBorder(Rectangle.NO_BORDER);
		PdfPTable t = new PdfPTable(1);
		t.addCell(format(title, Font.BOLD, Element.ALIGN_LEFT, getFont().getSize()));
		t.addCell(cell);
		t.setSpacingAfter(5.0f);
		return new PdfPCell(t);
	}

	public PdfPCell createBoxCell(String title, float size, PdfPCell cell) {
		cell.setBorder(Rectangle.NO_BORDER);
		PdfPTable t = new PdfPTable(1);
		t.addCell(format(title, Font.BOLD, Element.ALIGN_LEFT, size));
		t.addCell(cell);
		t.setSpacingAfter(5.0f);
		return new PdfPCell(t);
	}

	/**
	 * Create a vertical strut in a table with the minimum height set
	 */
	public PdfPCell createVerticalStrut(float gap) {
		PdfPCell c = format(new PdfPCell());
		c.setMinimumHeight(gap);
		return c;
	}

	/**
	 * Creates a centred bold title paragraph
	 */
	public Paragraph makeTitle(String title, Object... args) {
		String s;
		// A null title prints as an empty line.
		if (title == null) s = "";
		else if (args.length > 0) s = String.format(title, args);
		else s = title;
		Paragraph p = new Paragraph(s, getFont(12f, Font.BOLD));
		p.setAlignment(Element.ALIGN_CENTER);
		p.setSpacingAfter(5.0f);
		return p;
	}

	/**
	 * Kills the border around the table and makes it full width
	 */
	public PdfPTable def(PdfPTable t) {
		t.getDefaultCell().setBorder(Rectangle.NO_BORDER);
		t.setWidthPercentage(100.0f);
		return t;
	}

	public PdfPCell compressX(PdfPCell c) {
		if (c == null) return null;
		compressX(c.getPhrase());
		return c;
	}

	public Phrase compressX(Phrase p) {
		if (p != null) {
			for (Object o : p.getChunks()) {
				compressX((Chunk) o);
			}
		}
		return p;
	}

	public PdfPCell compressX(float amount, PdfPCell c) {
		if (c == null) return null;
		compressX(amount, c.getPhrase());
		return c;
	}

	public Phrase compressX(float amount, Phrase p) {
		if (p != null) {
			for (Object o : p.getChunks()) {
				compressX(amount, (Chunk) o);
			}
		}
		return p;
	}

	/**
	 * Applies the scale width as the horizontal scaling of the chunk
	 */
	public Chunk compressX(Chunk c) {
		if (c == null) return null;
		// The default scale of 1.0 leaves the width unchanged.
		c.setHorizontalScaling(getScaleWidth());
		return c;
	}

	public Chunk compressX(float amount, Chunk c) {
		if (c == null) return null;
		c.setHorizontalScaling(amount);
		return c;
	}

	public PdfPCell createLabelCell(String label, Object... args) {
		String i18nLabel = translate(label, args);
		PdfPCell c = format(new PdfPCell(new Phrase(i18nLabel, getFont())));
		c.setHorizontalAlignment(Element.ALIGN_RIGHT);
		c.setBorder(Rectangle.NO_BORDER);
		return c;
	}

	/**
	 * Simply returns a new Phrase(formatChunk(string,args));
	 */
	public Phrase formatPhrase(String string, Object... args) {
		return new Phrase(formatChunk(getFont(), string, args));
	}

	public Phrase formatPhrase(Font font, String string, Object... args) {
		return new Phrase(formatChunk(font, string, args));
	}

	/**
	 * A short cut to be able to pick up on places where similar lines are duplicated
	 */
	public Chunk formatChunk(String string, Object... args) {
		return formatChunk(getFont(), string, args);
	}

	public Chunk formatChunk(Font f, String string, Object... args) {
		Chunk c;
		// Without args the text is used verbatim, so a literal "%" is left alone.
		if (args.length == 0) {
			c = new Chunk(string, f);
		} else {
			c = new Chunk(String.format(string, args), f);
		}
		return c;
	}

	/**
	 * Called when we want to just get some iText printable object formatted before going into the document
	 *
	 * @param c
	 * @return
	 */
	public PdfPCell format(PdfPCell c) {
		c.setBorder(Rectangle.NO_BORDER);
		c.setUseDescender(true);
		c.setUseBorderPadding(true);
		return c;
	}

	/**
	 * what page we are on
	 */
	public PdfPCell formatPageNumber() {
		PdfPCell c = format(new PdfPCell(new Phrase(getPageNumber())));
		c.setBorder(Rectangle.NO_BORDER);
		c.setHorizontalAlignment(Element.ALIGN_RIGHT);
		c.setUseDescender(true);
		c.setUseBorderPadding(true);
		return c;
	}

	/**
	 * A short cut to be able to pick up on places where similar lines are duplicated
	 */
	public PdfPCell format(FString s) {
		PdfPCell c = format(new PdfPCell(new Phrase(s.toPlainString(), getFont())));
		c.setBorder(Rectangle.NO_BORDER);
		return c;
	}

	/**
	 * A short cut to be able to pick up on places where similar lines are duplicated
	 *
	 * @param s
	 * @return
	 */
	public PdfPCell format(String s) {
		PdfPCell c = format(new PdfPCell(new Phrase(s, getFont())));
		c.setBorder(Rectangle.NO_BORDER);
		return c;
	}

	/**
	 * Intended to make the printing of numbers a little easier, this formats with Format.number2String and gives a right alignment
	 *
	 * @param d
	 * @return
	 */
	public PdfPCell format(BigDecimal d) {
		// A null value is not handled here. Use the Font overload, which prints an empty string
		// for null. Trailing zeros are stripped first, so 12.50 prints through number2String as
		// 12.5.
		String s = Format.number2String(d.stripTrailingZeros());
		return format(s, Element.ALIGN_RIGHT);
	}

	public PdfPCell format(BigDecimal d, Font font) {
		String s = d == null ? "" : Format.number2String(d.stripTrailingZeros());
		return format(s, Element.ALIGN_RIGHT, font);
	}

	/**
	 * Creates a cell with the given horizontal alignment from a format string
	 *
	 * @param text is the format string
	 * @param params are the string parameters for the format
	 */
	public PdfPCell format(int ha, String text, Object... params) {
		String s;
		// A null text gives an empty cell.
		if (text == null) s = "";
		else if (params.length > 0) s = Strings.format(text, params);
		else s = text;
		PdfPCell c = format(new PdfPCell(new Phrase(s, getFont())));
		c.setBorder(Rectangle.NO_BORDER);
		c.setHorizontalAlignment(ha);
		return c;
	}

	public PdfPCell format(String s, int ha) {
		return format(s, ha, getFont());
	}

	public PdfPCell format(String s, int ha, Font font) {
		PdfPCell c = format(new PdfPCell(new Phrase(s, font)));
		c.setHorizontalAlignment(ha);
		c.setBorder(Rectangle.NO_BORDER);
		return c;
	}

	public PdfPCell format(String s, Consumer<PdfPCell> formatter) {
		PdfPCell c = format(new PdfPCell(new Phrase(s, getFont())));
		c.setBorder(Rectangle.NO_BORDER);
		formatter.accept(c);
		return c;
	}

	/**
	 * A short cut to be able to pick up on places where similar lines are duplicated
	 *
	 */
	public PdfPCell format(String s, int style, int ha) {
		PdfPCell c = format(new PdfPCell(new Phrase(s, getFont(style))));
		c.setHorizontalAlignment(ha);
		c.setBorder(Rectangle.NO_BORDER);
		return c;
	}

	/**
	 * As above, with a font size
	 *
	 */
	public PdfPCell format(String s, int style, int ha, float size) {
		PdfPCell c = format(new PdfPCell(new Phrase(s, getFont(size, style))));
		c.setHorizontalAlignment(ha);
		c.setBorder(Rectangle.NO_BORDER);
		return c;
	}

	/**
	 * Added to take an MCurrency value and convert it to a cell in one line This is different to Numbers2String because it includes things like a currency symbol and international separators etc.
	 *
	 * @return
	 */
	public PdfPCell formatCurrency(BigDecimal value) {
		return formatCurrency(MCurrency.getDefaultCurrency(), value, getFont());
	}

	public PdfPCell formatCurrency(BigDecimal value, Font font) {
		return formatCurrency(MCurrency.getDefaultCurrency(), value, font);
	}

	public PdfPCell formatCurrency(Currency currency, BigDecimal value) {
		return formatCurrency(currency, value, getFont());
	}

	public PdfPCell formatCurrency(Currency currency, BigDecimal value, Font font) {
		String s = MCurrency.valueToString(currency, value);
		PdfPCell c = format(new PdfPCell(new Phrase(s, font)));
		c.setBorder(Rectangle.NO_BORDER);
		c.setHorizontalAlignment(Element.ALIGN_RIGHT);
		return c;
	}

	/**
	 * A bordered field to be written in by hand
	 *
	 */
	public PdfPCell createWrittenField(String name, int colSpan) {
		return createWrittenField(new Phrase(name, getFont()), colSpan);
	}

	public PdfPCell createWrittenField(Phrase name, int colSpan) {
		PdfPCell c = format(new PdfPCell(name));
		// The border flags are added to get all four sides.
		c.setBorder(PdfPCell.BOTTOM + PdfPCell.RIGHT + PdfPCell.LEFT + PdfPCell.TOP);
		c.setBorderWidth(1f);
		c.setMinimumHeight(30f);
		c.setHorizontalAlignment(Element.ALIGN_TOP);
		c.setVerticalAlignment(Element.ALIGN_TOP);
		c.setColspan(colSpan);
		return c;
	}

	/**
	 * Creates a Code 128 barcode image
	 *
	 */
	public Image createBarcode(PdfContentByte template, float height, String s, boolean text) {
		Barcode128 bc = new Barcode128();
		bc.setCode(s);
		bc.setBarHeight(height);
		if (text) {
			bc.setAltText(s);
			bc.setBaseline(6.0f);
			bc.setSize(6.0f);
		} else {
			// Without text, a zero baseline and a tiny font keep the image at about the bar
			// height.
			bc.setAltText("");
			bc.setBaseline(0.0f);
			bc.setSize(0.01f);
		}
		return bc.createImageWithBarcode(template, null, null);
	}

	/**
	 * Try to work out the PMD from what was setup by somebody else
	 *
	 * @param p
	 * @return
	 */
	public static PrintMetaData getPrintMetaData(Object p) {
		// Checked in order: the object itself, then a printer's data set, then a data set.
		// Anything else gives null.
		if (p instanceof PrintMetaData && p != null) {
			return (PrintMetaData) p;
		} else if (p instanceof PdfDataSetPrinter && p != null) {
			return ((PdfDataSetPrinter) p).getDataSet().getPrintMetaData();
		} else if (p instanceof DataSet && p != null) {
			return ((DataSet) p).getPrintMetaData();
		}
		log.info("No print meta data found");
		return null;
	}

	public float calculateWidth(Document document) {
		return document.getPageSize().getWidth() - document.leftMargin() - document.rightMargin();
	}

	/**
	 * From page event
	 */
	public void onOpenDocument(PdfWriter writer, Document document) {
		// One shared template stands in for the total page count. Every page's "of" text points at
		// it and it is filled in only in onCloseDocument, so it must exist before the first page
		// ends.
		totalPagesTemplate = writer.getDirectContent().createTemplate(100, 100);
	}

	/**
	 * This puts our watermark down
	 */
	public void onStartPage(PdfWriter writer, Document doc) {
		PdfContentByte under = writer.getDirectContentUnder();

		under.saveState();
		under.beginText();

		BaseFont baseFont = getBaseFont();
		String waterMark = getWatermark();
		under.setFontAndSize(baseFont, 80);
		under.setGrayFill(getWatermarkShade());
		under.setGrayStroke(getWatermarkShade());
		under.setTextRenderingMode(PdfContentByte.TEXT_RENDER_MODE_FILL_STROKE);

		float ascent = baseFont.getAscentPoint(waterMark, 100);
		float top = doc.top() - ascent / 2;
		// Only a header with two or more rows moves the watermark, raising it by half the last
		// row's height.
		int lastHeaderRow = pageHeader.getRows().size() - 1;
		if (lastHeaderRow > 0) top += pageHeader.getRowHeight(lastHeaderRow) / 2;
		for (String s : waterMark.split("\n")) {
			// Each line is drawn twice, 1 point either side of the centre, to thicken it.
			under.showTextAlignedKerned(Element.ALIGN_CENTER, s, doc.getPageSize().getWidth() / 2 + 1, top, 0);
			under.showTextAlignedKerned(Element.ALIGN_CENTER, s, doc.getPageSize().getWidth() / 2 - 1, top, 0);
			top -= ascent * 1.5f;
		}

		under.endText();

		// add a mark down the left at two thirds of the page height
		float thirdMark = 2f * (doc.getPageSize().getHeight() / 3);
		float leftMark = doc.left();
		// A 0x99 black tint (153 of 255) gives a grey mark.
		under.setCMYKColorFill(0, 0, 0, 0x99);
		// The mark is 1.5 times the left edge wide and half a point high. A left edge of 20 gives
		// a 30-point mark.
		under.rectangle(0, thirdMark, leftMark * 1.5f, 0.5f);
		under.fill();

		under.restoreState();
	}

	public void onEndPage(PdfWriter writer, Document document) {
		PdfContentByte cb = writer.getDirectContent();

		// The header and footers are drawn only when the page number is above zero.
		if (document.getPageNumber() > 0) {
			float xPos = document.leftMargin()
					+ (document.right() - document.left() - pageHeader.getTotalWidth()) / 2; // center
			// writeSelectedRows draws downward from yPos, so the header fills the band from the
			// content top up by its height. That band is the space setMargins adds to the top
			// margin.
			float yPos = document.top() + pageHeader.getTotalHeight();
			pageHeader.writeSelectedRows(0, -1, xPos, yPos, cb);

			float xPos1 = document.leftMargin()
					+ (document.right() - document.left() - pageFooterTop.getTotalWidth()) / 2;
			float yPos1 = document.bottom();
			pageFooterTop.writeSelectedRows(0, -1, xPos1, yPos1, cb);

			float xPos2 = document.leftMargin()
					+ (document.right() - document.left() - pageFooterBottom.getTotalWidth()) / 2;
			// The bottom footer goes directly under the top footer, both inside the bottom margin.
			float yPos2 = document.bottom() - pageFooterTop.getTotalHeight();
			pageFooterBottom.writeSelectedRows(0, -1, xPos2, yPos2, cb);
		} else {
			System.out.println("====== SKIPPING HEADER ON PAGE " + writer.getCurrentPageNumber());
		}
	}

	public void onCloseDocument(PdfWriter writer, Document document) {
		PdfTemplate total = getTotalPages();
		total.beginText();
		total.setFontAndSize(getBaseFont(), 10);
		total.setTextMatrix(0, 0);
		// Written once at close, and the text shows on every page that placed the template. The
		// count is the document's page number minus one.
		total.showText(Integer.toString(document.getPageNumber() - 1));
		total.endText();

	}

	// Non implemented

	public void onChapter(PdfWriter writer, Document document, float paragraphPosition, Paragraph title) {}

	public void onChapterEnd(PdfWriter writer, Document document, float paragraphPosition) {}

	public void onGenericTag(PdfWriter writer, Document document, Rectangle rect, String tag) {
		if ("total-pages".equals(tag)) {
			String pageNumber = Integer.toString(writer.getCurrentPageNumber()) + " of ";
			// Width of "N of " at 10 points, used to place the total-pages template just after
			// that text.
			float textSize = getBaseFont().getWidthPoint(pageNumber, 10);

			PdfContentByte cb = writer.getDirectContent();
			cb.saveState();
			// Paint the placeholder rectangle white before writing, then switch the fill back to
			// black for the text.
			cb.setGrayFill(1f);
			cb.rectangle(rect);
			cb.fillStroke();
			cb.setGrayFill(0f);

			cb.beginText();
			cb.moveText(rect.getLeft(), rect.getBottom());
			cb.setFontAndSize(getBaseFont(), 10);
			if (getPageNumberStyle() == PageNumberStyle.PAGE_ONLY) {
				cb.showText("" + document.getPageNumber());
				cb.endText();
			} else {
				cb.showText(document.getPageNumber() + " of ");
				cb.endText();

				cb.addTemplate(getTotalPages(), rect.getLeft() + textSize, rect.getBottom());
			}
			cb.restoreState();
		}
	}

	public void onParagraph(PdfWriter writer, Document document, float paragraphPosition) {}

	public void onParagraphEnd(PdfWriter writer, Document document, float paragraphPosition) {}

	public void onSection(PdfWriter writer, Document document, float paragraphPosition, int depth, Paragraph title) {}

	public void onSectionEnd(PdfWriter writer, Document document, float paragraphPosition) {}

	public void close() {
		// Does nothing if never opened or already closed. The document is closed before the
		// writer.
		if (document != null && document.isOpen()) {
			document.close();
			writer.close();
		}
	}

	/**
	 * watermark only
	 */
	public void generateWaterMark(PdfContentByte under) {

		// generate the water mark image
		//
		Image waterImage;

		URL waterURL = getHeaderData().getWaterMarkURL();
		if (waterURL == null) return;

		try {
			waterImage = Image.getInstance(waterURL);
		} catch (BadElementException e) {
			waterImage = null;
			e.printStackTrace();
		} catch (MalformedURLException e) {
			waterImage = null;
			e.printStackTrace();
		} catch (IOException e) {
			waterImage = null;
			e.printStackTrace();
		}
		if (waterImage == null) return;

		// setAbsolutePosition takes the lower-left corner, so half the image size is subtracted to
		// centre it on the page.
		float top = document.getPageSize().getHeight() / 2 - waterImage.getHeight() / 2;
		float left = document.getPageSize().getWidth() / 2 - waterImage.getWidth() / 2;

		under.saveState();

		under.beginText();

		PdfGState state = new PdfGState();
		state.setBlendMode(PdfGState.BM_DARKEN);
		// the opacity is the inverse of the watermark shade
		state.setFillOpacity(1.00f - getWatermarkShade());
		under.setGState(state);

		try {
			waterImage.setAbsolutePosition(left, top);
			under.addImage(waterImage);
		} catch (DocumentException e) {
			e.printStackTrace();
		}

		under.endText();

		under.restoreState();
	}

	// ===========================

	/**
	 * Intended to make sure that the text isn't a problem.
	 */

	public Chunk createChunk(Font font, String format, Object... args) {
		// Null and empty formats both give an empty chunk. String.format runs only when args are
		// present.
		if (format == null) format = "";

		String value;
		if (Strings.isEmpty(format)) value = "";
		else if (args == null || args.length == 0) value = format;
		else value = String.format(format, args);

		return new Chunk(value, font);
	}

	/**
	 * Intended to make sure that the text isn't a problem. Uses the default printer font
	 *
	 * @param format
	 * @param args
	 * @return
	 */
	public Chunk createChunk(String format, Object... args) {
		return createChunk(getFont(), format, args);
	}

	public Phrase createPhrase(String format, Object... args) {
		return new Phrase(createChunk(getFont(), format, args));
	}

	public Phrase createPhrase(Font font, String format, Object... args) {
		return new Phrase(createChunk(font, format, args));
	}

	public Chunk createCurrencyChunk(BigDecimal data, Currency currency) {
		return createCurrencyChunk(getFont(), data, currency);
	}

	public Chunk createCurrencyChunk(Font font, BigDecimal data, Currency currency) {
		String value = MCurrency.valueToString(currency, data);
		return new Chunk(value, font);
	}

	public Phrase createCurrencyPhrase(BigDecimal data, Currency currency) {
		return new Phrase(createCurrencyChunk(data, currency));
	}

	public Phrase createCurrencyPhrase(Font font, BigDecimal data, Currency currency) {
		return new Phrase(createCurrencyChunk(font, data, currency));
	}

	/**
	 * Returns the object passed in unchanged.
	 *
	 * @param c
	 * @return whatever <b>c</b> was passed in
	 */
	@Deprecated
	public static <C> C laf(C c) {
		return c;
	}

	/**
	 * Converts and html String to a list of Element that can be added to a document
	 *
	 * @param html
	 * @return
	 */
	public List<Element> forHTML(String html) {
		try {
			StyleSheet style = new StyleSheet();
			ArrayList<?> out = HTMLWorker.parseToList(new StringReader(html), style);
			return out.stream().map(e1 -> (Element) e1).collect(Collectors.toList());
		} catch (Exception e) {
			log.error("ofHTML(\"{}\")", html);
			log.error("While parsing html element", e);
			// On a parse failure, the html is logged and nothing is added.
			return Collections.emptyList();
		}
	}
}
