/*
 * Renders a list of items as a PDF table with a bold, centred heading row of display names and one
 * row per item. Each cell's text comes from the extractor and its styling from the cell formatter.
 * The forDataSet factories set up every function for a DataSet, including widths computed on
 * demand and capped at 30. When built directly, names, columns, data, extractor and formatter must
 * all be set before makeTable, plus either explicit sizes or a size function, because makeTable
 * uses each of them. Data rows alternate between white and a gray level read from MagicProperties.
 */
package uk.wellarix.mediamagic.common.pdfprint;

import com.lowagie.text.Font;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import uk.wellarix.mediamagic.common.data.DataSetStream;
import uk.wellarix.mediamagic.core.data.DataSet;
import uk.wellarix.mediamagic.core.data.DataSetMetaData;
import uk.wellarix.mediamagic.core.data.DataSetRow;
import uk.wellarix.mediamagic.core.utils.Strings;
import uk.wellarix.mediamagic.data.ColumnFormatter;
import uk.wellarix.mediamagic.data.DataSetStringConverter;
import uk.wellarix.mediamagic.data.DataUtils;
import uk.wellarix.mediamagic.sql.MagicProperties;

/**
 * Headers have bold effect and are centered.
 * All fields are normal weight; rows alternate between white and gray shading.
 */
public class PdfTablePrinter<T> {
    
    @FunctionalInterface
    public interface CellFormatter<T> {
        /**
         * Styles a cell before its text is set, using the raw item rather than the extracted
         * string.
         */
        void format(PdfPCell cell, T data, String column);
        default CellFormatter<T> then(CellFormatter<? super T> after) {
            // Chaining runs this formatter first and then after on the same cell, so after can
            // override what this one set.
            return (c, d, col) -> { format(c, d, col); after.format(c, d, col); };
        }
    }

    public static final CellFormatter<DataSetRow> CF_DATASET_NUMBERS_RIGHT = (c, d, col) -> {
        // A null value fails instanceof, so empty cells keep the default alignment.
        if (d.get(col) instanceof Number) {             
            c.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
        }
    };
    
    
    public static final PdfTablePrinter<DataSetRow> forDataSet(DataSet ds) {
        return forDataSet(ds, new ColumnFormatter.DefaultColumnFormatter());
    }
    
    public static final PdfTablePrinter<DataSetRow> forDataSet(DataSet ds, ColumnFormatter format) {
        PdfTablePrinter<DataSetRow> p = new PdfTablePrinter<>();
        p.getDisplayName = ds::decorateColumnName;
        p.columns = ds.getMetaData().getColumnsList();
        p.calculateColumnSizes = (cols) -> calculateTableSizes(ds, 30, cols);
        // Rows are collected into a list when the printer is built, so makeTable walks this list
        // rather than the data set itself.
        p.data = DataSetStream.asStream(ds).collect(Collectors.toList());
        DataSetMetaData md = ds.getMetaData();
        // The metadata is captured once; each cell is formatted from its column name, raw value,
        // column type, its row's currency, and the column's size and scale.
        p.extractor = (r, c) -> format.valueToString(c, r.get(c), md.getColumnType(c), ds.getCurrency(r.getRowIndex()), md.getColumnSize(c), md.getColumnScale(c));
        p.cellFormatter = CF_DATASET_NUMBERS_RIGHT;
        return p;
    }
    
    public static final PdfTablePrinter<DataSetRow> forDataSet(DataSet ds, DataSetStringConverter format) {
        PdfTablePrinter<DataSetRow> p = new PdfTablePrinter<>();
        p.getDisplayName = ds::decorateColumnName;
        p.columns = ds.getMetaData().getColumnsList();
        p.calculateColumnSizes = (cols) -> calculateTableSizes(ds, 30, cols);
        p.data = DataSetStream.asStream(ds).collect(Collectors.toList());
        // All text conversion is delegated to the converter, keyed by the row index and column
        // name.
        p.extractor = (r, c) -> format.toString(ds, r.getRowIndex(), c);
        p.cellFormatter = CF_DATASET_NUMBERS_RIGHT;
        return p;
    }

    private Function<String, String> getDisplayName;
    /**
     * This function is consulted only while columnSizes is null.
     */
    private Function<List<String>, float[]> calculateColumnSizes = null;
    private float[] columnSizes = null;
    private List<String> columns;
    private List<T> data;
    private BiFunction<T, String, String> extractor;
    private CellFormatter<T> cellFormatter;
    
    public Function<String, String> getGetDisplayName() {
        return getDisplayName;
    }

