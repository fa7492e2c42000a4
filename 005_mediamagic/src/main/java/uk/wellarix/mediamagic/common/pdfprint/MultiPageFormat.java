/*
 * Models a print layout as a page area with a page count and a list of sections. Each section has
 * a printable name, an x and y position, and size and margins inherited from PrintArea. test
 * builds a two-page sample with six sections, and main prints it as JSON, which shows the shape
 * this class takes when serialised.
 */
package uk.wellarix.mediamagic.common.pdfprint;

import java.util.ArrayList;
import java.util.List;

import uk.wellarix.mediamagic.common.jsonq.JsonQ;
import uk.wellarix.mediamagic.common.util.builder.ObjectBuilder;

public class MultiPageFormat extends PrintArea {

	int numberOfPages;

	/**
	 * Starts empty; setSections replaces the reference, and getSections returns the live list, so
	 * callers change it directly.
	 */
	List<PageSection> sections = new ArrayList<>();

	public int getNumberOfPages() {
		return numberOfPages;
	}

	public void setNumberOfPages(int numberOfPages) {
		this.numberOfPages = numberOfPages;
	}

	public List<PageSection> getSections() {
		return sections;
	}

	public void setSections(List<PageSection> sections) {
		this.sections = sections;
	}

	/**
	 * A placed region with a printable name, a position and a rotatable flag that defaults to
	 * false.
	 */
	public static class PageSection extends PrintArea {
		String printableName;
		int x;
		int y;
		boolean rotatable = false;

		public String getPrintableName() {
			return printableName;
		}

		public void setPrintableName(String printableName) {
			this.printableName = printableName;
		}

		public int getX() {
			return x;
		}

		public void setX(int x) {
			this.x = x;
		}

		public int getY() {
			return y;
		}

		public void setY(int y) {
			this.y = y;
		}

		public boolean isRotatable() {
			return rotatable;
		}

		public void setRotatable(boolean rotatable) {
			this.rotatable = rotatable;
		}

	}

	/**
	 * Sample on a 210 by 297 area with margins of 10. Sections are added in this order:
	 * ShippingLabel, Header, invoice, ShippingLabel, Header, dispatch. Both label and header pairs
	 * use identical positions and sizes.
	 */
	public static final MultiPageFormat test() {
		MultiPageFormat format = new MultiPageFormat();
		format.numberOfPages = 2;
		format.setLeft(10);
		format.setTop(10);
		format.setRight(10);
		format.setBottom(10);
		format.setWidth(210);
		format.setHeight(297);

		format.sections.add(ObjectBuilder.build(PageSection::new, p -> {
			p.setX(10);
			p.setY(25);
			p.setLeft(5);
			p.setTop(5);
			p.setRight(5);
			p.setBottom(5);
			p.setWidth(110);
			p.setHeight(80);
			p.setPrintableName("ShippingLabel");
		}));

		format.sections.add(ObjectBuilder.build(PageSection::new, p -> {
			p.setX(130);
			p.setY(25);
			p.setLeft(5);
			p.setTop(5);
			p.setRight(5);
			p.setBottom(5);
			p.setWidth(70);
			p.setHeight(80);
			p.setPrintableName("Header");
		}));

		// This section sets no margins, so they stay at whatever PrintArea starts with.
		format.sections.add(ObjectBuilder.build(PageSection::new, p -> {
			p.setX(10);
			p.setY(110);
			p.setWidth(190);
			p.setHeight(170);
			p.setPrintableName("invoice");
		}));

		format.sections.add(ObjectBuilder.build(PageSection::new, p -> {
			p.setX(10);
			p.setY(25);
			p.setLeft(5);
			p.setTop(5);
			p.setRight(5);
			p.setBottom(5);
			p.setWidth(110);
			p.setHeight(80);
			p.setPrintableName("ShippingLabel");
		}));

		format.sections.add(ObjectBuilder.build(PageSection::new, p -> {
			p.setX(130);
			p.setY(25);
			p.setLeft(5);
			p.setTop(5);
			p.setRight(5);
			p.setBottom(5);
			p.setWidth(70);
			p.setHeight(80);
			p.setPrintableName("Header");
		}));

		format.sections.add(ObjectBuilder.build(PageSection::new, p -> {
			p.setX(0);
			p.setY(110);
			p.setWidth(190);
			p.setHeight(170);
			p.setPrintableName("dispatch");
		}));

		return format;
	}


	/**
	 * Prints test() through JsonQ with the flag set to true.
	 */
	public static void main(String[] args) {
		System.out.println(JsonQ.toJsonString(test(), true));
	}
}
