/*
 * Builds the letterhead block for generated PDFs as com.lowagie tables from the values in a
 * HeaderData. createHeader picks the layout from the style. STANDARD gives a banner image if one
 * is set, otherwise a three-column logo and address header. COMPACT gives a two-column
 * text-and-image header. The other styles give a single centred address line with an optional
 * blank spacer above it. The string helpers build address, contact and registration text from
 * HeaderData fields, skipping the empty ones. Image-loading failures become a paragraph holding
 * the exception message instead of being thrown.
 */
package uk.wellarix.mediamagic.common.pdfprint;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Chunk;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import uk.wellarix.mediamagic.core.utils.Strings;

public class PageHeader {

	/**
	 * Heights, in PDF points, of the blank spacer cell placed above the address line for
	 * HEADER_LESS and HEADER_LESS_SHORT.
	 */
	public static final float LARGE_HEADERLESS = 130f;
	public static final float SHORT_HEADERLESS = 100f;

	public static PdfPTable createHeader(HeaderData hd,HeaderData.Style style) {
		switch (style) {
			case STANDARD:
				// A banner, when present, replaces the standard layout; null means no banner URL,
				// so the code falls back.
				PdfPTable e = createBannerHeader(hd);
				if(e!=null) {
					return e;
				}
				return createStandardHeader(hd);
			case COMPACT:
				return createCompactHeader(hd);
			case HEADER_LESS:
				return createUltraHeader(hd,LARGE_HEADERLESS);
			case HEADER_LESS_SHORT:
				return createUltraHeader(hd,SHORT_HEADERLESS);
			// Gap 0 adds no spacer cell, so these styles get the address line alone.
			case ULTRA:
			case HEADER_LESS_BOTTOM:
				return createUltraHeader(hd,0);
			default:
				break;
		}
		// A style with no case here gets an empty one-column table.
		return new PdfPTable(1);
	}

	

	public static Element getErrorElement(Throwable e) {
		return new Paragraph(e.getMessage());
	}

	public static PdfPTable getErrorTable(Throwable e) {
		PdfPTable t = new PdfPTable(1);
		t.addCell(e.getMessage());
		return t;
	}

	/**
	 * Returns null for a null URL, and on a load failure returns an error paragraph in place of
	 * the image; that is why the return type is Element rather than Image.
	 */
	public static Element getImage(URL imageURL) {
		try {
			if(imageURL==null) {
				return null;
			}
			return Image.getInstance(imageURL);
		} catch (BadElementException e) {
			return getErrorElement(e);
		} catch (MalformedURLException e) {
			return getErrorElement(e);
		} catch (IOException e) {
			return getErrorElement(e);
		}
	}

	/**
	 * gap is the fixed height of a borderless empty cell above the address line; zero or less adds
	 * no cell.
	 */
	public static PdfPTable createUltraHeader(HeaderData hd,float gap) {
		PdfPTable t = new PdfPTable(1);
		if(gap>0) {
			PdfPCell c = new PdfPCell();
			c.setBorder(PdfPCell.NO_BORDER);
			c.setFixedHeight(gap);
			t.addCell(c);
		}
		t.addCell(getAddressLineCell(hd));
		return t;
	}

	public static PdfPTable createCompactHeader(HeaderData hd) {
		try {
			// The right image is preferred; the left image is used only when no right image is
			// set.
			URL imageURL = hd.getRightImageURL();
			if(imageURL==null) {
				imageURL = hd.getLeftImageURL();
			}

			StringBuilder tandf = getAddress(hd);

			// Uses getAddress, which includes the business name, in 9pt bold.
			PdfPCell p = new PdfPCell(new Phrase(tandf.toString(),PDFUtils.getFont(9f, Font.BOLD)));
			p.setLeading(14f, 0);
			p.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
			p.setBorder(PdfPCell.NO_BORDER);

			PdfPCell imageCell = new PdfPCell();
			// The image cell is fixed at 20 points high, so taller images are constrained to that
			// row height.
			imageCell.setFixedHeight(20);
			imageCell.setBorder(PdfPCell.NO_BORDER);

			if(imageURL!=null) {
				imageCell.addElement(getImage(imageURL));
			}

			PdfPTable table = new PdfPTable(2);
			// The width array must have one entry per column, otherwise setWidths throws
			// DocumentException; here it splits the space 80% text, 20% image.
			table.setWidths(new float[]{ 0.8f, 0.2f });
			table.addCell(p);
			table.addCell(imageCell);
			return table;
		} catch (DocumentException e) {
			e.printStackTrace();
			return getErrorTable(e);
		}
	}

