package uk.wellarix.mediamagic.common.pdfprint;

import com.lowagie.text.Chunk;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPRow;
import com.lowagie.text.pdf.PdfPTable;

import java.util.Arrays;
import java.util.Currency;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import uk.wellarix.mediamagic.core.data.DataSet;
import uk.wellarix.mediamagic.core.data.DataSetMetaData;
import uk.wellarix.mediamagic.core.utils.Strings;
import uk.wellarix.mediamagic.data.ColumnFormatter;
import uk.wellarix.mediamagic.data.DataUtils;
import uk.wellarix.mediamagic.data.FieldValue;

/**
 * 
 * A class for making PDF tables from a DataSet.
 * This has an optional padding for the cells.<br>
 * This includes methods to set table borders, columns and grids.<br>
 * This can set the column header names to be from the decorated col names
 *
 */
public class TablePrinter {

    private Font font = new Font(Font.HELVETICA, 10);
    /**
     * 1.0 keeps characters at normal width; see compressX.
     */
    private float scaleWidth = 1.0f;
    private ColumnFormatter format = new ColumnFormatter.DefaultColumnFormatter();
    /**
     * 1.0 is white in gray fill, so alternate rows are not shaded unless this is lowered.
     */
    private float grey = 1.0f;
    private List<String> columns;
    private PdfPTable table;
    
    public PdfPTable getTable() {
        return table;
    }

    public Font getFont() {
        return font;
    }

    public void setFont(Font font) {
        this.font = font;
    }

    public ColumnFormatter getFormat() {
        return format;
    }

    public void setFormat(ColumnFormatter format) {
        this.format = format;
    }

    public float getAlternateRowGrey() {
        return grey;
    }
    public void setAlternateRowGrey(float grey) {
        this.grey = grey;
    }
    /**
     * @return the scaleWidth
     */
    public float getScaleWidth() {
        return scaleWidth;
    }

    /**
     * @param compress the scaleWidth to set
     */
    public void setScaleWidth(float compress) {
        this.scaleWidth = compress;
    }

    /**
     * Convert the field size to a float table size based on the maximum (if > 0)
     * @param max
     * @param sizes
     */
    public static float[] toFloatArray(int max, int[] sizes) {
        float[] out = new float[sizes.length];
        for (int i=0; i<sizes.length; i++) {
            if (max > 0) {
                // A positive max caps each width, e.g. max 20 with sizes {5, 30} gives {5, 20}.
                // With max of zero or less the sizes are kept as they are.
                out[i] = Math.min(sizes[i], max);
            } else {
                out[i] = sizes[i];
            }
        }
        return out;
    }

    /**
     * Make a table for a DataSet on the data
     */
    public PdfPTable makeTable(DataSet ds, String... columns) {
        return makeTable(ds, -1, columns);
    }
    
    /**
     * Make a Pdf Table from a DataSet
     */
    public PdfPTable makeTable(DataSet ds, int max, String... columns) {
        // No columns named means every metadata column is sized.
        int[] sizes = DataUtils.calculateMaxFieldSize(ds, true, columns.length == 0 ? ds.getMetaData().getColumnsList() : Arrays.asList(columns));
        return makeTable(ds, toFloatArray(max, sizes), columns);
    }
     
    public void header(DataSet ds, float[] tableSizes, List<String> columns) {
        DataSetMetaData md = ds.getMetaData();
        // An empty list means all metadata columns. The stored list decides which cells addRow
        // writes, so header must run before addRow or append, which also need the table created
        // here.
        if (columns.isEmpty()) {
            columns = md.getColumnsList();
        }
        this.columns = columns;
        // The number of widths sets the column count and should match the columns, so each addRow
        // fills exactly one row. Widths are relative, not points.
        table = new PdfPTable(tableSizes);
        table.setWidthPercentage(100);
        Font f = getFont();
        //set to repeat the first row
        table.setHeaderRows(1);
        PdfPCell c;
        // This is set before any cells are copied so that every cell made from the default cell
        // inherits it.
        table.getDefaultCell().setUseBorderPadding(true);
        for (String col : columns) {
            // Each cell copies the default cell, so settings made on the default cell beforehand,
            // such as border padding and grey fill, carry into every cell.
            c = new PdfPCell(table.getDefaultCell());

            c.setPhrase(new Phrase(ds.decorateColumnName(col), f));
            c.setBorderWidth(1);
            c.setHorizontalAlignment(Element.ALIGN_CENTER);
            c.setVerticalAlignment(Element.ALIGN_CENTER);
            table.addCell(c);
        }
        // close the row
        table.completeRow();
    }
     
