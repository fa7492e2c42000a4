package uk.wellarix.mediamagic.common.pdfprint;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import uk.wellarix.mediamagic.common.util.Files;

/**
 * Something that can prepare its data and write it as a PDF document to an OutputStream.
 */
public interface PdfGenerator {

	/**
	 * @return the name of the generated document
	 */
	String getName();

	/**
	 * Loads or calculates whatever is needed before the PDF is written.
	 */
	void prepare() throws Exception;

	/**
	 * Writes the PDF document to the output.
	 */
	void write(OutputStream output) throws Exception;

	/**
	 * Prepares the data and writes the PDF to the output.
	 */
	default void generatePDF(final OutputStream output) throws Exception {
		// write uses what prepare loaded, so prepare must run first.
		prepare();
		write(output);
	}

	/**
	 * Generates the PDF into a new temporary file named after this document.
	 *
	 * @return the file written
	 */
	default File generatePDFToFile() throws Exception {
		// The name is made file-safe and numbered if it is taken. The file is then marked for
		// deletion on exit or passed to ObjectCleanup, so it is not permanent.
		File file = Files.createTempFile(getName(), ".pdf");
		// The stream is flushed and closed before the file is returned. If generation throws, the
		// partly written file stays.
		try (OutputStream output = new BufferedOutputStream(new FileOutputStream(file))) {
			generatePDF(output);
		}
		return file;
	}
}
