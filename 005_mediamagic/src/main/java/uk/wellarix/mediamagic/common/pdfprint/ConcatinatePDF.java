package uk.wellarix.mediamagic.common.pdfprint;

import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.pdf.BadPdfFormatException;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import uk.wellarix.mediamagic.common.concurrent.IProgress;
import uk.wellarix.mediamagic.core.annot.Worker;
import uk.wellarix.mediamagic.core.data.PrintMetaData;

/**
 * A class for concatinating multiple PDF documents into a sigle running shett.
 * T the key to find the PDF data.
 *
 * @param <T> is anything that can be used as a key to get the PDF data.
 *            For a PdfGenerator for example, the key could be an Invoice ID
 */
@SuppressWarnings("SameParameterValue")
public abstract class ConcatinatePDF<T> extends BasePDFPrinter implements PrintMetaData {

	// > > > > > > > > > > > > > >   MEMBER DATA <  < < < < < < < < < < < < < //
	// ======================================================================= //
	private final Collection<? extends T> list;
	/**
	 * A single iterator serves hasNext and getNextPrinter and is never reset, so an instance can
	 * be written only once.
	 */
	private final Iterator<? extends T> iterator;
	private PrintMetaData printMetaData = new PrintMetaData.Composite();

	// > > > > > > > > > > > > > >   CONSTRUCTORS <  < < < < < < < < < < < < < //
	// ======================================================================= //
	@SafeVarargs
	public ConcatinatePDF(final String fileName, final T... ts) {
		this(new IProgress.Null(), fileName, Arrays.asList(ts));
	}

	public ConcatinatePDF(final String fileName, final List<? extends T> ts) {
		this(new IProgress.Null(), fileName, ts);
	}

	/**
	 * main constructor for ConcatinatePDF
	 *
	 * @param progress the IProgress for this process
	 * @param fileName the result file name
	 * @param ts       collection of T objects
	 */
	public ConcatinatePDF(final IProgress progress, final String fileName, final Collection<? extends T> ts) {
		setName(fileName);
		// ts is copied, so later changes to the caller's collection do not affect this run.
		this.list = new ArrayList<>(ts);
		this.iterator = list.iterator();
		setProgress(progress);
		// This must follow setProgress, which copies the previous step count; here it is replaced
		// by the number of items.
		progress.setSteps(ts.size());
	}

	// > > > > > > > > > > > > > >   OVERRIDES <  < < < < < < < < < < < < < < //
	// ======================================================================= //
	@Override
	public Map<String, Object> getMergeFields(final List<String> properties) throws Exception {
		return getPrintMetaData().getMergeFields(properties);
	}

	@Override
	public String getProperty(final Property property) throws Exception {
		return getPrintMetaData().getProperty(property);
	}

	// > > > > > > > > > > > > > >   IMPLEMENTATIONS <  < < < < < < < < < < < < < < //
	// ======================================================================= //

	/**
	 * gets PrintMetaData implementation
	 *
	 * @return PrintMetaData
	 */
	public PrintMetaData getPrintMetaData() {
		return printMetaData;
	}

	/**
	 * allows to set PrintMetaData implementation
	 *
	 * @param pmd PrintMetaData
	 */
	public void setPrintMetaData(final PrintMetaData pmd) {
		this.printMetaData = pmd;
	}

	// > > > > > > > > > > > > > >   PROTECTED <  < < < < < < < < < < < < < //
	// ======================================================================= //
	public void processPrintMetaData(final PdfGenerator printer, final PrintMetaData pmd) throws Exception {

	}

	/**
	 * gets PdfGenerator implementation for a key
	 *
	 * @param key main object
	 * @return PdfGenerator
	 * @throws Exception on error
	 */
	public abstract PdfGenerator getPrintable(T key) throws Exception;

	/**
	 * checks next exists
	 *
	 * @return true if more exists
	 */
	public boolean hasNext() {
		return iterator.hasNext();
	}

	/**
	 * Gets the next printable item.
	 *
	 * @return a Printer object
	 * @throws Exception on error
	 */
	public PdfGenerator getNextPrinter() throws Exception {
		// Progress is stepped before the printable is fetched, so it advances even when
		// getPrintable fails or returns null.
		this.getProgress().step();
		return getPrintable(iterator.next());
	}

	/**
	 * Does some preparation before doing any printing
	 *
	 * @throws Exception an exception
	 */
	@Override
	public void prepare() throws Exception {

	}

	/**
	 * Calls generateNextFile and appends the output of each file processed.
	 *
	 * @param output Where the output will be written.
	 * @throws Exception on both InterruptedException and IOException.
	 */
	@Override
	public void write(final OutputStream output) throws Exception {

		// A single item is written straight to output with no cancel check. On this path output is
		// not closed here, unlike the path for several items.
		if (list.size() == 1) {
			// if there is only one to print, there is no need to repack
			final PdfGenerator printer = this.getNextPrinter();
			if (printer != null) {
				printer.generatePDF(output);
			}

		} else {
			Document document = new Document(PageSize.A4);
			PdfCopy copy = new PdfCopy(document, output);

			try {
				document.open();
				document.newPage();

				while (this.hasNext()) {
					// On cancel the finally block still closes copy, document and output, so only
					// the items already appended are written.
					if (getProgress().isCancelled()) {
						return;
					}
					// Each item is rendered fully into memory and then read back page by page.
					ByteArrayOutputStream baos = generateNextFile();
					if (baos != null) {
						appendToFile(copy, new ByteArrayInputStream(baos.toByteArray()));
					}
				}
			} finally {
				// copy is closed before document and output.
				copy.close();
				document.close();
				output.close();
			}
		}
	}

	// > > > > > > > > > > > > > >   PRIVATE <  < < < < < < < < < < < < < < < //
	// ======================================================================= //
	@Worker
	private ByteArrayOutputStream generateNextFile() throws Exception {
		final PdfGenerator printer = this.getNextPrinter();
		if (printer == null) {
			return null;
		}

		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		printer.generatePDF(baos);
		baos.flush();
		// The metadata hook runs only after the item has rendered without error.
		processPrintMetaData(printer, AbstractPdfPrinter.getPrintMetaData(printer));
		return baos;
	}

	@Worker
	private void appendToFile(final PdfCopy copy, final ByteArrayInputStream input) throws IOException, BadPdfFormatException {
		// so append the data
		PdfReader reader = new PdfReader(input);
		int pages = reader.getNumberOfPages();
		// PDF page numbers start at 1.
		for (int pNo = 1; pNo <= pages; pNo++) {
			copy.addPage(copy.getImportedPage(reader, pNo));
		}
	}

	/**
	 * Each key is already a PdfGenerator and is returned as it is.
	 */
	public static final class Simple extends ConcatinatePDF<PdfGenerator> {

		public Simple(final String fileName, final PdfGenerator... ts) {
			super(fileName, ts);
		}

		public Simple(final String fileName, final List<? extends PdfGenerator> ts) {
			super(fileName, ts);
		}

		public Simple(final IProgress p, final String fileName, final List<? extends PdfGenerator> ts) {
			super(p, fileName, ts);
		}

		@Override
		public PdfGenerator getPrintable(final PdfGenerator key) throws Exception {
			return key;
		}
	}
}