    /**
     * Just add a text line 
     *
     * @param indent
     * @param comment
     */
    public void append(int indent, String comment) {
        Font f = getFont();
        PdfPCell c;

        for (int i = 0; i < indent; i++) {
            c = new PdfPCell(table.getDefaultCell());
            c.setBorder(Rectangle.NO_BORDER);
            table.addCell(c);
        }

        c = new PdfPCell(table.getDefaultCell());
        // Indent cells plus this one fill exactly one row, e.g. 5 columns with indent 2 gives two
        // borderless blanks and one cell spanning 3. Indent must be less than the column count.
        c.setColspan(table.getNumberOfColumns() - indent);
        c.setPhrase(compressX(new Phrase(comment, f)));
        table.addCell(c);
        table.completeRow();
    }
    
    public void addRow(DataSet ds, int row) {
        Object value;
        String s;
        PdfPCell c;
        Font f = getFont();
        DataSetMetaData md = ds.getMetaData();
        // set the zebra rows
        if ((this.table.getRows().size() % 2) == 0) {
            this.table.getDefaultCell().setGrayFill(1);
        } else {
            table.getDefaultCell().setGrayFill(getAlternateRowGrey());
        }
        // The currency is looked up per row, so rows can format money differently.
        Currency currency = ds.getCurrency(row);

        for (String colName : this.columns) {
            c = new PdfPCell(table.getDefaultCell());
            if (md.columnExists(colName)) {
                value = ds.getCachedValueAt(row, colName);
                DataSet.ColType type = md.getColumnType(colName);
                int width = md.getColumnSize(colName);
                int scale = md.getColumnScale(colName);
                s = format.valueToString(colName, value, type, currency, width, scale);
                c.setPhrase(compressX(new Phrase(s, f)));

                // Only values that are Numbers are right aligned; formatted text stays at the
                // default alignment.
                if (value instanceof Number) {
                    c.setHorizontalAlignment(Element.ALIGN_RIGHT);
                }
            } else {
                // With assertions disabled, a missing column still adds an empty cell, keeping the
                // row aligned with the header.
                assert (false) : "Column " + colName + " does not exist.";
            }
            table.addCell(c);
        }

        table.completeRow();
    }
    
    public void addRow(DataSetMetaData md, Currency currency, Function<String,Object> getValue) {
        PdfPCell c;
        // This overload needs a currency up front, while the DataSet overload passes whatever
        // ds.getCurrency returns for the row.
        Objects.requireNonNull(currency, "Currency cannot be null");
        Font f = getFont();
        // set the zebra rows
        if ((this.table.getRows().size() % 2) == 0) {
            this.table.getDefaultCell().setGrayFill(1);
        } else {
            table.getDefaultCell().setGrayFill(getAlternateRowGrey());
        }
        for (String colName : this.columns) {
            c = new PdfPCell(table.getDefaultCell());
            if (md.columnExists(colName)) {
                Object value = getValue.apply(colName);
                DataSet.ColType type = md.getColumnType(colName);
                int width = md.getColumnSize(colName);
                int scale = md.getColumnScale(colName);
                String s = format.valueToString(colName, value, type, currency, width, scale);
                c.setPhrase(compressX(new Phrase(s, f)));

                if (value instanceof Number) {
                    c.setHorizontalAlignment(Element.ALIGN_RIGHT);
                } 
            } else {
                assert (false) : "Column " + colName + " does not exist.";
            }
            table.addCell(c);
        }
        table.completeRow();
    }
    
