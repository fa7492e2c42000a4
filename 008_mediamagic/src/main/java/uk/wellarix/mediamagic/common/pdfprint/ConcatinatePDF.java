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
import uk.wellarix.mediamagic.core.data.PrintMetaData;

/**
 * Concatinate multiple printable files into a single file.
 * 
 * <p>
 * If there is only one item in the collection the original file is returned,
 * otherwise the generated files are merged.
 * 
 * @param <T> type of the items in the collection to convert to printable files
 * 
 */
public abstract class ConcatinatePDF<T> extends BasePDFPrinter implements PrintMetaData {

	private final Collection<T>			list;
	private final Iterator<T>			iterator;
	private PrintMetaData	printMetaData	= new PrintMetaData.Composite();

	/**
	 * Extend to write <code>getPrintable</code> to convert the item being
	 * converted to a {@link BasePDFPrinter} that can be combined.
	 * 
	 * @param ts The items to be converted to printable files.
	 */
	@SafeVarargs
	public ConcatinatePDF(String fileName, T... ts) {
		this(new IProgress.Null(), fileName, Arrays.asList(ts));
	}

	/**
	 * Extend to write <code>getPrintable</code> to convert the item being
	 * converted to a {@link BasePDFPrinter} that can be combined.
	 * 
	 * @param ts The collection of items to be converted to printable files.
	 */
	public ConcatinatePDF(String fileName, List<T> ts) {
		this(new IProgress.Null(), fileName, ts);
	}

	/**
	 * Extend to write <code>getPrintable</code> to convert the item being
	 * converted to a {@link BasePDFPrinter} that can be combined.
	 * 
	 * @param ts The collection of items to be converted to printable files.
	 */
	public ConcatinatePDF(IProgress p, String fileName, Collection<T> ts) {
		setName(fileName);
		// The items are copied, so later changes to the caller's collection do not affect this
		// run. The iterator is used up by one write, so each instance produces one document.
		this.list = new ArrayList<>(ts);
		this.iterator = list.iterator();
		// setProgress first copies the old step count into p, then the next line replaces it with
		// the item count, so the total is always the number of items.
		setProgress(p);
		p.setSteps(ts.size());
	}

	@Override
	public Map<String, Object> getMergeFields(List<String> properties) throws Exception {
		// Delegates to the current metadata, which is an empty Composite until setPrintMetaData is
		// called.
		return getPrintMetaData().getMergeFields(properties);
	}

	@Override
	public String getProperty(Property property) throws Exception {
		return getPrintMetaData().getProperty(property);
	}

	public PrintMetaData getPrintMetaData() {
		return printMetaData;
	}

	public void setPrintMetaData(PrintMetaData pmd) {
		printMetaData = pmd;
	}

	/**
	 * User exit to process PrintMetaData for the <code>printer</code>
	 * 
	 * @param printer the PdfGenerator of the item being processed
	 * @param pmd the properties retrieved from the printer
	 */
	public void processPrintMetaData(PdfGenerator printer, PrintMetaData pmd) throws Exception {}

	/**
	 * @param key The key of the item to convert to a printable.
	 * 
	 * @return A {@link PdfGenerator} for the item.
	 */
	public abstract PdfGenerator getPrintable(T key) throws Exception;

	/**
	 * @return true if there is another item to convert.
	 */
	public boolean hasNext() {
		return iterator.hasNext();
	}

	/**
	 * @return A {@link PdfGenerator} for the next item.
	 */
	public PdfGenerator getNextPrinter() throws Exception {
		// Progress advances once per item before conversion, including items whose printer turns
		// out to be null.
		getProgress().step();
		return getPrintable(iterator.next());
	}

	@Override
	public void prepare() throws Exception {}

	@Override
	public void write(OutputStream output) throws Exception {
		// short-cut if a single item to print returns its document
		if (list.size() == 1) {
			PdfGenerator p = getNextPrinter();
			// only write if we have a file
			if (p != null) p.write(output);
		} else {
			Document document = new Document(PageSize.A4);
			PdfCopy copy = new PdfCopy(document, output);
			try {
				document.open();
				document.newPage();
				while (hasNext()) {
					// Cancellation is checked before each item; returning here still runs the
					// finally block, which closes the copy, the document and the output with the
					// pages added so far.
					if (getProgress().isCancelled()) return;
					// only add if we have a file
					ByteArrayOutputStream baos = generateNextFile();
					// Each item is rendered into memory and read back so its pages can be
					// imported; items with no printer are skipped.
					if (baos != null) appendToFile(copy, new ByteArrayInputStream(baos.toByteArray()));
				}
			} finally {
				copy.close();
				document.close();
				output.close();
			}
		}
	}

	/**
	 * @return A {@link ByteArrayOutputStream} containing the next PDF file
	 *         or <code>null</code> if there is no file to print.
	 * @throws Exception
	 */
	private ByteArrayOutputStream generateNextFile() throws Exception {
		PdfGenerator printer = getNextPrinter();
		// check if we have a file to process
		if (printer == null) return null;
		// Metadata may change depending on which file is processed
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		printer.generatePDF(baos);
		baos.flush();
		// The metadata hook runs after the item's PDF is generated, because the metadata can
		// depend on the file just produced.
		processPrintMetaData(printer, AbstractPdfPrinter.getPrintMetaData(printer));
		return baos;
	}

	/**
	 * Append another file to the list being merged.
	 * 
	 * @param copy Reference to {@link PdfCopy} to add pages to.
	 * @param input Source of the page(s) being merged.
	 * @throws IOException
	 * @throws BadPdfFormatException
	 */
	private void appendToFile(PdfCopy copy, ByteArrayInputStream input) throws IOException, BadPdfFormatException {
		PdfReader reader = new PdfReader(input);
		int pages = reader.getNumberOfPages();
		// PdfReader numbers pages from 1, so the loop runs from 1 through the page count
		// inclusive.
		for (int pNo = 1; pNo <= pages; pNo++) {
			copy.addPage(copy.getImportedPage(reader, pNo));
		}
	}

	/**
	 * Class for a simple PdfPrinter, just returns what you give it.
	 */
	public final static class Simple extends ConcatinatePDF<PdfGenerator> {

		public Simple(String filename, PdfGenerator... ts) {
			super(filename, ts);
		}

		public Simple(String filename, List<PdfGenerator> ts) {
			super(filename, ts);
		}

		public Simple(IProgress p, String filename, List<PdfGenerator> ts) {
			super(p, filename, ts);
		}

		@Override
		public PdfGenerator getPrintable(PdfGenerator key) throws Exception {
			// The items are already generators, so each one is returned as it is.
			return key;
		}
	}

}
