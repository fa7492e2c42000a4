package uk.wellarix.mediamagic.common.pdfprint;

import java.net.URL;

import uk.wellarix.mediamagic.common.crypto.LicenseManager;
import uk.wellarix.mediamagic.core.utils.Strings;
import uk.wellarix.mediamagic.sql.MagicProperties;

/**
 * Holds the letterhead details for one identity, which setIdentity fills from the licence
 * properties.
 */
public class HeaderData
{

	public static enum Style {
		/**
		 * No style
		 */
		NONE,
		/**
		 * Standard full header
		 */
		STANDARD,
		/**
		 * Single line compact header
		 */
		COMPACT,
		/**
		 * Header less header, logos in top row
		 */
		HEADER_LESS,
		/**
		 * Same as header less but with footer
		 */
		ULTRA,
		HEADER_LESS_BOTTOM,
		HEADER_LESS_SHORT,
	};

	private static final long serialVersionUID = 6890982635900467863L;

	protected boolean			showLogos;									// true if the left and right images should be present

	protected String			leftImage;

	protected String			rightImage;

	protected String			banner;

	protected String			watermark;

	protected String			businessName;

	protected String			address1;

	protected String			address2;

	protected String			address3;

	protected String			address4;

	protected String			vatNo;

	protected String			companyNo;

	protected String			email;

	protected String			web;

	protected String			telephone;

	protected String			fax;

	protected String			padding;

	protected boolean			footerAddress	= false;

	private int					identity;

	/**
	 * Not assigned in this class; getStyle returns null unless a subclass sets it.
	 */
	protected Style				style;

	{
		// Fields stay null until setIdentity is called, even though the identity starts at 0.
		identity = 0;
	}

	/**
	 * Identity 0 always maps to "license". Other numbers map to "license.<no>" only when its
	 * ".name" property exists, otherwise they fall back, e.g. 2 gives "license.2" only if
	 * "license.2.name" is defined.
	 */
	public static String getIdentity(int no) {
		if (no == 0) return "license";
		String idName = "license." + no;
		if (MagicProperties.propertyExists(idName + ".name")) return idName;
		return "license";
	}

	public int getIdentity() {
		return identity;
	}

	/**
	 * A missing property becomes an empty string, so every field loaded while licensed is
	 * non-null.
	 */
	private String getProperty(int identity, String name) {
		String p = LicenseManager.getProperty(identity, name);
		if (p == null) {
			System.out.println("*********** No Value for " + identity + " - " + name);
			p = "";
		}
		return p;
	}

	public void setIdentity(int identity) {
		this.identity = identity;
		// Without a good licence, placeholder values are used instead. Padding is not set in this
		// branch and keeps its previous value. Banner and watermark are null, so their URL getters
		// return null.
		if (LicenseManager.good()) {
			businessName = getProperty(identity, "name");
			address1 = getProperty(identity, "address1");
			address2 = getProperty(identity, "address2");
			address3 = getProperty(identity, "address3");
			address4 = getProperty(identity, "address4");
			email = getProperty(identity, "email");
			web = getProperty(identity, "www");
			vatNo = getProperty(identity, "vat");
			companyNo = getProperty(identity, "companyNo");
			telephone = getProperty(identity, "telephone");
			fax = getProperty(identity, "fax");
			leftImage = getProperty(identity, "leftimage");
			rightImage = getProperty(identity, "rightimage");
			banner = getProperty(identity, "banner");
			watermark = getProperty(identity, "watermark");
			padding = getProperty(identity, "padding");
		} else {
			businessName = "Sample Software Co";
			address1 = "1 Example Street";
			address2 = "Sampleton";
			address3 = "Exampletown";
			address4 = "AB1 2CD";
			vatNo = "RENEW YOUR LICENSE";
			companyNo = "";
			telephone = "Tel: (0000) 0000000";
			fax = "RENEW YOUR LICENSE";
			email = "license@vendor.example";
			web = "www.vendor.example";
			leftImage = "";
			rightImage = "";
			banner = null;
			watermark = null;
		}
	}

	/**
	 * @return Returns the businessName.
	 */
	public String getBusinessName() {
		return businessName;
	}

	/**
	 * @return Returns the serialversionuid.
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	/**
	 * @return Returns the leftImage.
	 */
	public String getLeftImage() {
		return leftImage;
	}

	/**
	 * @return Returns the rightImage.
	 */
	public String getRightImage() {
		return rightImage;
	}

	public URL getLeftImageURL() {
		if (leftImage != null && leftImage.length() > 0) {
			// Resolved as a class-path resource relative to this class's package unless the name
			// starts with "/"; returns null when the name is empty or the resource is not found.
			URL url = HeaderData.class.getResource(leftImage);
			if (url != null) System.out.println("URL LEFT: " + leftImage + " -- " + url.toString());
			return url;
		}
		return null;
	}

	public URL getLogoURL() {
		// The right image is preferred and the left image is used only when the right one is not
		// available.
		URL url = getRightImageURL();
		if (url == null) {
			url = getLeftImageURL();
		}
		return url;
	}

	public URL getRightImageURL() {
		if (rightImage != null && rightImage.length() > 0) return HeaderData.class.getResource(rightImage);
		return null;
	}

	public URL getWaterMarkURL() {
		if (watermark != null && watermark.length() > 0) return HeaderData.class.getResource(watermark);
		return null;
	}

	/**
	 * @return URL of the banner to put across the header area
	 */
	public URL getBanner() {
		if (banner == null || banner.length() == 0) return null;
		return HeaderData.class.getResource(banner);
	}

	/**
	 * @return Returns the address.
	 */
	public String getAddress1() {
		return address1;
	}

	public String getAddress2() {
		return address2;
	}

	public String getAddress3() {
		return address3;
	}

	public String getAddress4() {
		return address4;
	}

	/**
	 * @return Returns the vatNo.
	 */
	public String getVatNo() {
		return vatNo;
	}

	/**
	 * @return Returns the companyNo.
	 */
	public String getCompanyNo() {
		return companyNo;
	}

	/**
	 * @return Returns the vat and company numbers formatted text
	 */
	public String getVatNoAndCompanyNoText() {
		// With a blank company number, the VAT number is returned alone, without any label.
		if (Strings.isBlank(companyNo)) return vatNo;
		return "Vat No: " + vatNo + " Company No: " + companyNo;
	}

	/**
	 * @return Returns the email.
	 */
	public String getEmail() {
		return email;
	}

	/**
	 * @return Returns the web.
	 */
	public String getWeb() {
		return web;
	}

	/**
	 * @return the telephone
	 */
	public String getTelephone() {
		return telephone;
	}

	/**
	 * @return the fax
	 */
	public String getFax() {
		return fax;
	}

	/**
	 * @return the padding
	 */
	public String getPadding() {
		return padding;
	}

	/**
	 * @return true is when printed in a window that the address should be
	 *         placed in the footer
	 */
	public boolean isFooterAddress() {
		return footerAddress;
	}

	/**
	 * @param footerAddress true to set to be footer address window
	 */
	public void setFooterAddress(boolean footerAddress) {
		this.footerAddress = footerAddress;
	}

	/**
	 * @return the style
	 */
	public Style getStyle() {
		return style;
	}

	/**
	 * @return true if the logos should be showing.
	 */
	public boolean isShowLogos() {
		return showLogos;
	}

	/**
	 * @param showLogos the showLogos to set
	 */
	public void setShowLogos(boolean showLogos) {
		this.showLogos = showLogos;
	}

}