    /**
     * Make a table for a DataSet on the data
     */
    public PdfPTable makeTable(DataSet ds, float[] tableSizes, String[] columns) {
        this.header(ds, tableSizes, Arrays.asList(columns));
        int rows = ds.getRowCount();
        for (int i = 0; i < rows; i++) {
            addRow(ds, i);
        }
        table.completeRow();
        return table;
    };
    
    /**
     * Make a row on the table that just has fieldvalues on it
     * @param values
     */
    public PdfPTable makeValueTable(Object[][] values) {
        // The column count is the widest row: a String counts 1, a FieldValue with a name counts 2
        // (label and value) and one without counts 1. E.g. {"Total", named FieldValue} gives 3.
        // Other objects add no cells.
        int cols = 0;
        //create the font
        Font font = getFont();
        //work out the width needed
        for (Object[] row : values) {
            int rowCols = 0;
            for (Object o : row) {
                if (o instanceof String) {
                    rowCols++;
                } else if (o instanceof FieldValue) {
                    rowCols += Strings.isNotEmpty(((FieldValue)o).name) ? 2 : 1;
                }
            }
            cols = Math.max(rowCols, cols);
        }
        PdfPTable t = new PdfPTable(cols);
        // 15 points of space above the table.
        t.setSpacingBefore(15.0f);
        t.setWidthPercentage(100);
        t.getDefaultCell().setBorder(Rectangle.NO_BORDER);

        for (Object[] row : values) {
            for (Object o : row) {
                if (o instanceof String) {
                    // Plain strings use the default cell, which has no border.
                    t.addCell((String) o);
                } else if (o instanceof FieldValue) {
                    FieldValue v = (FieldValue) o;
                    if (Strings.isNotEmpty(v.name)) {
                        PdfPCell label = new PdfPCell(t.getDefaultCell());
                        label.setHorizontalAlignment(Element.ALIGN_RIGHT);
                        label.setPhrase(new Phrase(v.name, font));
                        // The label drops its right side and the value its left side, so a label
                        // and value pair reads as one box.
                        label.setBorder(Rectangle.BOX);
                        label.disableBorderSide(Rectangle.RIGHT);
                        t.addCell(label);
                    }
                    PdfPCell data = new PdfPCell(t.getDefaultCell());
                    data.setBorder(Rectangle.BOX);
                    if (v.value instanceof Number) {
                        data.setHorizontalAlignment(Element.ALIGN_RIGHT);
                    }
                    data.setPhrase(new Phrase(DataUtils.toString(v.type, v.value), font));
                    // The left side is dropped even when there is no label.
                    data.disableBorderSide(Rectangle.LEFT);
                    t.addCell(data);
                }
            }
            // Rows shorter than the widest one are padded out here.
            t.completeRow();
        }
        return t;
    }
    
    /**
     * Make a row on the table that just has fieldvalues on it
     * @param values
     */
    public PdfPTable makeValueTable(PdfPTable t, Object[][] values) {
        //create the font
        Font font = getFont();
        //work out the width needed
        if (t == null) {
            int cols = 0;
            for (Object[] row : values) {
                int rowCols = 0;
                for (Object o : row) {
                    if (o instanceof String) {
                        rowCols++;
                    } else if (o instanceof FieldValue) {
                        rowCols += Strings.isNotEmpty(((FieldValue)o).name) ? 2 : 1;
                    }
                }
                cols = Math.max(rowCols, cols);
            }
            t = new PdfPTable(cols);
            t.setSpacingBefore(15.0f);
            t.setWidthPercentage(100);
            t.getDefaultCell().setBorder(Rectangle.NO_BORDER);
        } else {
            int cols = t.getNumberOfColumns();
        }

        for (Object[] row : values) {
            for (Object o : row) {
                if (o instanceof String) {
                    t.addCell((String) o);
                } else if (o instanceof FieldValue) {
                    FieldValue v = (FieldValue) o;
                    if (Strings.isNotEmpty(v.name)) {
                        PdfPCell label = new PdfPCell(t.getDefaultCell());
                        label.setHorizontalAlignment(Element.ALIGN_RIGHT);
                        label.setPhrase(new Phrase(v.name, font));
                        label.setBorder(Rectangle.BOX);
                        label.disableBorderSide(Rectangle.RIGHT);
                        t.addCell(label);
                    }
                    PdfPCell data = new PdfPCell(t.getDefaultCell());
                    data.setBorder(Rectangle.BOX);
                    if (v.value instanceof Number) {
                        data.setHorizontalAlignment(Element.ALIGN_RIGHT);
                    }
                    data.setPhrase(new Phrase(DataUtils.toString(v.type, v.value), font));
                    data.disableBorderSide(Rectangle.LEFT);
                    t.addCell(data);
                }
            }
            t.completeRow();
        }
        return t;
    }
    
