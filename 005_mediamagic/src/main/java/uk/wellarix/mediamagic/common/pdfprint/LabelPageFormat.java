/*
 * Extends the AWT page format with a label grid, keeping row and column counts and the label size
 * in points. createLabelPageFormat converts centimetre measurements to points with RES and sets
 * the paper's imageable area to cover the grid. getLabelPageFormat loads those measurements by
 * make and type before calling it. The pitch getters then derive label spacing back from the
 * imageable area.
 */
package uk.wellarix.mediamagic.common.pdfprint;

import java.awt.print.PageFormat;
import java.awt.print.Paper;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.data.DataSet;
import uk.wellarix.mediamagic.core.data.DataSetException;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.data.DataUtils;
import uk.wellarix.mediamagic.sql.SQLDataSource;

public class LabelPageFormat extends PageFormat {

	final static Logger log = MLogger.log(LabelPageFormat.class);

	int rows = 1;
	int columns = 1;
	double labelWidth = 0;
	double labelHeight = 0;

	/**
	 * Points per centimetre, in the 1/72-inch unit that PageFormat and Paper use.
	 */
	public static final double RES = 28.3; // 1 centimeter

	/**
	 * Takes label sizes already in points; the public constructor does the conversion, and the
	 * different parameter order keeps the two signatures apart.
	 */
	private LabelPageFormat(int r, int c, double labelWidth, double labelHeight, Paper paper) {
		super();
		setPaper(paper);
		setRows(r);
		setColumns(c);
		setLabelWidth(labelWidth);
		setLabelHeight(labelHeight);
	}

	public LabelPageFormat(Paper paper, int r, int c, double labelWidth, double labelHeight) {
		this(r, c, labelWidth * RES, labelHeight * RES, paper);
	}

	/**
	 * Inputs are in centimetres. For a grid, the given paper is changed in place and its imageable
	 * area becomes columns×hpitch by rows×vpitch; 3 columns of 7 and 7 rows of 3.8 give 594.3 by
	 * 752.78 points. For a single label, a new Paper is sized to the offset plus one pitch and the
	 * area is the label alone: hpitch 10, width 9 and left 0.5 give a paper width of 297.15 and an
	 * area width of 254.7 points.
	 */
	public static LabelPageFormat createLabelPageFormat(Paper paper, int r, int c, double width, double height, double top, double left, double hpitch, double vpitch) {
		double myWidth = c * hpitch;
		double myHeight = r * vpitch;
		if (r > 1 || c > 1) {
			paper.setImageableArea(left * RES, top * RES, myWidth * RES, myHeight * RES);
		} else {
			paper = new Paper();
			paper.setSize((left + myWidth) * RES, (top + myHeight) * RES);
			paper.setImageableArea(left * RES, top * RES, (myWidth - hpitch + width) * RES, (myHeight - vpitch + height) * RES);
		}
		return new LabelPageFormat(paper, r, c, width, height);
	}

	public int getRows() {
		return rows;
	}

	/**
	 * Values below 1 are raised to 1, so the pitch getters never divide by zero.
	 */
	public void setRows(int value) {
		rows = value;
		if (rows < 1) {
			rows = 1;
		}
	}

	public int getColumns() {
		return columns;
	}

	public void setColumns(int value) {
		columns = value;
		if (columns < 1) {
			columns = 1;
		}
	}

	public double getLabelHeight() {
		return labelHeight;
	}

	public double getLabelWidth() {
		return labelWidth;
	}

	/**
	 * Result is in points. For a grid it equals hpitch×RES, but for a single label the imageable
	 * area is the label, so it equals the label width.
	 */
	public double getHorizontalPitch() {
		return getImageableWidth() / getColumns();
	}

	public double getVeritcalPitch() {
		return getImageableHeight() / getRows();
	}

	/**
	 * Uses the same defaults as LabelFormat.createInstance and returns null when no row matches;
	 * the paper passed in may be modified.
	 */
	public static LabelPageFormat getLabelPageFormat(Paper paper, String make, String type) throws DataSetException {
		DataSet ds = new SQLDataSource(LabelFormatsQuery.TABLE_NAME, new String[] { make, type }, LabelFormatsQuery.KEY, LabelFormatsQuery.FIELDS);
		DataUtils.lockAndLoad(ds);
		if (ds.getRowCount() == 0) {
			return null;
		}
		Integer rows = (Integer) ds.getValueAt(0, "rows");
		Integer cols = (Integer) ds.getValueAt(0, "cols");
		Double top = (Double) ds.getValueAt(0, "top_cm");
		Double left = (Double) ds.getValueAt(0, "left_cm");
		Double width = (Double) ds.getValueAt(0, "width_cm");
		Double height = (Double) ds.getValueAt(0, "height_cm");
		Double hpitch = (Double) ds.getValueAt(0, "h_pitch_cm");
		Double vpitch = (Double) ds.getValueAt(0, "v_pitch_cm");
		// Default values if properties are missing
		rows = rows != null && rows > 0 ? rows : 1;
		cols = cols != null && cols > 0 ? cols : 1;
		top = top != null && !(top < 0) ? top : 0;
		left = left != null && !(left < 0) ? left : 0;
		width = width != null && !(width < 0) ? width : 0;
		height = height != null && !(height < 0) ? height : 0;
		hpitch = hpitch != null && !(hpitch < 0) ? hpitch : 0;
		vpitch = vpitch != null && !(vpitch < 0) ? vpitch : 0;
		return createLabelPageFormat(paper, rows, cols, width, height, top, left, hpitch, vpitch);
	}

	public void setLabelHeight(double labelHeight) {
		this.labelHeight = labelHeight;
	}

	public void setLabelWidth(double labelWidth) {
		this.labelWidth = labelWidth;
	}

	@Override
	public String toString() {
		return String.format("Rows : %d, Cols: %d, width: %f, height: %f", rows, columns, labelWidth, labelHeight);
	}

}
