/*
 * Multiplies values by one shared size, which starts as the default font size. setEx replaces it
 * for later calls, and em multiplies identically; for example, 12 times 2 gives 24.
 */
package uk.wellarix.mediamagic.fx;

import javafx.scene.text.Font;

public class Units  {

	private static double ex = Font.getDefault().getSize();
	
	public static final void setEx(double ex) {
		Units.ex = ex;
	}
	
	public static final double ex(int value) {
		return ex * value;
	}
	
	public static final double ex(double value) {
		return ex * value;
	}

	
	public static final double em(int value) {
		return ex * value;
	}
	
	public static final double em(double value) {
		return ex * value;
	}

}