    /**
     * Make a table with a header with HJustify left
     * @param header
     * @param data
     * @param borders
     */
    public static Element makeTable(String[] header, String[][] data, int borders) {
        int[] horizontalAlign = new int[header.length];
        Arrays.fill(horizontalAlign, PdfPCell.ALIGN_LEFT);
        return makeTable(header, data, horizontalAlign, borders);
    }
     /**
     * Make a table to place in a PDF document
     * @param header  This can be null meaning there is no header row
     * @param data
     * @param horzontalAlign
     * @param borders
     */
    public static PdfPTable makeTable(String[] header, String[][] data, int[] horzontalAlign, int borders) {
        int i, j, cols;
        // With no header, the first data row sets the column count, so data must then hold at
        // least one row. Every row and horzontalAlign need at least cols entries.
        cols = header != null ? header.length : data[0].length;
        PdfPTable t = new PdfPTable(cols);
        t.setWidthPercentage(100);
        if (header != null) {
            Paragraph p;
            PdfPCell c;
            Font headerFont = PDFUtils.getFont(Font.BOLD);
            for (j = 0; j < header.length; j++) {
                p = new Paragraph(header[j], headerFont);
                c = new PdfPCell(p);
                c.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
                c.setVerticalAlignment(PdfPCell.ALIGN_BASELINE);
                c.setPaddingTop(1);
                c.setPaddingBottom(5);
                c.setPaddingRight(5);
                c.setBorderWidth(2);
                t.addCell(c);
            }
        }

        for (i = 0; i < data.length; i++) {
            for (j = 0; j < cols; j++) {
                // Data cells use a Phrase without a font, while header cells are bold.
                PdfPCell c = new PdfPCell(new Phrase(data[i][j]));
                c.setHorizontalAlignment(horzontalAlign[j]);
                c.setBorder(borders);
                t.addCell(c);
            }
        }
        return t;
    }

    public static PdfPTable makeTable(PdfPTable t, String[] header, String[][] data, int[] horzontalAlign, int borders) {
        int i, j, cols;
        cols = header != null ? header.length : data[0].length;
        // A supplied table is used as is. cols still comes from header or data and drives the
        // loops below, independent of the table's own column count.
        if (t == null) {
            t = new PdfPTable(cols);
            t.setWidthPercentage(100);
        }
        if (header != null) {
            Paragraph p;
            PdfPCell c;
            Font headerFont = PDFUtils.getFont(Font.BOLD);
            for (j = 0; j < header.length; j++) {
                p = new Paragraph(header[j], headerFont);
                c = new PdfPCell(p);
                c.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
                c.setVerticalAlignment(PdfPCell.ALIGN_BASELINE);
                c.setPaddingTop(1);
                c.setPaddingBottom(5);
                c.setPaddingRight(5);
                c.setBorderWidth(2);
                t.addCell(c);
            }
        }

        for (i = 0; i < data.length; i++) {
            for (j = 0; j < cols; j++) {
                PdfPCell c = new PdfPCell(new Phrase(data[i][j]));
                c.setHorizontalAlignment(horzontalAlign[j]);
                c.setBorder(borders);
                t.addCell(c);
            }
        }
        return t;
    }
     /**
     * This compresses the the x dimension of the characters in a Phrase.<br>
     * This is to be used to create a fixed width narrow font.
     *
     * @param p  The Phrase to compress
     * @return  The compressed Phrase.<br>
     */
    public Phrase compressX(Phrase p) {
        // A scale of zero returns the phrase unchanged; 1.0 is normal width and e.g. 0.8 draws
        // characters at 80% of their width.
        if (p == null || this.getScaleWidth() == 0) {
            return p;
        }
        for (Object o : p.getChunks()) {
            // Each chunk is scaled in place, so the same phrase is returned.
            compressX((Chunk) o);
        }

        return p;
    }

