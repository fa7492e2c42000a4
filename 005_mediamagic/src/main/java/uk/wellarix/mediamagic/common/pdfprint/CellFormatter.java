/*
 * Styling contract that AbstractItemsFormat uses for its table and cells; PrinterFormatter
 * implements it by forwarding each call to an AbstractPdfPrinter.
 */
package uk.wellarix.mediamagic.common.pdfprint;

import com.lowagie.text.Font;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import java.math.BigDecimal;
import java.util.Currency;

public interface CellFormatter
{

    Font getFont();

    Currency getCurrency();

    PdfPCell format(String string);

    PdfPCell format(String string, int alignment);

    PdfPCell currency(BigDecimal amount);

    PdfPCell number(BigDecimal number);

    PdfPTable defTable(float[] sizes);

    PdfPCell decorate(PdfPCell c);

    String translate(final String text, final Object... args);
}
