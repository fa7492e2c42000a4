package uk.wellarix.mediamagic.data;

import com.github.miachm.sods.OfficeCurrency;
import com.github.miachm.sods.OfficePercentage;
import com.github.miachm.sods.Range;
import com.github.miachm.sods.Sheet;
import com.github.miachm.sods.SpreadSheet;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.common.concurrent.IProgress;
import uk.wellarix.mediamagic.common.data.DataSetStream;
import uk.wellarix.mediamagic.common.util.CSVParser;
import uk.wellarix.mediamagic.common.util.MCollectionsBase;
import uk.wellarix.mediamagic.core.data.DataSet;
import uk.wellarix.mediamagic.core.data.DataSetMetaData;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.sql.SQLUtils;
import uk.wellarix.mediamagic.core.utils.Strings;

/**
 * Writes a data set to CSV or ODS files and turns rows into strings.
 */
public class DataSetExportUtils
{

	public static enum ExportType
	{
		CSV(".csv"), ODS(".ods");
		final String extension;
		
		private ExportType(String extension)
		{
			this.extension = extension;
		}
		
		public String extension()
		{
			return extension;
		}
	}
	
	private static final Logger log = MLogger.log(DataSetExportUtils.class);

	/**
	 * Record holding all the objects and information for an export.
	 */
	public static record ExportDataSet(DataSet dataSet, List<String> columns, List<String> columnNames, 
			DataSetStringConverter converter){}
	
	/**
	 * Convenience method to convert all the data in the given dataset for a row into a row of
	 * strings
	 * @param ds Data set to get data from
	 * @param row Row to get
	 * @return the string values for the row
	 */
	public static String[] toStrings(DataSet ds, int row)
	{
		Objects.requireNonNull(ds);
		// Uses the default converter with every column, in metadata order.
		return toStrings(ds, new DataSetStringConverter.Default(), row, ds.getMetaData().getColumnsList());
	}
	
	/**
	 * Convenience method to convert all the data in the given dataset for a row into a row of
	 * strings
	 * @param ds Data set to get data from
	 * @param row Row to get
	 * @param columns The column to get data from
	 * @return the string values for the row
	 */
	public static String[] toStrings(DataSet ds, int row, List<String> columns)
	{
		Objects.requireNonNull(ds);
		return toStrings(ds, new DataSetStringConverter.Default(), row, columns);
	}
	
	/**
	 * Convenience method to convert all the data in the given dataset for a row into a row of
	 * strings
	 * @param ds Data set to get data from
	 * @param c Converter to generate string values for the row
	 * @param row Row to get
	 * @param columns The column to get data from
	 * @return the string values for the row
	 */
	public static String[] toStrings(DataSet ds, DataSetStringConverter c, int row, List<String> columns)
	{
		// Gives one string per requested column, in list order, for example 3 columns gives an
		// array of length 3.
		return columns.stream().map(col -> c.toString(ds, row, col)).toArray(String[]::new);
	}
	
	public static String[] getHeader(DataSet ds)
	{
		return ds.getMetaData().getColumnsList().stream()
				.map(SQLUtils::decorateColumnName).toArray(String[]::new);
	}
	
	public static String[] getHeader(DataSet ds, int[] columns)
	{
		return Arrays.stream(columns).mapToObj(ds.getMetaData()::getColumnName)
				.map(SQLUtils::decorateColumnName).toArray(String[]::new);
	}
	
	public static String[] getHeader(DataSet ds, List<String> columns)
	{
		return columns.stream().map(SQLUtils::decorateColumnName).toArray(String[]::new);
	}
	
	public static ExportDataSet createExportDataSet(DataSet ds)
	{
		List<String> columns = ds.getMetaData().getColumnsList();
		// Display headings come from the data set, while the raw names are kept for value lookups.
		List<String> columnNames = MCollectionsBase.map(columns, ds::decorateColumnName);
		DataSetStringConverter.Default conv = new DataSetStringConverter.Default();
		return new ExportDataSet(ds, columns, columnNames, conv);
	}
	
	private static ExportType getExportType(File file)
	{
		// The extension match ignores case. Any other extension is logged and written as CSV
		// whatever the file is called.
		String name = file.getName().toLowerCase();
		if (name.endsWith(".ods"))
		{
			return ExportType.ODS;
		}
		else if (name.endsWith(".csv"))
		{
			return ExportType.CSV;
		}
		else
		{
			log.error("Unknown export type for file {}", name);
			return ExportType.CSV;
		}
	}