	/**
	 * Returns null when no banner URL is set, which is how createHeader knows to fall back. When a
	 * banner is used, it sets the footer-address flag on hd, so the caller's HeaderData is changed
	 * as a side effect.
	 */
	public static PdfPTable createBannerHeader(HeaderData hd) {
		URL bannerURL = hd.getBanner();
		if(bannerURL!=null) {
			PdfPCell imageCell = new PdfPCell();
			imageCell.setBorder(PdfPCell.NO_BORDER);
			imageCell.addElement(getImage(bannerURL));
			PdfPTable t = new PdfPTable(1);
			t.addCell(imageCell);
			hd.setFooterAddress(true);
			return t;
		}
		return null;
	}


	public static PdfPTable createStandardHeader(HeaderData hd) {
		try {
			URL leftImage = hd.getLeftImageURL();
			URL rightImage = hd.getRightImageURL();
			// Three columns at 20%/60%/20% hold the left image, the name plus address and the
			// right image. A fourth cell spanning all three columns adds the web, email and
			// registration line.
			PdfPTable table = new PdfPTable(3);
			table.setWidths(new float[]{ 0.2f, 0.6f, 0.2f });

			PdfPCell leftImgCell = new PdfPCell();
			leftImgCell.setHorizontalAlignment(Element.ALIGN_CENTER);
			leftImgCell.setBorder(PdfPCell.NO_BORDER);
			if(leftImage!=null) {
				Element img = getImage(leftImage);
				leftImgCell.addElement(img);
				leftImgCell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
				leftImgCell.setHorizontalAlignment(Element.ALIGN_CENTER);
			}
			table.addCell(leftImgCell);

			StringBuilder tandf = getAddressStandard(hd);

			Phrase address = new Phrase();
			address.add(new Chunk(hd.getBusinessName(),PDFUtils.getFont(Font.BOLD)));
			address.add(Chunk.NEWLINE);
			// trim strips the trailing newlines getAddressStandard always appends, because a
			// NEWLINE chunk follows anyway.
			address.add(new Chunk(tandf.toString().trim(),PDFUtils.getFont()));
			address.add(Chunk.NEWLINE);

			PdfPCell p = new PdfPCell(address);
			p.setLeading(12f, 0.5f);
			p.setHorizontalAlignment(Element.ALIGN_CENTER);
			p.setBorder(PdfPCell.NO_BORDER);
			table.addCell(p);

			PdfPCell rightImgCell = new PdfPCell();
			rightImgCell.setBorder(PdfPCell.NO_BORDER);
			rightImgCell.setHorizontalAlignment(Element.ALIGN_CENTER);
			if(rightImage!=null) {
				rightImgCell.addElement(getImage(rightImage));
			}
			rightImgCell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
			rightImgCell.setHorizontalAlignment(Element.ALIGN_CENTER);

			table.addCell(rightImgCell);


			PdfPCell bottom = new PdfPCell(new Phrase(getBottomLine(hd),PDFUtils.getFont(8f)));
			bottom.setColspan(3);
			bottom.setHorizontalAlignment(Element.ALIGN_CENTER);
			bottom.setBorder(PdfPCell.NO_BORDER);
			bottom.setPadding(6);
			table.addCell(bottom);

			// completeRow pads an unfinished last row with default cells.
			table.completeRow();

			return table;
		} catch (DocumentException e) {
			// An error happened, we'll render the exception message to the PDF.
			e.printStackTrace();
			return getErrorTable(e);
		}
	}

	public static PdfPCell getAddressLineCell(HeaderData hd) {
		String addr = getAddressLine(hd);
		PdfPCell c = new PdfPCell(new Phrase(addr,PDFUtils.getFont(8f)));
		c.setHorizontalAlignment(Element.ALIGN_CENTER);
		c.setVerticalAlignment(Element.ALIGN_CENTER);
		c.setBorder(PdfPCell.NO_BORDER);
		c.setLeading(12f, 0f);
		c.setPaddingBottom(10f);
		return c;
	}

	/**
	 * Begins with the business name, then adds each non-empty address line and the phone details.
	 * Fax is added only when a telephone is also present, so a fax without a telephone is dropped.
	 * Every getter must return non-null, since length() is called directly. Example: name "Acme",
	 * address1 "1 High St", tel "0123" and fax "" give "Acme\n1 High St\nTel: 0123\n".
	 */
	public static StringBuilder getAddress(HeaderData hd) {
		StringBuilder tandf = new StringBuilder(hd.getBusinessName());
		tandf.append("\n");
		if(hd.getAddress1().length()>0) {
			tandf.append(hd.getAddress1()).append("\n");
		}
		if(hd.getAddress2().length()>0) {
			tandf.append(hd.getAddress2()).append("\n");
		}
		if(hd.getAddress3().length()>0) {
			tandf.append(hd.getAddress3()).append("\n");
		}
		if(hd.getAddress4().length()>0) {
			tandf.append(hd.getAddress4()).append("\n");
		}
		if(hd.getTelephone().length()>0) {
			tandf.append("Tel: ").append(hd.getTelephone());
		}
		if(hd.getTelephone().length()>0 && hd.getFax().length()>0) {
			tandf.append(", ").append("Fax: ").append(hd.getFax()).append("\n");
		}
		tandf.append("\n");
		return tandf;
	}

