package uk.wellarix.mediamagic.common.pdfprint;

import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.PDFPageable;

/**
 * A java.awt.print.Pageable of a PDFBox document, used to send PDF files to a PrinterJob.
 * (PDFBox 2.0's PDFPageable is final, so this wraps it.)
 */
public class MPDFPageable implements Pageable {

	private final PDFPageable pageable;

	public MPDFPageable(PDDocument document) {
		// Every method below passes straight to this object. A page index out of range throws
		// IndexOutOfBoundsException from it.
		this.pageable = new PDFPageable(document);
	}

	@Override
	public int getNumberOfPages() {
		return pageable.getNumberOfPages();
	}

	@Override
	public PageFormat getPageFormat(int pageIndex) throws IndexOutOfBoundsException {
		return pageable.getPageFormat(pageIndex);
	}

	@Override
	public Printable getPrintable(int pageIndex) throws IndexOutOfBoundsException {
		return pageable.getPrintable(pageIndex);
	}
}
