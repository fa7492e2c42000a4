package uk.wellarix.mediamagic.common.pdfprint;

import com.lowagie.text.pdf.CMYKColor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Objects;

import uk.wellarix.mediamagic.common.concurrent.IProgress;

public abstract class BasePDFPrinter implements PdfGenerator {

	public static final CMYKColor	COLOR_WHITE	= new CMYKColor(0, 0, 0, 0);
	public static final CMYKColor	BLACK_WHITE	= new CMYKColor(0, 0, 0, 255);

	private String[]				multiPartTitles	= null;

	private String					watermark		= null;

	private float					watermarkShade	= 0.3f;

	private String					name			= "output1";

	private IProgress				progress		= new IProgress.Null();

	/**
	 * @return reference to the Progress indicator
	 *         to receive progress updates,
	 */
	public IProgress getProgress() {
		return progress;
	}

	/**
	 * Sets up the Progress indicator to receive progress updates.
	 * Calling this method replaces the Progress indicator that is in use.
	 * This method will call the progress.setSteps() with the number
	 * of steps from the existing progress indicator.
	 * 
	 * @param progress Progress indicator to use for reporting progress
	 */
	public void setProgress(IProgress progress) {
		Objects.requireNonNull(progress);
		// The new indicator takes over the step count of the one it replaces, so a total set
		// earlier carries over. The field starts as a null-object indicator, so getProgress never
		// returns null.
		progress.setSteps(this.progress.getSteps());
		this.progress = progress;
	}

	public final void setName(String name) {
		if (name == null) throw new NullPointerException("name cannot be null");
		this.name = name;
	}

	@Override
	public final String getName() {
		return name;
	}

	/**
	 * The stream is flushed and closed even when generation throws, so any partly written file
	 * stays on disk; the file is returned only on success.
	 */
	protected File generatePDFToFile(File file) throws Exception {
		OutputStream fileOutput = new BufferedOutputStream(new FileOutputStream(file));
		try {
			generatePDF(fileOutput);
		} finally {
			fileOutput.flush();
			fileOutput.close();
		}
		return file;
	}

	/**
	 * @return filename to use or null if not using a file
	 */
	public String getFileName() {
		return "output";
	}

	/**
	 * @return the multiPartTitles
	 */
	public String[] getMultiPartTitles() {
		return multiPartTitles;
	}

	/**
	 * @param multiPartTitles array of titles for multi part consignments
	 * i.e "Customer Copy", "Office Copy", "Delivery Copy"
	 * 
	 */
	public void setMultiPartTitles(String[] multiPartTitles) {
		this.multiPartTitles = multiPartTitles;
	}

	/**
	 * @return the watermark
	 */
	public String getWatermark() {
		// A null watermark reads as an empty string, so callers need no null check.
		return watermark == null ? "" : watermark;
	}

	/**
	 * @param watermark the watermark to set
	 */
	public void setWatermark(String watermark) {
		this.watermark = watermark;
	}

	/**
	 * @return the watermarkShade
	 */
	public float getWatermarkShade() {
		return watermarkShade;
	}

	/**
	 * @param watermarkShade the watermarkShade to set (value between 0 & 1 )
	 */
	public void setWatermarkShade(float watermarkShade) {
		this.watermarkShade = watermarkShade;
	}

	/**
	 * Converts centimetres to PDF points at 72 points per inch, e.g. 2.54 cm gives 72.0.
	 */
	public static float cm(double cm) {
		return (float) (cm / 2.54 * 72.0);
	}

	/**
	 * Converts millimetres to points at 72 per inch, e.g. 25.4 mm gives 72.0 and 10 mm about
	 * 28.35.
	 */
	public static float mm(double mm) {
		return (float) (mm / 25.4 * 72.0);
	}

	/**
	 * Accepts "#rrggbb" or the short "#rgb", where each digit is doubled, so "#f0a" reads as ff,
	 * 00, aa, giving 255, 0, 170. Non-hex digits throw NumberFormatException, which is an
	 * IllegalArgumentException; a null argument throws NullPointerException.
	 */
	public static int[] parseColorRGB(String hexRGB) throws IllegalArgumentException {
		if (!hexRGB.startsWith("#") || (hexRGB.length() != 7 && hexRGB.length() != 4)) throw new IllegalArgumentException("Hex color string is incorrect!");

		int[] intRGB = new int[4];

		if (hexRGB.length() == 7) {
			intRGB[0] = Integer.valueOf(hexRGB.substring(1, 3), 16);
			intRGB[1] = Integer.valueOf(hexRGB.substring(3, 5), 16);
			intRGB[2] = Integer.valueOf(hexRGB.substring(5, 7), 16);
		} else if (hexRGB.length() == 4) {
			intRGB[0] = Integer.valueOf(hexRGB.substring(1, 2) + hexRGB.substring(1, 2), 16);
			intRGB[1] = Integer.valueOf(hexRGB.substring(2, 3) + hexRGB.substring(2, 3), 16);
			intRGB[2] = Integer.valueOf(hexRGB.substring(3, 4) + hexRGB.substring(3, 4), 16);
		}
		return intRGB;
	}

}
