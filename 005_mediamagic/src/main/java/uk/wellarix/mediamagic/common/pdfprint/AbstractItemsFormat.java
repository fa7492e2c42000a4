/*
 * Builds a PDF table from a subclass's column list and row source. makeTable turns the column
 * sizes into relative widths, writes one bordered, centred header cell per column, then asks
 * makeCell for one cell per row and column. All fonts, table setup and title translation go
 * through the CellFormatter in formatter, so one of the setFormatter overloads must run before
 * makeTable. PrinterFormatter adapts an AbstractPdfPrinter to that interface and can carry a fixed
 * currency.
 */
package uk.wellarix.mediamagic.common.pdfprint;

import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.List;

import uk.wellarix.mediamagic.core.utils.MCurrency;

@SuppressWarnings("unused")
public abstract class AbstractItemsFormat<T>
{

    // > > > > > > > > > > > > > >   PUBLIC RECORD <  < < < < < < < < < < < < < //
    // ======================================================================= //

    public record Column(String name, String title, int size)
    {
    }

    // > > > > > > > > > > > > > >   PROTECTED <  < < < < < < < < < < < < < < < //
    // ======================================================================= //
    protected CellFormatter formatter;

    // > > > > > > > > > > > > > >   PUBLIC METHODS <  < < < < < < < < < < < < < //
    // ======================================================================= //
    public abstract List<Column> columns();

    /**
     * A null result yields a table holding only the header row.
     */
    public abstract Iterable<T> rows();

    /**
     * Called once for each row and column, in column order; each returned cell should fill one
     * column so that the rows line up.
     */
    public abstract PdfPCell makeCell(T row, Column col);

    /**
     * sets the CellFormatter
     *
     * @param cellFormatter the CellFormatter
     */
    public void setFormatter(final CellFormatter cellFormatter)
    {
        this.formatter = cellFormatter;
    }

    /**
     * sets the AbstractPdFPrinter as a format
     *
     * @param printer the AbstractPdfPrinter
     */
    public void setFormatter(final AbstractPdfPrinter printer)
    {
        this.formatter = new PrinterFormatter(printer);
    }

    /**
     * sets specific currency for the AbstractPdFPrinter
     *
     * @param printer  the AbstractPdfPrinter
     * @param currency the Currency.
     */
    public void setFormatter(final AbstractPdfPrinter printer, final Currency currency)
    {
        // withCurrency sets the currency on the new formatter and returns it, so currency cells
        // use that currency instead of the default.
        this.formatter = new PrinterFormatter(printer).withCurrency(currency);
    }

    public final PdfPTable makeTable()
    {

        final List<Column> cols = columns();

        final float[] sizes = new float[cols.size()];
        for (int i = 0; i < cols.size(); i++)
        {
            // Sizes are relative weights, not points: columns sized 3, 1 and 2 get a half, a sixth
            // and a third of the table width.
            sizes[i] = cols.get(i).size();
        }

        final PdfPTable table = formatter.defTable(sizes);

        final Font font = formatter.getFont();
        boolean first = true;
        for (final Column col : cols)
        {
            final PdfPCell cell = new PdfPCell(new Phrase(formatter.translate(col.title()), font));
            cell.setBorder(Rectangle.BOX);
            // Only the first header cell keeps its left border, so neighbouring cells do not draw
            // a doubled line.
            if (!first)
            {
                cell.disableBorderSide(Rectangle.LEFT);
            }

            cell.setBorderWidth(1.2f);
            // With a 10 pt font this gives 5 pt of bottom padding.
            cell.setPaddingBottom(font.getSize() / 2f);
            cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(cell);
            first = false;
        }
        // Marks the first row as the header, so iText repeats it when the table breaks across
        // pages.
        table.setHeaderRows(1);

        final Iterable<T> rows = rows();
        if (rows == null)
        {
            return table;
        }
        // Cells are added row by row, and the table has one column per entry in cols, so every
        // cols.size() cells start a new row.
        for (final T row : rows)
        {
            for (final Column col : cols)
            {
                table.addCell(makeCell(row, col));
            }
        }

        return table;
    }

    // > > > > > > > > > > > > > >   INNER CLASS = PrinterFormatter <  < < < < < < < < < < < < < < < //
    // ======================================================================= //
    public static class PrinterFormatter implements CellFormatter
    {
        private final AbstractPdfPrinter printer;
        private Currency currency;

        public PrinterFormatter(final AbstractPdfPrinter printer)
        {
            this.printer = printer;
        }

        @Override
        public Font getFont()
        {
            return printer.getFont();
        }

        @Override
        public Currency getCurrency()
        {
            // Falls back to the default currency when withCurrency was never called or was given
            // null.
            return currency != null ? currency : MCurrency.getDefaultCurrency();
        }

        @Override
        public PdfPCell format(final String text)
        {
            return printer.format(text);
        }

        @Override
        public PdfPCell format(final String text, final int alignment)
        {
            return printer.format(text, alignment);
        }

        @Override
        public PdfPCell currency(final BigDecimal amount)
        {
            // A null amount is printed as zero.
            return printer.formatCurrency(getCurrency(), amount == null ? BigDecimal.ZERO : amount);
        }

        @Override
        public PdfPCell number(final BigDecimal amount)
        {
            return printer.format(amount);
        }

        @Override
        public PdfPTable defTable(final float[] sizes)
        {
            return printer.def(new PdfPTable(sizes));
        }

        /**
         * Changes this instance and returns it, so the call can be chained straight after the
         * constructor.
         */
        public PrinterFormatter withCurrency(final Currency currency)
        {
            this.currency = currency;
            return this;
        }

        @Override
        public PdfPCell decorate(final PdfPCell cell)
        {
            return printer.compressX(cell);
        }

        @Override
        public String translate(final String text, final Object... args)
        {
            return printer.translate(text, args);
        }
    }
}
