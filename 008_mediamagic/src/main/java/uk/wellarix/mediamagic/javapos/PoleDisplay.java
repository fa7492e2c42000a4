/*
 * Converts display operations into strings that a caller sends to a customer display.
 */
package uk.wellarix.mediamagic.javapos;

public interface PoleDisplay {

	enum Attribute {
		BLINK, NORMAL
	}
	
	String clearDisplay();

	String printLineAt(int row, int col, String line, Attribute attr);

	String printLine(String line, Attribute attr);
	
	int getColumns();
}