    /**
     * This compresses the the x dimension of the characters in a Chunk.<br>
     *
     * @param c The Chunk to compress.
     * @return The compressed Chunk.<br>
     */
    public Chunk compressX(com.lowagie.text.Chunk c) {
        if (c == null) {
            return null;
        }
        // adjust the width of the characters
        c.setHorizontalScaling(this.getScaleWidth());
        return c;
    }
    
    /**
     * Make a value table
     * @param values
     * @param f
     */
    public static PdfPTable makeValueTable(Object[][] values, Font f) {
        // A fresh printer is used so the font applies to this table only.
        TablePrinter tp = new TablePrinter();
        tp.setFont(f);
        return tp.makeValueTable(values);
    }
    public static PdfPTable makeTable(DataSet ds, ColumnFormatter format, String... columns) {
        // Integer.MAX_VALUE means widths are never capped.
        return makeTable(ds, format, Integer.MAX_VALUE, true, columns);
    }

    public static PdfPTable makeTable(DataSet ds, ColumnFormatter format, int max, String... columns) {
        return makeTable(ds, format, max, true, columns);
    }

    public static PdfPTable makeTable(DataSet ds, ColumnFormatter format, int max, boolean sizeHeaders, String... columns) {
        float[] tableSizes = calculateTableSizes(max, sizeHeaders, ds, columns);
        return makeTable(ds, format, tableSizes, columns);
    }

    public static float[] calculateTableSizes(int max, boolean sizeHeaders, DataSet ds, String... columns) {
        DataSetMetaData md = ds.getMetaData();
        // An empty array means every metadata column, via the List overload.
        if (columns.length == 0) {
            return calculateTableSizes(max, sizeHeaders, ds, md.getColumnsList());
        }
        // Sizes are indexed by metadata column order, not by position in columns, hence the lookup
        // by column index below.
        int[] sizes = DataUtils.calculateMaxFieldSize(ds, sizeHeaders);
        float[] tableSizes = new float[columns.length];
        //determine the table sizes
        for (int i = 0; i < tableSizes.length; i++) {
            int colIndex = md.getColumnIndex(columns[i]);
            if (colIndex >= 0) {
                tableSizes[i] = Math.min(sizes[colIndex], max);
            } else {
                //make the table size the same size as the header so that it can be displayed
                tableSizes[i] = columns[i].length();
            }
        }
        return tableSizes;
    }

    public static float[] calculateTableSizes(int max, boolean sizeHeaders, DataSet ds, List<String> columns) {
        DataSetMetaData md = ds.getMetaData();
        int[] sizes = DataUtils.calculateMaxFieldSize(ds, sizeHeaders);
        float[] tableSizes = new float[columns.size()];
        //determine the table sizes
        for (int i = 0; i < tableSizes.length; i++) {
            int colIndex = md.getColumnIndex(columns.get(i));
            if (colIndex >= 0) {
                tableSizes[i] = Math.min(sizes[colIndex], max);
            } else {
                //make the table size the same size as the header so that it can be displayed
                tableSizes[i] = columns.get(i).length();
            }
        }
        return tableSizes;
    }

    public static PdfPTable makeTable(DataSet ds, ColumnFormatter format, float[] tableSizes, String[] columns) {
        // A fresh printer is used, so font, grey and scale are the defaults.
        TablePrinter p = new TablePrinter();
        p.setFormat(format);
        return p.makeTable(ds, tableSizes, columns);
    }
    
