package uk.wellarix.mediamagic.javapos;

import java.io.UnsupportedEncodingException;

import javax.swing.ImageIcon;

/**
 * Turns lines into printer-specific bytes. PosLabelPrinter wraps each label between beginning()
 * and ending().
 */
interface LinePrinterAdaptor {
	/**
	 * if you're going to print in two places then this method will give you a copy of the adaptor.
	 *
	 * @return a copy of the current adaptor
	 */
	LinePrinterAdaptor copy();

	byte[] printlogo(int logo);

	byte[] formatImage(ImageIcon image);

	byte[] formatLine(LinePrinterOutput.Line ln) throws UnsupportedEncodingException;

	byte[] beginning() throws UnsupportedEncodingException;

	byte[] ending() throws UnsupportedEncodingException;

	byte[] openCashDrawer();

	/**
	 * @return the carriage width of the paper. used for formatting
	 */
	int getCarrageWidth();
}
