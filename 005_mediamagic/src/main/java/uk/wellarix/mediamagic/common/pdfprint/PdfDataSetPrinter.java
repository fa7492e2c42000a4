/*
 * Turns a DataSet into PDF content on top of AbstractPdfPrinter. A data set must be set before
 * prepare runs. prepare loads the data set if it is not yet initialised, then onDataLoaded names
 * the output. Merge fields, file name, trading-as id and properties come from the data set's
 * PrintMetaData when it has one, with local fallbacks otherwise. The createChunk, createPhrase and
 * createCell families turn a value into text and wrap it in a chunk, phrase or cell. Currency
 * columns are formatted by MCurrency with the row's currency and other columns by DataUtils.
 * Numbers are right-aligned by default.
 */
package uk.wellarix.mediamagic.common.pdfprint;

import com.lowagie.text.Chunk;
import com.lowagie.text.Font;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import java.io.OutputStream;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import uk.wellarix.mediamagic.common.data.DataSetContainer;
import uk.wellarix.mediamagic.core.data.DataSet;
import uk.wellarix.mediamagic.core.data.DataSetRow;
import uk.wellarix.mediamagic.core.data.PrintMetaData;
import uk.wellarix.mediamagic.core.utils.MCurrency;
import uk.wellarix.mediamagic.data.DataUtils;

public class PdfDataSetPrinter<Model extends DataSet> extends AbstractPdfPrinter implements PrintMetaData, DataSetContainer<Model> {

	private Model dataSet;
	int row;

	/**
	 * Leaves the data set null, so setDataSet must be called before prepare.
	 */
	public PdfDataSetPrinter(HeaderData.Style hStyle, int identity) {
		super(hStyle, identity);
	}

	public PdfDataSetPrinter(Model ds, HeaderData.Style hStyle, int identity) {
		this(hStyle, identity);
		setDataSet(ds);
	}

	public PdfDataSetPrinter(HeaderData.Style hStyle) {
		super(hStyle);
	}

	/**
	 * Delegates with an identity of 0.
	 */
	public PdfDataSetPrinter(Model ds,HeaderData.Style hStyle) {
		this(ds,hStyle,0);
	}

	public int getRow() {
		return row;
	}

	public void setRow(int row) {
		this.row = row;
	}

	public Model getDataSet() {
		return dataSet;
	}

	/**
	 * Returns the same object as getDataSet.
	 */
	@Deprecated
	public Model getModel() {
		return dataSet;
	}

	public void setDataSet(Model dataSet) {
		this.dataSet = dataSet;
	}

	@Override
	public void prepare() throws Exception {
		if(getDataSet()==null) throw new NullPointerException("Data Model need to be set.");
		if(!getDataSet().isInitialised()) {
			DataUtils.lockAndLoad(getDataSet());
		}
		onDataLoaded();
	}

	@Override
	public void init(OutputStream output) throws Exception {
		super.init(output);
	}

	/**
	 * Names the output from getFileName, so the name depends on whether the data set carries print
	 * metadata; subclasses that override this replace the naming.
	 */
	protected void onDataLoaded() throws Exception {
		setName(getFileName());
	}

	@Override
	public Map<String, Object> getMergeFields(List<String> properties) throws Exception {
		PrintMetaData pmd = getDataSet().getPrintMetaData();
		if(pmd!=null) {
			return pmd.getMergeFields(properties);
		} else {
			HashMap<String, Object> fields = new HashMap<>();
			for (String name : properties) {
				if(getDataSet().getMetaData().columnExists(name)) {
					fields.put(name,getDataSet().getValueAt(0, name));
				}
			}
			
			if(properties.contains("today")) {
				fields.put("today",LocalDate.now().format(DateTimeFormatter.ofPattern("dd-MMM-yyyy")));
			}
			return fields;
		}

	}

	@Override
	public String getFileName() {
		// Falls back to the superclass name when the data set has no print metadata.
		if(getDataSet().getPrintMetaData()!=null) {
			return getDataSet().getPrintMetaData().getFileName();
		}
		return super.getFileName();
	}

	@Override
	public int getTradingAsId() {
		// 0 means no print metadata is available.
		PrintMetaData pmd = getDataSet().getPrintMetaData();
		if(pmd==null) return 0;
		return pmd.getTradingAsId();
	}

	@Override
	public String getProperty(Property property) throws Exception {
		PrintMetaData pmd = getDataSet().getPrintMetaData();
		if(pmd==null) return null;
		return pmd.getProperty(property);
	}

	public Chunk createChunk(DataSet ds,int row,String column) {
		return createChunk(ds, row, column, getFont());
	}

	/**
	 * Looks up the column's type to choose the formatter; currency columns use the currency of
	 * that row. Null text becomes an empty-string chunk, and a null font gives a chunk in the
	 * default font.
	 */
	protected Chunk createChunk(DataSet ds,int row,String column,Font font) {

		DataSet.ColType type = ds.getMetaData().getColumnType(column);
		Object data = ds.getValueAt(row, column);

		String value;
		if(type==DataSet.ColType.CURRENCY) {
			Currency currency = ds.getCurrency(row);
			value = MCurrency.valueToString(currency, data);
		} else {
			value = DataUtils.toString(type, data);
		}
		if(value==null) value = "";
		if(font==null) {
			return new Chunk(value);
		}
		return new Chunk(value,font);
	}


	public Chunk createChunk(DataSetRow ds,String column) {
		return createChunk(ds, column, getFont());
	}

