/*
 * Prints the properties of a JavaBean into PDF text and table cells, and answers print metadata
 * queries by passing them to an inner PrintMetaData. Property values are read by reflection
 * through PojoUtils and formatted with this printer's currency. prepare takes that currency from
 * the bean when it is a MultiCurrencyPojo. Merge fields come from the inner metadata when it is
 * not a Composite; otherwise they are the bean's properties plus an optional date.
 */
package uk.wellarix.mediamagic.common.pdfprint;

import com.lowagie.text.Chunk;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;

import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.wellarix.mediamagic.common.data.PojoUtils;
import uk.wellarix.mediamagic.core.data.PrintMetaData;
import uk.wellarix.mediamagic.core.data.format.MultiCurrencyPojo;
import uk.wellarix.mediamagic.core.utils.MCurrency;

public class PdfPojoPrinter<T> extends AbstractPdfPrinter implements PrintMetaData {
	private T pojo;
	/**
	 * Starts as an empty Composite, and the setter turns null back into one, so the delegating
	 * methods below do not meet null.
	 */
	private PrintMetaData printMetaData = new PrintMetaData.Composite();
	/**
	 * Used when formatting property values; prepare may replace it with the bean's own currency.
	 */
	private Currency currency = MCurrency.getDefaultCurrency();
	
	public PdfPojoPrinter(final HeaderData.Style hStyle) {
		super(hStyle);
	}
	
	public PdfPojoPrinter(final HeaderData.Style hStyle, final int identity) { 
		super(hStyle, identity);
	}

	public PdfPojoPrinter(final T pojo, final HeaderData.Style hStyle) {
		this(hStyle, 0);
		setPojo(pojo);
	}
	
	public PdfPojoPrinter(final T pojo, final HeaderData.Style hStyle, final int identity) { 
		this(hStyle, identity);
		setPojo(pojo);
	}

	public T getPojo() { return pojo; }
	public void setPojo(final T pojo) { this.pojo = pojo; }
	
	public PrintMetaData getInternalPrintMetaData() { return printMetaData; }
	public void setInternalPrintMetaData(final PrintMetaData printMetaData) { this.printMetaData = printMetaData == null ? new PrintMetaData.Composite() : printMetaData; }
	
	public Currency getCurrency() { return currency; }
	public void setCurrency(final Currency currency) { this.currency = currency; }

	public Map<String, Object> getBeanMap() { 
		// A missing bean gives an empty map rather than null.
		if(pojo == null) { return new HashMap<>(); }
		final BeanInfo beanInfo = PojoUtils.getBeanInfo(pojo.getClass());
		return PojoUtils.beanToMap(beanInfo, pojo);		
	}
	

	/** {@inheritDoc} */
	@Override
	public void prepare() throws Exception {
		onDataLoaded();
	}

	protected void onDataLoaded() throws Exception {
		// The output name is taken from the metadata's file name, so the metadata should be set
		// before prepare runs.
		setName(getFileName());
		
		if(getPojo() instanceof MultiCurrencyPojo mcp) {
			setCurrency(mcp.getCurrency());
		}
	}

	/** {@inheritDoc} */
	@Override
	public Map<String, Object> getMergeFields(final List<String> properties) throws Exception {
		// Any metadata other than a Composite supplies all merge fields itself, and the bean is
		// not consulted.
		if (!(printMetaData instanceof PrintMetaData.Composite)) {
			return printMetaData.getMergeFields(properties);
		}

		final HashMap<String, Object> fields = new HashMap<>();
		if (pojo != null) {
			final BeanInfo beanInfo = PojoUtils.getBeanInfo(pojo.getClass());
			final Map<String, Object> map = PojoUtils.beanToMap(beanInfo, pojo);
			// Every readable bean property is included whatever the requested list holds; the list
			// only controls whether today is added.
			fields.putAll(map);
		}

		if (properties.contains("today")) {
			// The current date as a two-digit day, abbreviated month name and four-digit year,
			// joined by hyphens.
			fields.put("today", LocalDate.now().format(DateTimeFormatter.ofPattern("dd-MMM-yyyy")));
		}
		
		return fields;
	}

