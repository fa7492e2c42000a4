/*
 * Writes one or more data sets to a CSV or ODS file. Each is described by an ExportDataSet that
 * pairs the data set with the column keys to read, the header labels to print and the converter
 * that turns cells into text. The format comes from the file extension or from an explicit
 * ExportType, and export routes the call to exportCSV or exportODS. Both writers report through
 * the IProgress passed in and always end with a "Closing file" message and progress 100 of 100,
 * even when they fail. The toStrings and getHeader helpers render a single row or a header on
 * their own.
 */
package uk.wellarix.mediamagic.data;

import com.github.miachm.sods.OfficeCurrency;
import com.github.miachm.sods.OfficePercentage;
import com.github.miachm.sods.Range;
import com.github.miachm.sods.Sheet;
import com.github.miachm.sods.SpreadSheet;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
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

public class DataSetExportUtils {

	private static final Logger log = MLogger.log(DataSetExportUtils.class);

	public enum ExportType {
		CSV(".csv"),
		ODS(".ods");

		final String extension;

		ExportType(String extension) {
			this.extension = extension;
		}

		public String extension() { return extension; }
	}

	/**
	 * Name becomes the ODS sheet name or the CSV section title; columns are the keys read from the
	 * data set and columnNames the matching header labels, in the same order.
	 */
	public record ExportDataSet
	(
			String name, DataSet dataSet, List<String> columns, List<String> columnNames, DataSetStringConverter converter
	) 
	{
		/**
		 * Short form that names the export "A".
		 */
		public ExportDataSet(DataSet dataSet, List<String> columns, List<String> columnNames, DataSetStringConverter converter)
		{
			this("A", dataSet, columns, columnNames, converter);
		}
	}
	
	/**
	 * Renders every column of one row, in metadata order, with the default converter.
	 */
	public static String[] toStrings(DataSet ds, int row) {
		Objects.requireNonNull(ds);
		return toStrings(ds, new DataSetStringConverter.Default(), row, ds.getMetaData().getColumnsList());
	}

	public static String[] toStrings(DataSet ds, int row, List<String> columns) {
		Objects.requireNonNull(ds);
		return toStrings(ds, new DataSetStringConverter.Default(), row, columns);
	}

	/**
	 * Produces one string per listed column, in list order, by asking the converter for that cell
	 * of the given row.
	 */
	public static String[] toStrings(DataSet ds, DataSetStringConverter c, int row, List<String> columns) {
		return columns.stream().map(col -> c.toString(ds, row, col)).toArray(String[]::new);

	}

	public static String[] getHeader(DataSet ds) {
		return ds.getMetaData().getColumnsList().stream().map(SQLUtils::decorateColumnName).toArray(String[]::new);
	}

	/**
	 * Maps column indices to names through the metadata before decorating them, so the header
	 * follows the order of the index array.
	 */
	public static String[] getHeader(DataSet ds, int[] columns) {
		return Arrays.stream(columns).mapToObj(ds.getMetaData()::getColumnName).map(SQLUtils::decorateColumnName).toArray(String[]::new);
	}

	public static String[] getHeader(DataSet ds, List<String> columns) {
		return columns.stream().map(SQLUtils::decorateColumnName).toArray(String[]::new);
	}

	public static ExportDataSet createExportDataSet(DataSet ds) {
		List<String> columns = ds.getMetaData().getColumnsList();
		return createExportDataSet(ds, columns);
	}

	public static ExportDataSet createExportDataSet(DataSet ds, List<String> columns) {
		// Header labels come from the data set's own decorateColumnName, whereas getHeader uses
		// SQLUtils.decorateColumnName.
		List<String> columnNames = MCollectionsBase.map(columns, ds::decorateColumnName);
		DataSetStringConverter.Default conv = new DataSetStringConverter.Default();
		return new ExportDataSet(ds, columns, columnNames, conv);
	}

	public static ExportDataSet createExportDataSet(String name, DataSet ds, List<String> columns) {
		List<String> columnNames = MCollectionsBase.map(columns, ds::decorateColumnName);
		DataSetStringConverter.Default conv = new DataSetStringConverter.Default();
		return new ExportDataSet(name, ds, columns, columnNames, conv);
	}

	/**
	 * Matches the extension without regard to case, so "Report.ODS" gives ODS; any other name is
	 * logged as an error and written as CSV.
	 */
	private static ExportType getExportType(File file) {
		String name = file.getName().toLowerCase();

		if(name.endsWith(".ods"))
		{
			return ExportType.ODS;
		}
		else if(name.endsWith(".csv")) {
			return ExportType.CSV;
		}
		else {
			log.error("Unknown export type for file {}", name);
			return ExportType.CSV;
		}

	}

	public static File export(IProgress p, File file, ExportDataSet... d) throws IOException {
		ExportType type = getExportType(file);
		return export(type, p, file, d);
	}

	/**
	 * Same as the varargs form with the arguments reordered for a single data set.
	 */
	public static File export(ExportType type, ExportDataSet d, File file, IProgress p) throws IOException {
		return export(type, p, file, d);
	}

	public static File export(ExportType type, IProgress p, File file, ExportDataSet... d) throws IOException {
		if(type == ExportType.ODS) return exportODS(p, file, d);
		if(type == ExportType.CSV) return exportCSV(p, file, d);
		// Reached only for a null type, since both enum values are handled above.
		throw new IllegalArgumentException("Unknown export type " + type);
	}

