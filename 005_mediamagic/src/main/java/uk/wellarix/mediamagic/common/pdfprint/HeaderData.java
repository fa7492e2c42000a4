/*
 * Holds the letterhead details for printed documents: business name, four address lines, contact
 * numbers, tax and company numbers, and image resource paths. setIdentity is where the details are
 * filled in. It copies them from the licensed trading-as record, or writes fixed placeholder text
 * when the license check fails, so the string getters return null until it has been called. The
 * get...URL methods turn the stored image paths into resource URLs when called.
 */
package uk.wellarix.mediamagic.common.pdfprint;

import java.net.URL;

import uk.wellarix.mediamagic.common.crypto.LicenseManager;
import uk.wellarix.mediamagic.core.utils.Strings;
import uk.wellarix.mediamagic.sql.MagicProperties;

public class HeaderData {

	public enum Style {
		NONE, STANDARD, COMPACT, HEADER_LESS, ULTRA, HEADER_LESS_BOTTOM, HEADER_LESS_SHORT
	}

	private static final long serialVersionUID = 6890982635900467863L;

	/**
	 * Maps an identity number to a property prefix. 0 always gives "license". Any other n gives
	 * "license.n" only when a "license.n.name" property exists, and "license" otherwise; for
	 * example 2 gives "license.2" only if "license.2.name" is defined.
	 */
	public static String getIdentity(int no) {
		if (no == 0) {
			return "license";
		}
		String idName = "license." + no;
		if (MagicProperties.propertyExists(idName + ".name")) {
			return idName;
		}
		return "license";
	}

	protected boolean showLogos;
	protected String leftImage;
	protected String rightImage;
	protected String banner;
	protected String watermark;
	protected String businessName;
	protected String address1;
	protected String address2;
	protected String address3;
	protected String address4;
	protected String vatNo;
	protected String companyNo;
	protected String email;
	protected String web;
	protected String telephone;
	protected String fax;
	protected String padding;
	protected boolean footerAddress = false;
	private int identity = 0;
	protected Style style;

	public int getIdentity() {
		return identity;
	}

	/**
	 * Turns null into "" while license fields are copied, so getters return "" rather than null
	 * for those values.
	 */
	public String fix(final String s) {
		return s == null ? "" : s;
	}

	/**
	 * Stores the number and refills the letterhead fields; values are copied here, so later
	 * license changes are not seen until this is called again.
	 */
	public void setIdentity(int identity) {
		this.identity = identity;
		if (LicenseManager.good()) {
			// An identity with no trading-as entry falls back to the main one, so an unknown
			// number prints the main business details.
			final LicenseManager.TradingAs tradingAs = LicenseManager.get(identity).orElseGet(LicenseManager::getMain);
			businessName = fix(tradingAs.name());
			address1 = fix(tradingAs.address1());
			address2 = fix(tradingAs.address2());
			address3 = fix(tradingAs.address3());
			address4 = fix(tradingAs.address4());
			email = fix(tradingAs.email());
			web = fix(tradingAs.www());
			vatNo = fix(tradingAs.vatNo());
			companyNo = fix(tradingAs.companyNo());
			// Telephone is built by joining the main number and its extra part with a space, not
			// through fix.
			telephone = Strings.join(" ", tradingAs.telephone(), tradingAs.telephoneExtra());
			fax = fix(tradingAs.fax());
			leftImage = fix(tradingAs.leftImage());
			rightImage = fix(tradingAs.rightImage());
			banner = fix(tradingAs.banner());
			watermark = null;
			padding = null;
		} else {
			// unlicensed fallback details
			businessName = "Example Vendor Ltd";
			address1 = "1 Sample Street";
			address2 = "Sampleton";
			address3 = "Exampleshire";
			address4 = "AB1 2CD";
			// The VAT and fax slots carry a renewal notice, so it shows wherever the header prints
			// those fields.
			vatNo = "RENEW YOUR LICENSE";
			companyNo = "";
			telephone = "Tel: (01632) 960000";
			fax = "RENEW YOUR LICENSE";
			email = "license@vendor.example";
			web = "www.vendor.example";
			leftImage = "";
			rightImage = "";
			banner = null;
			watermark = null;
		}
	}

	public String getBusinessName() {
		return businessName;
	}


	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	public String getLeftImage() {
		return leftImage;
	}

	public String getRightImage() {
		return rightImage;
	}

	/**
	 * Class.getResource resolves a path without a leading slash relative to this class's package;
	 * the result is null for a null or empty path or a missing resource.
	 */
	public URL getLeftImageURL() {
		if (leftImage == null || leftImage.length() <= 0) {
			return null;
		}
		URL url = HeaderData.class.getResource(leftImage);
		if (url != null) {
			System.out.println("URL LEFT: " + leftImage + " -- " + url.toString());
		}

		return url;
	}

	/**
	 * Prefers the right image and falls back to the left only when the right gives no URL.
	 */
	public URL getLogoURL() {
		URL url = getRightImageURL();
		if (url == null) {
			url = getLeftImageURL();
		}
		return url;
	}

	public URL getRightImageURL() {
		if (rightImage == null || rightImage.length() <= 0) {
			return null;
		}
		return HeaderData.class.getResource(rightImage);
	}

	public URL getWaterMarkURL() {
		if (watermark == null || watermark.length() <= 0) {
			return null;
		}
		return HeaderData.class.getResource(watermark);
	}

	public URL getBanner() {
		if (banner == null || banner.length() == 0) {
			return null;
		}
		return HeaderData.class.getResource(banner);
	}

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

	public String getVatNo() {
		return vatNo;
	}

	public String getCompanyNo() {
		return companyNo;
	}

	/**
	 * Leaves out the company part when companyNo is blank: vatNo "123" with companyNo "" gives
	 * "VAT No: 123", and with "456" gives "VAT No: 123 Company No: 456".
	 */
	public String getVatNoAndCompanyNoText() {
		if (Strings.isBlank(companyNo)) {
			return "VAT No: " + vatNo;
		}
		return "VAT No: " + vatNo + " Company No: " + companyNo;
	}

	public String getEmail() {
		return email;
	}

	public String getWeb() {
		return web;
	}

	public String getTelephone() {
		return telephone;
	}

	public String getFax() {
		return fax;
	}

	public String getPadding() {
		return padding;
	}

	public boolean isFooterAddress() {
		return footerAddress;
	}

	public void setFooterAddress(boolean footerAddress) {
		this.footerAddress = footerAddress;
	}

	public Style getStyle() {
		return style;
	}

	public boolean isShowLogos() {
		return showLogos;
	}

	public void setShowLogos(boolean showLogos) {
		this.showLogos = showLogos;
	}

}