	/** {@inheritDoc} */
	@Override
	public String getFileName() {
		return printMetaData.getFileName();
	}

	/** {@inheritDoc} */
	@Override
	public int getTradingAsId() {
		return printMetaData.getTradingAsId();
	}

	/** {@inheritDoc} */
	@Override
	public String getProperty(final PrintMetaData.Property property) throws Exception {
		return printMetaData.getProperty(property);
	}

	protected Chunk createChunk(
			final T pojo,
			final String property) {
		return createChunk(pojo, property, getFont());
	}

	protected Chunk createChunk(
			final T pojo,
			final String property,
			final Font font) {

		// If it's null, just return an empty
		if(pojo == null) { return new Chunk(); }

		// Get the PropertyDescriptor for the property
		final var beanInfo = PojoUtils.getBeanInfo(pojo.getClass());
		// A missing bean, an unknown property or a property without a getter all yield an empty
		// chunk rather than an error.
		final var pd = PojoUtils.getProperty(beanInfo, property);
		if (pd == null || pd.getReadMethod() == null) { 
			return new Chunk();
		}

		final Object value;
		try {
			value = pd.getReadMethod().invoke(pojo);
		} catch (final Exception e) {
			// Failures inside the getter are rethrown unchecked, with the property name and bean
			// class for context.
			throw new RuntimeException("While reading property " + property + " on " + pojo.getClass(), e);
		}
		
		return createChunk(pd, value, font);
	}

	protected Chunk createChunk(
			final Object value,
			final Font font) {
		// Plain conversion without currency formatting; null prints as an empty string, and a null
		// font gives a chunk in the default font.
		final String s = value == null ? "" : String.valueOf(value);
		return font == null
				? new Chunk(s)
				: new Chunk(s, font);
	}

	private Chunk createChunk(
			final PropertyDescriptor pd,
			final Object value,
			final Font font) {
		// A null value gives an empty chunk; otherwise PojoUtils formats it using the descriptor
		// and this printer's currency.
		if(value == null) { return new Chunk(); }

		// Figure out the formatter to use and format the string
		final String s = PojoUtils.format(pd, value, currency);
		return font == null
				? new Chunk(s)
				: new Chunk(s, font);
	}

	public Phrase createPhrase(
			final T pojo,
			final String property) {
		return new Phrase(createChunk(pojo, property));
	}

	public PdfPCell createCell(
			final T pojo,
			final String property) {
		
		// Needs a non-null bean, since its class is read to find the property.
		final var beanInfo = PojoUtils.getBeanInfo(pojo.getClass());
		final var pd = PojoUtils.getProperty(beanInfo, property);
		int alignment = Element.ALIGN_LEFT;
		if(pd != null) {
			var type = pd.getPropertyType();
			// Boxed numbers and primitive int, long, double and float are right-aligned; other
			// types, including primitive short and byte, stay left-aligned.
			if(Number.class.isAssignableFrom(type)
					|| type == Integer.TYPE
					|| type == Long.TYPE
					|| type == Double.TYPE
					|| type == Float.TYPE) {
				alignment = Element.ALIGN_RIGHT;
			}
		}
		return createCell(pojo, property, alignment);
	}
	
	public PdfPCell createCell(
			final T pojo,
			final String property,
			final int alignment) {
		// Create the cell
		final var c = format(new PdfPCell(createPhrase(pojo, property)));
		// Alignment and border are set after format, so they override whatever format applied.
		c.setHorizontalAlignment(alignment);
		c.setBorder(Rectangle.NO_BORDER);
		return c;
	}

	public PdfPCell createBoxCell(
			final String title,
			final T pojo,
			final String property) {
		// The property cell, aligned by its type, becomes the content under the title.
		return createBoxCell(
				title,
				createCell(pojo, property));
	}
}