	public static File exportCSV(IProgress p, File file, ExportDataSet... dataSets) throws IOException {

		p.updateMessage("Opening File");

		// try-with-resources closes the writer before the finally block reports completion.
		try(FileWriter writer = new FileWriter(file))
		{
			exportCSV(p, writer, dataSets);
		}
		finally {
			p.updateMessage("Closing file");
			p.updateProgress(100, 100);
		}

		return file;
	}
	
	public static void exportCSV(IProgress p, Writer writer, ExportDataSet... dataSets) throws IOException {
		boolean first = true;

		// Total steps are the sum of all row counts and each written row steps once, so data sets
		// of 10 and 5 rows give 15 steps.
		p.setSteps(Arrays.stream(dataSets).mapToInt(d -> d.dataSet.getRowCount()).sum());
		
		try {

			for(ExportDataSet d: dataSets) {

				// A blank line separates each data set from the one before it.
				if (!first) {
					writer.write("\n");
				}
				first = false;

				int rows = d.dataSet().getRowCount();

				// A title line with the data set name is written only when there is more than one
				// data set; the header line follows in every case.
				if(dataSets.length > 1) {
					writer.write(d.name + "\n");
				}

				p.updateMessage("Writing data, Please wait...");
				
				writer.write(CSVParser.getHeader(d.columnNames()));
				writer.write("\n");

				for(int row = 0; row<rows; ++row) {
					p.step();
					
					writer.write(CSVParser.toString(d.dataSet(), d.converter(), row, d.columns()));
					writer.write("\n");
				}
			}
		}
		finally {
			p.updateMessage("Closing file");
			p.updateProgress(100, 100);
		}
	}

	public static File exportODS(IProgress p, File file, ExportDataSet... dataSets) throws IOException {

		p.updateMessage("Opening File");

		SpreadSheet spread = new SpreadSheet();

		try {

			for(ExportDataSet d: dataSets) {

				try {
					// One extra row holds the header, so a data set of 4 rows makes a 5-row sheet.
					int rows = d.dataSet().getRowCount() + 1;
					int columns = d.columns().size();
					DataSetMetaData md = d.dataSet().getMetaData();
					
					// Each data set becomes its own sheet, named after ExportDataSet.name and
					// appended in argument order.
					Sheet sheet = new Sheet(d.name(), rows, columns);
					spread.appendSheet(sheet);

					p.updateMessage("Writing data, Please wait...");

					// Create header
					Range headerRow = sheet.getRange(0, 0, 1, columns);
					headerRow.setFontBold(true);
					headerRow.setValues(d.columnNames().toArray());

					for(int col = 0; col < columns; ++col) {
						String colName = d.columns().get(col);
						
						DataSet.ColType type = md.getColumnType(colName);
						
						// Progress here counts the columns of the current sheet, not rows.
						p.updateProgress(col, columns);

						Object[] columnData;
						
						
						// Currency cells become OfficeCurrency values using each row's own
						// currency from getCurrency; null amounts stay empty.
						if(type == DataSet.ColType.CURRENCY) {
							columnData = DataSetStream.collect(d.dataSet(), (ds,r) -> {

								BigDecimal n = (BigDecimal) ds.getValueAt(r.intValue(), colName);
								return n == null ? null : new OfficeCurrency(ds.getCurrency(r.intValue()), n.doubleValue());

							}, Collectors.toList()).toArray();
							
						}
						else if(type == DataSet.ColType.PERCENT_BIG_DECIMAL || type == DataSet.ColType.PERCENT_DOUBLE) {
							// Percentage columns are read as any Number; a value that the
							// OfficePercentage constructor rejects with NumberFormatException is
							// logged at debug level and its cell is left null.
							columnData = DataSetStream.collect(d.dataSet(), (ds,r) -> {
								Number n = (Number)ds.getValueAt(r.intValue(), colName);
								try {
									return n == null? null : new OfficePercentage(n.doubleValue());
								}
								catch(NumberFormatException e) {
									log.debug("While exporting cell {} {}", colName, r, e);
									return null;
								}
							}, Collectors.toList()).toArray();
						}
						else {
						   
							// All other types go through the export's converter, with null text
							// replaced by an empty string.
							columnData = DataSetStream.collect(d.dataSet(), (ds,r) -> {
								String n = d.converter().toString(ds, r.intValue(), colName);
								return Strings.coalesce(n, "");
							}, Collectors.toList()).toArray();
							
						}
						// Writes the column below the header, starting at row 1, rows-1 cells tall
						// and one column wide.
						Range range = sheet.getRange(1, col,rows-1, 1);
						range.setValues(columnData);
					}
				}
				catch(RuntimeException e) {
					// Wraps failures with the data set name so the message shows which sheet
					// failed.
					throw new RuntimeException("While processing dataset " +d.name(), e);
				}
			}
				
			// The file is written only after every sheet is filled, so an earlier failure means
			// this call saves nothing.
			spread.save(file);
			 
			return file;
		}
		finally {
			p.updateMessage("Closing file");
			p.updateProgress(100, 100);
		}
	}

	
}