	/**
	 * Same as the DataSet version, but reads the value and currency from the single row.
	 */
	protected Chunk createChunk(DataSetRow ds,String column,Font font) {

		DataSet.ColType type = ds.getMetaData().getColumnType(column);
		Object data = ds.get(column);
		String value;
		if(type==DataSet.ColType.CURRENCY) {
			Currency currency = ds.getCurrency();
			value = MCurrency.valueToString(currency, data);
		} else {
			value = DataUtils.toString(type, data);
		}
		if(value==null) value = "";
		if(font==null) {
			return new Chunk(value);
		}
		return new Chunk(value,font);
	}

	public Chunk createChunk(DataSet.ColType type,Object data,Currency currency) {
		return createChunk(type,data,currency,getFont());
	}


	/**
	 * Unlike the other overloads, null text returns a bare Chunk() with no font rather than an
	 * empty-string chunk.
	 */
	protected Chunk createChunk(DataSet.ColType type,Object data,Currency currency,Font font) {
		String value;
		if(type==DataSet.ColType.CURRENCY) {
			value = MCurrency.valueToString(currency, data);
		} else {
			value = DataUtils.toString(type, data);
		}
		if(value==null) return new Chunk();

		if(font==null) {
			return new Chunk(value);
		}
		return new Chunk(value,font);
	}

	public Phrase createPhrase(DataSet.ColType type,Object data,Currency currency) {
		return new Phrase(createChunk(type, data, currency, getFont()));
	}

	/**
	 * Only Number values are right-aligned; this overload does not clear the border itself, so the
	 * border is whatever format leaves.
	 */
	public PdfPCell createCell(DataSet.ColType type,Object data,Currency currency) {
		PdfPCell cell = new PdfPCell(createPhrase(type, data, currency));
		if(data instanceof Number) {
			cell.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
		}
		return format(cell);
	}

	public Phrase createPhrase(DataSet ds,int row,String column) {
		return new Phrase(createChunk(ds, row, column));
	}

	public Phrase createPhrase(DataSetRow ds,String column) {
		return new Phrase(createChunk(ds, column));
	}

	/**
	 * Alignment is chosen from the raw value: a Number goes right and anything else, including
	 * null, goes left.
	 */
	public PdfPCell createCell(DataSetRow ds,String column) {
		Object data = ds.get(column);

		int alignment = PdfPTable.ALIGN_LEFT;
		if(data instanceof Number) {
			alignment = PdfPTable.ALIGN_RIGHT;
		}
		return createCell(ds, column, alignment);
	}

	public PdfPCell createCell(DataSetRow ds,String column,int alignment) {
		// format runs first, so the alignment and NO_BORDER set after it always override what
		// format chose.
		PdfPCell c = format(new PdfPCell(createPhrase(ds, column)));
		c.setHorizontalAlignment(alignment);
		c.setBorder(PdfPCell.NO_BORDER);
		return c;
	}

	public PdfPCell createCell(Phrase phrase) {
		PdfPCell c = format(new PdfPCell(phrase));
		c.setBorder(PdfPCell.NO_BORDER);
		return c;
	}

	/**
	 * The formatter runs after the default formatting, so it has the final say over the cell's
	 * settings.
	 */
	public PdfPCell createCell(Phrase phrase, Consumer<PdfPCell> formatter) {
		PdfPCell c = createCell(phrase);
		formatter.accept(c);
		return c;
	}

	public PdfPCell createCell(DataSet ds,int row,String column) {
		Object data = ds.getValueAt(row, column);
		int alignment = PdfPTable.ALIGN_LEFT;
		if(data instanceof Number) {
			alignment = PdfPTable.ALIGN_RIGHT;
		}
		return createCell(ds, row, column, alignment);
	}

	public PdfPCell createCell(DataSet ds,int row,String column,int alignment) {
		PdfPCell c = format(new PdfPCell(createPhrase(ds, row, column)));
		c.setHorizontalAlignment(alignment);
		c.setBorder(PdfPCell.NO_BORDER);
		return c;
	}

	public PdfPCell createBoxCell(String title, DataSet ds, int row, String col) {
		return createBoxCell(title,createCell(ds, row, col));
	}

	/**
	 * name is a resource bundle key, and a missing key throws MissingResourceException. The label
	 * becomes "Label (ID):" with an id and "Label :" without one. addressStr is preferred over
	 * defaultAddress. When both are null the phrase has only its font set and no text.
	 */
	public Phrase createAddressHeaderRaw(String name, String customerID, String addressStr, String defaultAddress) {
		if(customerID!=null) {
			customerID = getResourceBundle().getString(name) + " ("+customerID+"):";
		} else {
			customerID = getResourceBundle().getString(name) + " :";
		}

		Phrase p = new Phrase();
		p.setFont(getFont());
		if(addressStr!=null) {
			p.add(new Chunk(customerID,getFont(11, Font.BOLD)));
			p.add(Chunk.NEWLINE);
			p.add(addressStr);
		} else if(defaultAddress!=null) {
			p.add(new Chunk(customerID,getFont(11, Font.BOLD)));
			p.add(Chunk.NEWLINE);
			p.add(defaultAddress);
		}
		return p;
	}

	public Phrase createAddressHeader(String name, String id, String address, String defaultAddress) {
		// Both values are read from row 0 and cast to String, so those columns must hold strings.
		// The bundle key is name plus " To"; for example, "Invoice" looks up "Invoice To".
		String customerID = id==null ? null : (String) getDataSet().getValueAt(0, id);
		String addressStr = address==null ? null : (String) getDataSet().getValueAt(0, address);
		return createAddressHeaderRaw(name+" To", customerID, addressStr, defaultAddress);
	}

}
