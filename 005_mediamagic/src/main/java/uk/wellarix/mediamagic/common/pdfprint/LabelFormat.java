/*
 * Describes a sheet of labels as a grid: row and column counts, the offset of the first label,
 * each label's size, and the horizontal and vertical step between labels. createInstance builds
 * one from a row of a label_page_format data set, putting defaults in place of missing or negative
 * values. load fetches that row by make and type first.
 */
package uk.wellarix.mediamagic.common.pdfprint;

import uk.wellarix.mediamagic.core.data.DataSet;
import uk.wellarix.mediamagic.core.data.DataSetException;
import uk.wellarix.mediamagic.data.DataUtils;
import uk.wellarix.mediamagic.sql.SQLDataSource;

public class LabelFormat {

	public static enum CutLines {
		NONE, LABEL, CUT_MARKS, COLUMNS

	}

	public static final String TABLE_NAME = "label_page_format";

	public static final String[] KEY = { "make", "type" };
	public static final String[] FIELDS = { "*" };

	/**
	 * One label per sheet: 200 by 287, placed 5 in from top and left, with a pitch of 210 by 297,
	 * which leaves a margin of 5 on every side.
	 */
	public static final LabelFormat A4_LABEL = new LabelFormat(1, 1, 5.0, 5.0, 200, 287, 210, 297);

	int rows, cols;
	double top, left, width, height, hpitch, vpitch;

	CutLines cutlines;

	public LabelFormat(int rows, int cols, double top, double left, double width, double height, double hpitch, double vpitch) {
		this.rows = rows;
		this.cols = cols;
		this.top = top;
		this.left = left;
		this.width = width;
		this.height = height;
		this.hpitch = hpitch;
		this.vpitch = vpitch;
	}

	public int getRows() {
		return rows;
	}

	public void setRows(int rows) {
		this.rows = rows;
	}

	public int getCols() {
		return cols;
	}

	public void setCols(int cols) {
		this.cols = cols;
	}

	public double getTop() {
		return top;
	}

	public void setTop(double top) {
		this.top = top;
	}

	public double getLeft() {
		return left;
	}

	public void setLeft(double left) {
		this.left = left;
	}

	public double getWidth() {
		return width;
	}

	public void setWidth(double width) {
		this.width = width;
	}

	public double getHeight() {
		return height;
	}

	public void setHeight(double height) {
		this.height = height;
	}

	public double getHpitch() {
		return hpitch;
	}

	public void setHpitch(double hpitch) {
		this.hpitch = hpitch;
	}

	public double getVpitch() {
		return vpitch;
	}

	public void setVpitch(double vpitch) {
		this.vpitch = vpitch;
	}

	/**
	 * An unset cut-line style reads as NONE, so this getter never returns null.
	 */
	public CutLines getCutlines() {
		return cutlines == null ? CutLines.NONE : cutlines;
	}

	public void setCutlines(CutLines cutlines) {
		this.cutlines = cutlines;
	}

	@Override
	public String toString() {
		return String.format("Rows : %d, Cols: %d, width: %s, height: %s, top: %s, left: %s, xgap: %s, ygap: %s\n", rows, cols, width, height, top, left, hpitch, vpitch);
	}

	/**
	 * Returns null when the set is empty or row is at or past the row count. Counts that are
	 * missing or below 1 become 1, and measurements that are missing or negative become 0. For
	 * example, rows null, cols 3 and top_cm -1 give 1 row, 3 columns and top 0.
	 */
	public static LabelFormat createInstance(DataSet ds, int row) {
		if (ds.getRowCount() == 0) {
			return null;
		}
		if (ds.getRowCount() <= row) {
			return null;
		}
		// The casts expect rows and cols to come back as Integer and the _cm columns as Double.
		Integer rows = (Integer) ds.getValueAt(row, "rows");
		Integer cols = (Integer) ds.getValueAt(row, "cols");
		Double top = (Double) ds.getValueAt(row, "top_cm");
		Double left = (Double) ds.getValueAt(row, "left_cm");
		Double width = (Double) ds.getValueAt(row, "width_cm");
		Double height = (Double) ds.getValueAt(row, "height_cm");
		Double hpitch = (Double) ds.getValueAt(row, "h_pitch_cm");
		Double vpitch = (Double) ds.getValueAt(row, "v_pitch_cm");
		rows = rows != null && rows > 0 ? rows : 1;
		cols = cols != null && cols > 0 ? cols : 1;
		top = top != null && !(top < 0) ? top : 0;
		left = left != null && !(left < 0) ? left : 0;
		width = width != null && !(width < 0) ? width : 0;
		height = height != null && !(height < 0) ? height : 0;
		hpitch = hpitch != null && !(hpitch < 0) ? hpitch : 0;
		vpitch = vpitch != null && !(vpitch < 0) ? vpitch : 0;
		return new LabelFormat(rows, cols, top, left, width, height, hpitch, vpitch);
	}

	/**
	 * Only the first matching row is used; null is returned when nothing matches make and type.
	 */
	public static LabelFormat load(String make, String type) throws DataSetException {
		DataSet ds = new SQLDataSource("label_page_format", new String[] { make, type }, KEY, FIELDS);
		DataUtils.lockAndLoad(ds);
		return LabelFormat.createInstance(ds, 0);
	}

}