    public void setGetDisplayName(Function<String, String> getDisplayName) {
        this.getDisplayName = getDisplayName;
    }

    public float[] getTableSizes() {
        return columnSizes;
    }

    public void setColumnSizes(float...tableSizes) {
        this.columnSizes = tableSizes;
    }

    public List<String> getColumns() {
        return columns;
    }

    public void setColumns(List<String> columns) {
        this.columns = columns;
    }

    public BiFunction<T, String, String> getExtractor() {
        return extractor;
    }

    public void setExtractor(BiFunction<T, String, String> extractor) {
        this.extractor = extractor;
    }

    public CellFormatter<T> getCellFormatter() {
        return cellFormatter;
    }

    public void addCellFormatter(CellFormatter<T> formatter) {
        // This needs an existing formatter, or it throws NullPointerException. The added formatter
        // runs after the current one, for example after the number alignment that forDataSet
        // installs.
        this.cellFormatter = this.cellFormatter.then(formatter);
    }

    public void setCellFormatter(CellFormatter<T> cellFormatter) {
        this.cellFormatter = cellFormatter;
    }
    
    /**
     * Size the columns by the MAX width of the column data, limited to max.
     * Columns not in the data set are sized by the length of their name.
     */
    public static float[] calculateTableSizes(DataSet ds, int max, List<String> columns) {
        DataSetMetaData md = ds.getMetaData();
        // The sizes are indexed by the data set's own column order, so each requested name is
        // looked up below rather than used by position.
        int[] sizes = DataUtils.calculateMaxFieldSize(ds, true);
        float[] tableSizes = new float[columns.size()];
        for (int i = 0; i < tableSizes.length; i++) {
            int colIndex = md.getColumnIndex(columns.get(i));
            if (colIndex >= 0) {
                // Worked with max 30: a column whose widest value is 45 gets 30, one of 12 gets
                // 12, and a name "Total" that is not in the data set gets 5.
                tableSizes[i] = Math.min(sizes[colIndex], max);
            } else {
                tableSizes[i] = columns.get(i).length();
            }
        }
        return tableSizes;
    }
    
    /**
     * Put the columns names in bold at the top of the table, one cell for each column,
     * followed by one row per data item.
     */
    public PdfPTable makeTable() {
        float[] colSizes = getTableSizes();
        if (colSizes == null) {
            // Widths are recomputed from the current columns on every call unless sizes were set
            // explicitly.
            colSizes = calculateColumnSizes.apply(columns);
        }
        // The array holds relative widths and its length fixes the column count, so it must match
        // columns.size() for the cells to line up.
        PdfPTable t = new PdfPTable(colSizes);
        // The table fills the page width, split in proportion to the widths; {30, 10} gives 75%
        // and 25%.
        t.setWidthPercentage(100);
        Font font = new Font(Font.HELVETICA, 10);
        Font boldFont = new Font(Font.HELVETICA, 10, Font.BOLD);
        // The heading row is repeated at the top of each page the table spans.
        t.setHeaderRows(1);
        t.getDefaultCell().setUseBorderPadding(true);
        // Add headings 
        for (String col : columns) {
            // Each cell copies the default cell, so padding and the current gray fill must be set
            // on the default cell before the copies are made.
            PdfPCell c = new PdfPCell(t.getDefaultCell());
            c.setPhrase(new Phrase(getDisplayName.apply(col), boldFont));
            c.setBorderWidth(2f);
            c.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
            c.setVerticalAlignment(PdfPCell.ALIGN_CENTER);
            t.addCell(c);
        }
        t.completeRow();
        // Add data
        float white = 1.0f;
        float gray = MagicProperties.getTableOddRowShading();
        for (T row : data) {
            // The count includes the heading row, so the first item sees 1 and is gray, the second
            // sees 2 and is white.
            int i = t.getRows().size();
            if (i % 2 == 0) {
                t.getDefaultCell().setGrayFill(white);
            } else {
                t.getDefaultCell().setGrayFill(gray);
            }

            // Write the specified columns...
            for (String colName : columns) {
                PdfPCell c = new PdfPCell(t.getDefaultCell());
                cellFormatter.format(c, row, colName);
                String value = extractor.apply(row, colName);
                // An empty value leaves the cell without a phrase, but the cell is still added so
                // later values stay in their columns.
                if (!Strings.isEmpty(value)){
                    c.setPhrase(new Phrase(value, font));
                }
                t.addCell(c);
            }
            t.completeRow();
        }
        t.completeRow();
        return t;
    }
}
