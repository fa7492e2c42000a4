/*
 * Builds a PDF report around one data set, with a title header, a page number, a footer and the
 * data as a table. The setters store the title, footer, columns, column widths, formatter and
 * ending rows. init reads them once, so they need to be set before init. init adds the two headers
 * and the footer, opens the document, then calls addTable. addTable adds the main table made by a
 * TablePrinter, two blank lines and, if ending rows exist, a second table of those values.
 */
package uk.wellarix.mediamagic.common.pdfprint;

import com.lowagie.text.Chunk;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.pdf.PdfPTable;

import java.io.OutputStream;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import uk.wellarix.mediamagic.common.util.Files;
import uk.wellarix.mediamagic.core.data.DataSet;
import uk.wellarix.mediamagic.core.utils.MArrays;
import uk.wellarix.mediamagic.core.utils.Strings;
import uk.wellarix.mediamagic.data.ColumnFormatter;

/**
 * PdfReportPrinter can take any dataset and format it as a table. A ColumnFormatter can be passed to 
 * control the formatting of columns. An Ending - a break then a final table - can also be passed.
 */
public class PdfReportPrinter<D extends DataSet> extends PdfDataSetPrinter<D> {

    /**
     * The default formatter is used unless setFormat replaces it; addTable hands it to each
     * TablePrinter it creates.
     */
    ColumnFormatter format = new ColumnFormatter.DefaultColumnFormatter();
    String title;
    String footer;
    /**
     * These are the rows of the trailing value table; null or an empty array adds no ending table.
     */
    Object[][] ending;
    String[] columns;
    float[] columnSizes;
    
    public PdfReportPrinter(D ds, HeaderData.Style hStyle, int identity) {
        super(ds, hStyle, identity);
    }
    
    public PdfReportPrinter(D ds, HeaderData.Style hStyle) {
        super(ds, hStyle);
    }

    public PdfReportPrinter(HeaderData.Style hStyle, int identity) {
        super(hStyle, identity);
    }

    public PdfReportPrinter(HeaderData.Style hStyle) {
        super(hStyle);
    }

    @Override
    public void init(OutputStream output) throws Exception {
        super.init(output);
        addHeader(format(getTitle(), Font.BOLD, Element.ALIGN_CENTER, 14));
        addHeader(formatPageNumber());
        // A footer set through setFooter is printed at 8 pt; otherwise an RFC 1123 timestamp of
        // the moment init runs is printed at 6 pt, both right-aligned.
        if (footer != null) {
            addFooter(format(footer, Element.ALIGN_RIGHT, getFixedFont(8, Font.NORMAL))); 
        } else {
            addFooter(format("Printed: " + ZonedDateTime.now().format(DateTimeFormatter.RFC_1123_DATE_TIME), Element.ALIGN_RIGHT, getFixedFont(6, Font.NORMAL))); 
        }
        // Headers and footer are added first, then the document is opened, and only then is the
        // body table added.
        open();
        addTable(getDataSet());
    }
    
    @Override
    public String getFileName() {
        // The superclass name wins unless it is exactly "output"; in that case the title, escaped
        // by Files.escape, is used instead.
        String fileName = super.getFileName();
        if (!Strings.equals("output", fileName)) {
            return fileName;
        }
        return Files.escape(getTitle());
    }
    
    public void addTable(DataSet ds) throws DocumentException {
        TablePrinter tp = new TablePrinter();
        tp.setFormat(getFormat());
        tp.setFont(getFont());
        tp.setScaleWidth(getScaleWidth());
        // The configured widths and column names are passed as they are, including null when never
        // set.
        addPrintable(tp.makeTable(ds, getColumnSizes(), getColumns()));
        addPrintable(Chunk.NEWLINE);
        addPrintable(Chunk.NEWLINE);
        Object[][] ending = getEnding();
        // The length check skips an ending set as an empty varargs call, not just a null one.
        if (ending != null && ending.length > 0) {
            PdfPTable endingTable = tp.makeValueTable(ending);
            addPrintable(endingTable);
        }
    }
    
    public String[] getColumns() {
        return columns;
    }
    
    public void setColumns(String...columns) {
        // The varargs array is stored without a null check, unlike the List overload below.
        this.columns = columns;
    }
    
    public void setColumns(List<String> columns) {
        // Any null name is rejected with the whole list in the message; a null list itself fails
        // on toArray with NullPointerException.
        this.columns = columns.toArray(new String[columns.size()]);
        if (MArrays.contains(null, this.columns)) {
            throw new IllegalArgumentException("Null column names are not allowed. " + columns.toString());
        }
    }

    public ColumnFormatter getFormat() {
        return format;
    }
    
    public void setFormat(ColumnFormatter format) {
        this.format = format;
    }
    
    public String getTitle() {
        return title;
    }
    
    public void setTitle(String title) {
        this.title = title;
    }
    
    public Object[][] getEnding() {
        return ending;
    }
    
    public void setEnding(Object[]...ending) {
        this.ending = ending;
    }
    
    public float[] getColumnSizes() {
        return columnSizes;
    }
    
    public void setColumnsSizes(List<Float> columns) {
        // Each Float is unboxed, so a null element throws NullPointerException. For example,
        // [20.0, 8.5] becomes {20, 8.5}.
        this.columnSizes = new float[columns.size()];
        for (int i = 0; i < columnSizes.length; i++) {
            columnSizes[i] = columns.get(i);
        }
    }

    public void setColumnSizes(float...columnSizes) {
        // The caller's array is stored by reference, not copied.
        this.columnSizes = columnSizes;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

}