    /**
     * Set this cell's border to have the speified side and size.
     */
    public static void setCellBorder(PdfPCell c, int side, float size) {
        if (c == null) {
            return;
        }
        // A negative size leaves this side untouched, zero disables the side, and a positive size
        // enables it with that width.
        if (size < 0) {
            return;
        } 
        if (size > 0) {
            c.enableBorderSide(side);
        } else {
            c.disableBorderSide(side);
        }
        // Side must be a single TOP, BOTTOM, LEFT or RIGHT constant. A combined mask throws, but
        // only after the enable or disable above has already been applied.
        switch (side) {
            case Rectangle.TOP:
                c.setBorderWidthTop(size);
                break;
            case Rectangle.BOTTOM:
                c.setBorderWidthBottom(size);
                break;
            case Rectangle.LEFT:
                c.setBorderWidthLeft(size);
                break;
            case Rectangle.RIGHT:
                c.setBorderWidthRight(size);
                break;
            default:
                throw new IllegalArgumentException("Unknown side");
        }
    }
    /**
     * Set this row's border attributes to the parameters specified.
     * If a parameter value is negative then that size is not set.
     * @param r
     * @param left
     * @param right
     * @param top
     * @param bottom
     */
    public static void setRowBorder(PdfPRow r, float left, float right, float top, float bottom) {
        PdfPCell[] cells = r.getCells();
        // A null cell is ignored by setCellBorder, so the outer sides are set only when those
        // positions hold a cell.
        setCellBorder(cells[0], Rectangle.LEFT, left);
        setCellBorder(cells[cells.length - 1], Rectangle.RIGHT, right);
        for (PdfPCell c : cells) {
            if (c != null) {
                setCellBorder(c, Rectangle.TOP, top);
                setCellBorder(c, Rectangle.BOTTOM, bottom);
            }
        }
    }
    /**
     * Set this row to be an outer border for the table
     * @param size
     * @param rows
     */
    public static void setRowBorder(float size, PdfPRow... rows) {
        //ensure that all the rows are bordered
        for (PdfPRow r : rows) {
            // Order matters: every row first gets its side borders with top and bottom disabled
            // (size 0), then the first row gets a top and the last a bottom. Reversing this would
            // let the zeroing pass erase them. With one row, both apply to that row.
            setRowBorder(r, size, size, 0, 0);
        }
        // rows must hold at least one row.
        setRowBorder(rows[0], -1, -1, size, -1);
        setRowBorder(rows[rows.length - 1], -1, -1, -1, size);
    }
     /**
     * Set the side borders for these rows and a top border, without a bottom border
     * @param size
     * @param rows
     */
    public static void setRowUBorder(float size, PdfPRow... rows) {
        //ensure that all the rows are bordered
        for (PdfPRow r : rows) {
            setRowBorder(r, size, size, 0, 0);
        }
        // As in setRowBorder, the side pass runs first so it cannot zero the top set here.
        setRowBorder(rows[0], -1, -1, size, -1);
        
    }
    
    /**
     * Set the border for the entire table (all rows).
     * This only effects the outer border.
     * If a border size is negative then this is not set
     * @param t
     * @param left
     * @param right
     * @param top
     * @param bottom
     */
    public static void setTableBorder(PdfPTable t, float left, float right, float top, float bottom) {
        int rows = t.getRows().size();
        for (int row = 0; row < rows; row++) {
            PdfPRow r = t.getRow(row);
            // Top and bottom are applied only when positive; zero or negative leaves them as they
            // are. Left and right follow setCellBorder, where zero disables the side.
            if (row == 0 && top > 0) setRowBorder(r, -1, -1, top, -1);
            if (row == rows - 1 && bottom > 0) setRowBorder(r, -1, -1, -1, bottom);
            PdfPCell[] cells = r.getCells();
            setCellBorder(cells[0], Rectangle.LEFT, left);
            setCellBorder(cells[cells.length - 1], Rectangle.RIGHT, right);
        }
    }
    /**
     * Set the table to have a grid
     * @param t
     * @param size
     */
    public static void setTableGrid(PdfPTable t, float size) {
        int rows = t.getRows().size();
        for (int row = 0; row < rows; row++) {
            PdfPRow r = t.getRow(row);
            for (PdfPCell c : r.getCells()) {
                if (c != null) {
                    c.setBorder(Rectangle.BOX);
                    c.setBorderWidth(size);
                }
            }
        }
    }
    /**
     * Set the table to have a grid
     * @param t
     * @param size
     * @param padding 
     */
    public static void setTableGrid(PdfPTable t, float size, float padding) {
        int rows = t.getRows().size();
        for (int row = 0; row < rows; row++) {
            if (row == 0) {
                setFirstGrid(t.getRow(row), size, padding);    
            } else {
                setGrid(t.getRow(row), size, padding);
            }
        }
    }