	public static File export(ExportDataSet d, File file, IProgress p) throws IOException
	{
		ExportType type = getExportType(file);
		return export(type, d, file, p);
	}
	
	public static File export(ExportType type, ExportDataSet d, File file, IProgress p) throws IOException
	{
		if (type == ExportType.ODS)
		{
			return exportODS(d, file, p);
		}
		else if (type == ExportType.CSV)
		{
			return exportCSV(d, file, p);
		}
		else
		{
			throw new IllegalArgumentException("Unknown export type " + type);
		}
	}

	// Methods to export data set contents to files
	public static File exportCSV(ExportDataSet d, File file, IProgress p) throws IOException
	{
		// The row count is read once, so rows added during the write are not exported.
		int rows = d.dataSet().getRowCount();
		// Create a new CSV File and write the data to it.
		p.updateMessage("Opening File");
		FileWriter writer = new FileWriter(file);
		try
		{
			p.updateMessage("Writing data, Please wait...");
			writer.write(CSVParser.getHeader(d.columnNames()));
			writer.write("\n");
			for (int row = 0; row < rows; row++)
			{
				// Progress counts from 1, so the last row reports rows out of rows.
				p.updateProgress(row + 1, rows);
				writer.write(CSVParser.toString(d.dataSet(), d.converter(), row, d.columns()));
				writer.write("\n");
			}
			return file;
		}
		finally
		{
			// The writer is closed and progress is set to complete even when writing fails.
			p.updateMessage("Closing file");
			writer.close();
			p.updateProgress(100L, 100L);
		}
	}

	public static File exportODS(ExportDataSet d, File file, IProgress p) throws IOException
	{
		p.updateMessage("Opening File");

		try
		{
			// get the number of rows in the data series and add one for the headings
			int rows =  d.dataSet().getRowCount() + 1;

			int columns = d.columns().size();

			DataSetMetaData md = d.dataSet().getMetaData();
			

			// create the sheet
			Sheet sheet = new Sheet("A", rows, columns);
			p.updateMessage("Writing data, Please wait...");

			// add the headings
			Range headerRow = sheet.getRange(0, 0, 1, columns);
			headerRow.setFontBold(true);
			headerRow.setValues(d.columnNames().toArray());

			// add the data in the correct format for the column
			for (int col = 0; col < columns; col++)
			{
				String colName = d.columns().get(col);
				DataSet.ColType type = md.getColumnType(colName);
				// Progress here is reported per column, not per row.
				p.updateProgress(col, columns);
				Object[] columnData;
				// Currency cells carry each row's own currency. The BigDecimal is converted to
				// double.
				if (type == DataSet.ColType.CURRENCY)
				{
					// Create an array of currency 
					columnData =  DataSetStream.collect(d.dataSet(), (ds, r) ->
					{
						BigDecimal n = (BigDecimal)ds.getValueAt(r, colName);
						return n == null ? null : 
							new OfficeCurrency(ds.getCurrency(r), n.doubleValue());
					}, Collectors.toList()).toArray();
				}
				else if (type == DataSet.ColType.PERCENT_BIG_DECIMAL || type == DataSet.ColType.PERCENT_DOUBLE)
				{
					// Percentages reuse the converter's string, with "%" appended if it is absent.
					// A blank string leaves the cell empty.
					columnData = DataSetStream.collect(d.dataSet(), (ds, r) ->
					{
						String n = d.converter().toString(ds, r, colName);
						return Strings.isBlank(n) ? null : 
							new OfficePercentage(Strings.ensureTrailing(n,  "%"));
					}, Collectors.toList()).toArray();
				}
				else
				{
					// add the rest of the columns
					columnData = DataSetStream.collect(d.dataSet(), (ds, r) ->
					d.converter().toString(ds, r, colName), Collectors.toList()).toArray();
				}
				// The range covers rows - 1 data rows in a single column, starting below the
				// header.
				Range range = sheet.getRange(1, col, rows - 1, 1);
				range.setValues(columnData);
			}

			// create a spread sheet
			SpreadSheet spread = new SpreadSheet();  
			// append the sheet
			spread.appendSheet(sheet);
			// save the spread sheet to file
			spread.save(file);
			return file;
		}
		finally
		{
			// No file handle is held here, so the finally block only reports progress.
			p.updateMessage("Closing file");
			p.updateProgress(100L, 100L);
		}
	}
}
