package uk.wellarix.mediamagic.common.pdfprint;

import com.lowagie.text.pdf.CMYKColor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Objects;
import java.util.ResourceBundle;

import uk.wellarix.mediamagic.common.concurrent.IProgress;
import uk.wellarix.mediamagic.common.i18n.NoOpResourceBundle;
import uk.wellarix.mediamagic.core.utils.Strings;

/**
 * Abstract base class to make a simple PDF generator that will output
 * to an OutputStream.
 */
@SuppressWarnings("unused")
public abstract class BasePDFPrinter implements PdfGenerator {

	// > > > > > > > > > > > > > >   CONSTANTS <  < < < < < < < < < < < < < < //
	// ======================================================================= //
	public static final CMYKColor COLOR_WHITE = new CMYKColor(0, 0, 0, 0);
	/**
	 * CMYK with only the black channel at its maximum.
	 */
	public static final CMYKColor BLACK_WHITE = new CMYKColor(0, 0, 0, 255);

	// > > > > > > > > > > > > > >   MEMBER DATA <  < < < < < < < < < < < < < //
	// ======================================================================= //
	private String[] multiPartTitles = null;

	private String watermark = null;
	private float watermarkShade = 0.3f;
	private String name = "output1";
	private IProgress progress = new IProgress.Null();
	private ResourceBundle resourceBundle = new NoOpResourceBundle();

	// > > > > > > > > > > > > > >   PUBLIC METHODS <  < < < < < < < < < < < < < //
	// ======================================================================= //
	public ResourceBundle getResourceBundle() {
		return resourceBundle;
	}

	public void setResourceBundle(ResourceBundle resourceBundle) {
		this.resourceBundle = resourceBundle;
	}

	/**
	 * gets a key and translates and formats in one go.
	 *
	 * @param text string
	 * @param args Optional array of args
	 * @return formatted String
	 */
	public String translate(String text, final Object... args) {
		// Blank text is returned unchanged, so null stays null and no bundle lookup is made.
		if (Strings.isBlank(text)) {
			return text;
		}

		String suffix = "";
		// A trailing colon is held back during the lookup and added again afterwards, so a label
		// and the same label with a colon share one key.
		if (text.endsWith(":")) {
			suffix = ":";
			text = Strings.left(text, -1);
		}

		// With args the bundle text goes through Strings.format; without args it is used as it is.
		// For a bundle lacking the key, ResourceBundle.getString throws MissingResourceException.
		if (args.length > 0) {
			return Strings.format(getResourceBundle(), text, args) + suffix;
		} else {
			return getResourceBundle().getString(text) + suffix;
		}
	}

	// > > > > > > > > > > > > > >   IProgress PART <  < < < < < < < < < < < < //
	// ======================================================================= //

	/**
	 * gets IProgress object inplementation
	 *
	 * @return IProgress
	 */
	public IProgress getProgress() {
		return progress;
	}

	/**
	 * sets IProgress implementation
	 *
	 * @param progress IProgress
	 */
	public void setProgress(final IProgress progress) {
		Objects.requireNonNull(progress);
		// The step count of the current progress carries over to the new one, so steps set before
		// the swap are kept.
		progress.setSteps(this.progress.getSteps());
		this.progress = progress;
	}

	// > > > > > > > > > > > > > >   GETTERS/SETTERS PART <  < < < < < < < < < < < < //
	// ======================================================================= //
	public final void setName(final String name) {
		if (name == null) {
			throw new NullPointerException("name cannot be null");
		}
		this.name = name;
	}

	@Override
	public final String getName() {
		return name;
	}

	/**
	 * Generate the PDF data and write it to a file.
	 *
	 * @param file File
	 * @return A reference to the file
	 * @throws Exception Any
	 */
	protected File generatePDFToFile(final File file) throws Exception {
		// flush and close run in finally, so the file is closed even when generatePDF throws.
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
	 * Return the filename appropriate for this data.
	 *
	 * @return Descriptive filename for this data.
	 */
	public String getFileName() {
		return "output";
	}

	/**
	 * Gets multipart titles for multi-page documents.
	 *
	 * @return the multiPartTitles
	 */
	public String[] getMultiPartTitles() {
		return multiPartTitles;
	}

	/**
	 * Set multipart titles for multi-page documents.
	 *
	 * @param multiPartTitles the multiPartTitles to set
	 */
	public void setMultiPartTitles(String[] multiPartTitles) {
		this.multiPartTitles = multiPartTitles;
	}

	public String getWatermark() {
		// Never returns null; an unset watermark reads as an empty string.
		return watermark == null ? "" : watermark;
	}

	public void setWatermark(String watermark) {
		this.watermark = watermark;
	}

	public float getWatermarkShade() {
		return watermarkShade;
	}

	public void setWatermarkShade(float watermarkShade) {
		this.watermarkShade = watermarkShade;
	}

	public static float cm(double cm) {
		// 72 points per inch: cm(2.54) = 72 and cm(1) ≈ 28.35.
		return (float) (cm / 2.54 * 72);
	}

	public static float mm(double mm) {
		// 72 points per inch: mm(25.4) = 72 and mm(10) ≈ 28.35.
		return (float) (mm / 25.4 * 72);
	}

	public static int[] parseColorRGB(String hexRGB) throws IllegalArgumentException {
		// Only "#RRGGBB" or "#RGB" is accepted; any other shape throws IllegalArgumentException.
		// Non-hex digits throw NumberFormatException, which is a subclass of it. A null input
		// throws NullPointerException.
		if (hexRGB.startsWith("#") && (hexRGB.length() == 7 || hexRGB.length() == 4)) {
			// The array has four slots, but only the first three are filled; the fourth stays 0.
			int[] intRGB = new int[4];
			if (hexRGB.length() == 7) {
				intRGB[0] = Integer.valueOf(hexRGB.substring(1, 3), 16);
				intRGB[1] = Integer.valueOf(hexRGB.substring(3, 5), 16);
				intRGB[2] = Integer.valueOf(hexRGB.substring(5, 7), 16);
			} else if (hexRGB.length() == 4) {
				// Each short-form digit is doubled: "#f80" gives 255, 136, 0.
				intRGB[0] = Integer.valueOf(hexRGB.substring(1, 2) + hexRGB.substring(1, 2), 16);
				intRGB[1] = Integer.valueOf(hexRGB.substring(2, 3) + hexRGB.substring(2, 3), 16);
				intRGB[2] = Integer.valueOf(hexRGB.substring(3, 4) + hexRGB.substring(3, 4), 16);
			}
			return intRGB;
		} else {
			throw new IllegalArgumentException("Hex color string is incorrect!");
		}
	}
}