	/**
	 * Same text as getAddress but without the business name, which createStandardHeader adds
	 * separately in bold.
	 */
	public static StringBuilder getAddressStandard(HeaderData hd) {
		StringBuilder tandf = new StringBuilder();
		if(hd.getAddress1().length()>0) {
			tandf.append(hd.getAddress1()).append("\n");
		}
		if(hd.getAddress2().length()>0) {
			tandf.append(hd.getAddress2()).append("\n");
		}
		if(hd.getAddress3().length()>0) {
			tandf.append(hd.getAddress3()).append("\n");
		}
		if(hd.getAddress4().length()>0) {
			tandf.append(hd.getAddress4()).append("\n");
		}
		if(hd.getTelephone().length()>0) {
			tandf.append("Tel: ").append(hd.getTelephone());
		}
		if(hd.getTelephone().length()>0 && hd.getFax().length()>0) {
			tandf.append(", ").append("Fax: ").append(hd.getFax()).append("\n");
		}
		tandf.append("\n");
		return tandf;
	}

	/**
	 * Unlike getAddress, this writes the fax even without a telephone and adds web, email and
	 * registration lines. The builder starts with "\n", so the charAt(length-1) checks never see
	 * an empty builder. Those checks end each group's line without doubling the break. Example:
	 * tel "1", fax "", web "w", email "" and empty registration text give "\nTel: 1\nw\n".
	 */
	public static StringBuilder getHeaderAdress(HeaderData hd) {
		StringBuilder tandf = new StringBuilder();
		tandf.append("\n");
		if(hd.getAddress1().length()>0) {
			tandf.append(hd.getAddress1()).append("\n");
		}
		if(hd.getAddress2().length()>0) {
			tandf.append(hd.getAddress2()).append("\n");
		}
		if(hd.getAddress3().length()>0) {
			tandf.append(hd.getAddress3()).append("\n");
		}
		if(hd.getAddress4().length()>0) {
			tandf.append(hd.getAddress4()).append("\n");
		}
		if(hd.getTelephone().length()>0) {
			tandf.append("Tel: ").append(hd.getTelephone());
		}
		if(hd.getTelephone().length()>0 && hd.getFax().length()>0) {
			tandf.append(", ");
		}
		if(hd.getFax().length()>0) {
			tandf.append("Fax: ").append(hd.getFax());
		}

		if(tandf.charAt(tandf.length()-1)!='\n') {
			tandf.append('\n');
		}

		if(hd.getWeb().length()>0) {
			tandf.append(hd.getWeb());
		}
		if(hd.getWeb().length()>0 && hd.getEmail().length()>0) {
			tandf.append(", ");
		}
		if(hd.getEmail().length()>0) {
			tandf.append(hd.getEmail()).append("\n");
		}

		if(tandf.charAt(tandf.length()-1)!='\n') {
			tandf.append('\n');
		}

		if (hd.getVatNoAndCompanyNoText().length()>0) {
			tandf.append(hd.getVatNoAndCompanyNoText()).append("\n");
		}

		return tandf;
	}


	/**
	 * A separator is appended whenever the text so far is non-empty. Example: web "w", email "e"
	 * and registration "V" give "w  |  e  |  V".
	 */
	public static String getBottomLine(HeaderData hd) {
		StringBuilder tandf = new StringBuilder();
		if(hd.getWeb().length()>0) {
			tandf.append(hd.getWeb());
		}

		if(tandf.length()>0) {
			tandf.append("  |  ");
		}
		if(hd.getEmail().length()>0) {
			tandf.append(hd.getEmail());
		}

		if(tandf.length()>0) {
			tandf.append("  |  ");
		}


		if (hd.getVatNoAndCompanyNoText().length()>0) {
			tandf.append(hd.getVatNoAndCompanyNoText());
		}
		return tandf.toString();
	}


	public static String getAddressLine(HeaderData hd) {
		StringBuilder addr = new StringBuilder();
		addr.append(hd.getBusinessName());
		if(!Strings.isBlank(hd.getVatNoAndCompanyNoText())) {
			addr.append("  \ue220  ").append(hd.getVatNoAndCompanyNoText());
		} else {
			if(hd.getAddress1().length()>0) {
				addr.append(", ").append(hd.getAddress1());
			}
			if(hd.getAddress2().length()>0) {
				addr.append(", ").append(hd.getAddress2());
			}
			if(hd.getAddress3().length()>0) {
				addr.append(", ").append(hd.getAddress3());
			}
			if(hd.getAddress4().length()>0) {
				addr.append(", ").append(hd.getAddress4());
			}
		}
		addr.append("   ");
		return addr.toString();
	}
}
