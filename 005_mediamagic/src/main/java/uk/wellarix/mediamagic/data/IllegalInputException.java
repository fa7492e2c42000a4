/*
 * Checked exception that carries only a message about rejected input.
 */
package uk.wellarix.mediamagic.data;

public class IllegalInputException extends Exception {

	private static final long serialVersionUID = 5742704203661008860L;

	public IllegalInputException(String message) {
		super(message);
	}
}
