package uk.wellarix.mediamagic.common.pdfprint;

import java.awt.print.Pageable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.print.PrintService;

import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * Static print routines to do most printing
 */
public class PDFPrint {

	public static void printFile(File file) throws IOException, PrinterException {
		printFile(file, null);
	}

	public static void printFile(File file, PrintService ps) throws IOException, PrinterException {
		printFile(file, ps, 1);
	}

	/**
	 * Renders the whole PDF into memory, then prints one copy; a null service opens the print
	 * dialog.
	 */
	public static void print(String jobName, BasePDFPrinter pdf, PrintService ps) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		pdf.generatePDF(baos);
		ByteBuffer bb = ByteBuffer.wrap(baos.toByteArray());
		PDFPrint.printBytes(jobName, bb, ps, 1);
	}

	/**
	 * Print a file to a provided printer
	 * 
	 * @param file PDF File to print
	 * @param ps PrintService to print to
	 * @param copies Number of copies to print
	 * @throws IOException If there was an error processing the PDF file
	 * @throws PrinterException
	 */
	public static PrintService printFile(File file, PrintService ps, int copies) throws IOException, PrinterException {
		PrinterJob pjob = PrinterJob.getPrinterJob();
		pjob.setJobName(file.getName());
		Pageable book = getPageable(file);
		pjob.setPageable(book);
		// A copy count of zero or less leaves the job's default count.
		if (copies > 0) pjob.setCopies(copies);
		boolean ok = true;
		if (ps == null) {
			// With no service given, the user picks one in the dialog, and cancelling it skips
			// printing. The service returned lets callers reuse the choice without showing the
			// dialog again.
			ok = pjob.printDialog();
		} else {
			pjob.setPrintService(ps);
		}
		if (ok) {
			pjob.print();
		}
		return pjob.getPrintService();
	}

	/**
	 * Same as printBytes, but also returns the service used, as printFile does.
	 */
	public static PrintService printBytesWithDialog(String jobName, ByteBuffer bb, PrintService ps, int copies) throws IOException, PrinterException {
		PrinterJob pjob = PrinterJob.getPrinterJob();
		pjob.setJobName(jobName);
		Pageable book = getPageable(bb);
		pjob.setPageable(book);
		if (copies > 0) pjob.setCopies(copies);
		boolean ok = true;
		if (ps == null) {
			ok = pjob.printDialog();
		} else {
			pjob.setPrintService(ps);
		}
		if (ok) {
			pjob.print();
		}
		return pjob.getPrintService();
	}

	/**
	 * Print a (PDF) file to a provided printer
	 * 
	 * @param bb Stream of bytes to print to PDF file
	 * @param ps PrintService to print to
	 * @param copies Number of copies to print
	 * @throws IOException If there was an error processing the PDF file
	 * @throws PrinterException
	 */
	public static void printBytes(String jobName, ByteBuffer bb, PrintService ps, int copies) throws IOException, PrinterException {
		PrinterJob pjob = PrinterJob.getPrinterJob();
		pjob.setJobName(jobName);
		Pageable book = getPageable(bb);
		pjob.setPageable(book);
		if (copies > 0) pjob.setCopies(copies);
		boolean ok = true;
		if (ps == null) {
			ok = pjob.printDialog();
		} else {
			pjob.setPrintService(ps);
		}
		if (ok) {
			pjob.print();
		}
	}

	/**
	 * Print a collections of files to a provided printer
	 * 
	 * @param files Files to print
	 * @param ps PrintService to print to
	 * @throws IOException If there was an error processing the PDF file
	 * @throws PrinterException
	 */
	public static void printFile(PrintService ps, File... files) throws IOException, PrinterException {
		for (File file : files) {
			PrinterJob pjob = PrinterJob.getPrinterJob();
			pjob.setJobName(file.getName());
			Pageable book = getPageable(file);
			pjob.setPageable(book);
			boolean ok = true;
			if (ps == null) {
				ok = pjob.printDialog();
				// The first accepted dialog choice is reused for the remaining files, so the
				// dialog appears once. A cancelled dialog skips that file and opens again for the
				// next one.
				if (ok) ps = pjob.getPrintService();
			} else {
				pjob.setPrintService(ps);
			}
			if (ok) {
				pjob.print();
			}
		}
	}

	/**
	 * @param file File to load
	 * @return a Pageable object for a given PDF file
	 * @throws IOException If there was an error processing the PDF file
	 * @throws PrinterException
	 */
	public static Pageable getPageable(File file) throws IOException, PrinterException {
		PDDocument document = PDDocument.load(file);
		return new MPDFPageable(document);
	}

	/**
	 * @param bb byte buffer with the data of the file
	 * @return a Pageable object for a given PDF file
	 * @throws IOException If there was an error processing the PDF
	 * @throws PrinterException
	 */
	public static Pageable getPageable(ByteBuffer bb) throws IOException, PrinterException {
		// Reads the whole backing array regardless of the buffer's position or limit, so the
		// buffer must be array-backed and hold exactly the PDF bytes, as one made by
		// ByteBuffer.wrap does.
		PDDocument document = PDDocument.load(bb.array());
		return new MPDFPageable(document);
	}

}
