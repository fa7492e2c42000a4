package uk.wellarix.mediamagic.common.pdfprint;

/**
 * A rectangular area (in mm) with margins, the inside of the margins being the printable part.
 */
public class PrintArea {

	int left;
	int top;
	int right;
	int bottom;
	int width;
	int height;

	public int getLeft() {
		return left;
	}

	public void setLeft(int left) {
		this.left = left;
	}

	public int getTop() {
		return top;
	}

	public void setTop(int top) {
		this.top = top;
	}

	public int getRight() {
		return right;
	}

	public void setRight(int right) {
		this.right = right;
	}

	public int getBottom() {
		return bottom;
	}

	public void setBottom(int bottom) {
		this.bottom = bottom;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	/**
	 * @return the width inside the left and right margins
	 */
	public int getPrintableWidth() {
		// Nothing checks that the margins fit. A width of 210 with left 20 and right 15 gives 175,
		// and margins wider than the width give a negative result.
		return width - left - right;
	}

	/**
	 * @return the height inside the top and bottom margins
	 */
	public int getPrintableHeight() {
		return height - top - bottom;
	}
}