    /**
     * factor out the first grid
     * @param r
     * @param size
     */
    public static void setFirstGrid(PdfPRow r, float size, float padding) {
        for (PdfPCell c : r.getCells()) {
            if (c != null) {
                //no left border, the first cell gets one below
                c.setBorder(Rectangle.TOP | Rectangle.RIGHT | Rectangle.BOTTOM);
                c.setBorderWidth(size);
                c.setPadding(padding);
            }
        }
        r.getCells()[0].enableBorderSide(Rectangle.LEFT);
    }
    /**
     * factor out the grid from the setGrid
     * @param r
     * @param size
     */
    public static void setGrid(PdfPRow r, float size, float padding) {
        for (PdfPCell c : r.getCells()) {
            if (c != null) {
                // Left is left off so adjacent cells don't both draw a line; only the first cell
                // in the row gets a left side, below.
                c.setBorder(Rectangle.RIGHT | Rectangle.BOTTOM);
                c.setBorderWidth(size);
                // A negative padding keeps each cell's existing padding.
                if (padding >= 0) {
                    c.setPadding(padding);
                }
            }
        }
        //add a left border to the first column
        r.getCells()[0].enableBorderSide(Rectangle.LEFT);
    }
    public static void setBorder(PdfPRow r, int border, float size, float padding) {
        for (PdfPCell c : r.getCells()) {
            if (c != null) {
                c.setBorder(border);
                c.setBorderWidth(size);
                if (padding >= 0) {
                    c.setPadding(padding);
                }
            }
        }
    }
    /**
     * Add a grid to all these rows and don't include separator lines between. 
     * This is to be used for row merges.
     * @param size
     * @param r
     */
    public static void setMergedGrid(float size, float padding, boolean top, PdfPRow... r) {
        // A single row gets an ordinary grid row: right and bottom, with no top line.
        if (r.length == 1) {
            setGrid(r[0], size, padding);
            return;
        } 
        //first one
        PdfPRow first = r[0];
        // Rows in a merge share no lines between them; only the last row gets a bottom, and the
        // first gets a top only when asked.
        if (top) {
            setBorder(first, Rectangle.TOP | Rectangle.RIGHT, size, padding);
        } else {
            setBorder(first, Rectangle.RIGHT, size, padding);
        }
        first.getCells()[0].enableBorderSide(Rectangle.LEFT);
        //middle ones
        for (int i = 1; i < (r.length - 1); i++) {
            PdfPRow row = r[i];
            setBorder(row, Rectangle.RIGHT, size, padding);
            row.getCells()[0].enableBorderSide(Rectangle.LEFT);
        }
        //last one
        PdfPRow last = r[r.length - 1];
        setBorder(last, Rectangle.RIGHT | Rectangle.BOTTOM, size, padding);
        last.getCells()[0].enableBorderSide(Rectangle.LEFT);
    }
    
    /**
     * Set the columns of a table with the specified size.
     * 
     * @param t
     * @param size
     */
    public static void setColumns(PdfPTable t, float size) {
        int rows = t.getRows().size();
        for (int row = 0; row < rows; row++) {
            PdfPRow r = t.getRow(row);
            // The first non-null cell gets the left line. Other sides are not changed, only
            // enabled.
            boolean first = true;
            for (PdfPCell c : r.getCells()) {
                if (c != null) {
                    if (first) {
                        c.enableBorderSide(Rectangle.LEFT);
                        c.setBorderWidthLeft(size);
                        first = false;
                    }
                    c.enableBorderSide(Rectangle.RIGHT);
                    c.setBorderWidthRight(size);
                }
            }
        }
    }

}
