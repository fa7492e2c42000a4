package uk.wellarix.mediamagic.javapos;

import java.math.BigDecimal;
import java.util.Map;

/**
 * LineDisplayManager calls these methods only after isOpen() returns true.
 */
public interface PoleDisplay {

	public boolean isOpen();

	/**
	 * attr is the decoded configuration tag, adapter key included, for example addr and port for a
	 * networked display.
	 */
	public void open(Map<String, String> attr) throws Exception;

	public void close() throws Exception;

	/**
	 * clear the display so that nothing is being shown
	 */
	public void clearDisplay();

	/**
	 * clear the display and then show the attract message.
	 * <p>
	 * The message could be as simple as "At your service" or the date and time.
	 * </p>
	 * 
	 * @param line1
	 *            the top line of the display
	 * @param line2
	 *            the second line of the display
	 */
	public void printTwoLiner(String line1, String line2);

	/**
	 * prints the total with a message
	 * 
	 * @param message
	 *            the message to be shown with the total
	 * @param total
	 *            the total to be shown on the display
	 */
	public void printTotal(String message, BigDecimal total);

	/**
	 * When the cashier takes the change from the customer and has calculated the change to give back then that change amount can be shown on the pole.
	 * 
	 * @param amount
	 *            the money in the till from customer
	 * @param change
	 *            the change (in excess of {@code amount}) to give back
	 */
	public void printChange(BigDecimal amount, BigDecimal change);

	/**
	 * printing the stock item and the price
	 * 
	 * @param desc
	 * @param price
	 */
	public void printDescription(String desc, BigDecimal price);

	/***
	 * printing the stock item, the pack size, and the price
	 * 
	 * @param desc
	 * @param packsize
	 * @param price
	 */
	public void printDescription(String desc, String packsize, BigDecimal price);

	/**
	 * if the item has changed quantity
	 * 
	 * @param desc
	 * @param qty
	 * @param price
	 */
	public void printQuantity(String desc, BigDecimal qty, BigDecimal price);

	/**
	 * Passed to printLine; the Epson and Star adapters send their blink command for BLINK.
	 */
	enum Attribute {
		BLINK, NORMAL
	}

}
