package uk.wellarix.mediamagic.common.data;

/**
 * Keys under which settings are looked up; each value is the key string, not the setting itself.
 * Keys are grouped by prefix: global., local., license. and hidden.
 */
public class MagicConstants {

	public static final String DEFAULT_CURRENCY = "global.options.default_currency"; // default currency on live grid
	public static final String PRINT_POWERED_BY = "global.options.powered_by"; // "Powered by" message on print outs.
	public static final String PDF_PRINTING = "global.options.use_pdf_printing";     // false or true  
			
	public static final String DISABLE_MENU_SHORTCUTS = "global.disable_menu_shortcuts"; // false or true  
	
	public static final String TERMINAL = "local.default_terminal"; // terminal settings
	public static final String LOGIN_CLOCK_IN = "global.login_clock_in"; // false or true 
	public static final String STRICT_USER_MANAGEMENT = "global.strict_user_management"; // false or true 
	public static final String DEFAULT_USER = "local.default_user"; // Default username
	
	
	public static final String DEFAULT_SEARCH_OP = "global.default_search_op";

	public static final String FILE_STORE_ROOT = "local.filestore.root"; // Location of the image files
	public static final String FILE_STORE_STOCK_IMAGES = "local.filestore.stock_images"; // Location of the stock images

	/**
	 * The key counts months, as in year_end_month.
	 */
	public static final String YEAR_ENDING = "global.sales.year_end_month"; // MONTHS. 
	
	
	public static final String SHORTCUT_NEW = "local.shortcuts.new"; // Main screen buttons
	public static final String SHORTCUT_EDIT = "local.shortcuts.edit"; // Main screen buttons
	public static final String SHORTCUT_DELETE = "local.shortcuts.delete"; // Main screen buttons
	public static final String SHORTCUT_EXIT = "local.shortcuts.exit"; // Main screen buttons
	public static final String SHORTCUT_SAVE = "local.shortcuts.save"; // Main screen buttons

	public static final String SHORTCUT_INSERT_ROW = "local.shortcuts.insert_row"; // buttons in the table editor.
	public static final String SHORTCUT_DELETE_ROW = "local.shortcuts.delete_row"; // buttons in the table editor
	public static final String SHORTCUT_REFRESH = "local.shortcuts.refresh"; // buttons in the table editor

	public static final String SHORTCUT_SELECT_ALL = "local.shortcuts.select_all"; // buttons in the table editor
	
	public static final String SHORTCUT_SHOW_ALL = "local.shortcuts.show_all"; // buttons in the table editor
	public static final String SHORTCUT_SEARCH = "local.shortcuts.search"; // buttons in the table editor
	
    public static final String IDLE_TIMEOUT = "global.user.idle_time_out"; // Timeout on inactivity 
	
	public static final String SMS_URL = "global.sms_url";

	public static final String EMAIL_REPLY_TO_ADDRESS = "global.email.reply_to_address"; // Default email reply to
	public static final String EMAIL_SIGNATURE = "global.email.signature"; // Path to email signature files
	public static final String EMAIL_COPY_OUTGOING = "global.email.copy_outgoing"; // Send a copy to the originator
	public static final String  EMAIL_ALWAYS_HTML = "global.email.always_html"; // send everything as HTML

	public static final String SMTP_ENABLE = "global.email.smtp_enable"; // enable SMTP
	public static final String SMTP_HOST = "global.email.smtp_host"; // Host name or address of SMTP mail host
	public static final String SMTP_PORT = "global.email.smtp_port"; // Port number of host.
	public static final String SMTP_USER = "global.email.smtp_username"; // Username of sender
	public static final String SMTP_PASS = "global.email.smtp_password"; // Password of sender
	/**
	 * Like the other SMTP settings, this sits under global.email.
	 */
	public static final String SMTP_SECURITY = "global.email.smtp_security"; 
	
	
	/**
	 * The company details and the LICENCED_* values share the license. prefix.
	 */
	public static final String COMPANY_NAME = "license.name";
	public static final String COMPANY_ADDRESS_1 = "license.address1";
	public static final String COMPANY_ADDRESS_2 = "license.address2";
	public static final String COMPANY_ADDRESS_3 = "license.address3";
	public static final String COMPANY_ADDRESS_4= "license.address4";
	public static final String COMPANY_EMAIL = "license.email";
	public static final String COMPANY_WWW = "license.www";
	public static final String COMPANY_VAT = "license.vat";
	public static final String COMPANY_TEL = "license.telephone";
	public static final String COMPANY_FAX = "license.fax";
	public static final String COMPANY_EORI = "license.eori";
	public static final String COMPANY_LEFT_IMAGE = "license.leftimage";
	public static final String COMPANY_RIGHT_IMAGE = "license.rightimage";
	public static final String COMPANY_ALLOW_HEADERLESS = "license.headerless";
	public static final String LICENCED_UID = "license.uid";
	public static final String LICENCED_EXPIRES = "license.expire";
	public static final String LICENCED_TERMINALS = "license.terminals";
	public static final String LICENCED_LEASES = "license.leases";
	
	// THEMES
    public static final String OPTION_DEFAULT_THEME = "local.options.default_theme";

	// UI extras 
	public static final String SHOW_DESKTOP_LOGO = "global.options.show_desktop_logo";
	public static final String DATABASE_UPDATE_LOG = "global.options.database_update_log";

	// POS entry
	public static final String POS_ENTRY = "global.pos";
	
	// POS devices
	public static final String POS_DEVICE_SCANNER_PARAMETERS = "hidden.barcode_parameters";
	/**
	 * Each device has its own local.devices key; the scanner parameters sit apart under hidden.
	 */
	public static final String POS_DEVICE_SCANNER = "local.devices.scanner";
	public static final String POS_DEVICE_CASH_DRAWER = "local.devices.cash_drawer";
	public static final String POS_DEVICE_POS_PRINTER = "local.devices.pos_printer";
	public static final String POS_DEVICE_TLP = "local.devices.tlp";
	public static final String POS_DEVICE_CUSTOMER_DISPLAY = "local.devices.customer_display";

	//printer settings
	public static final String PAGE_PRINTER = "local.printers.page_printer";

	/**
	 * The page font is global while the page printer is local.
	 */
	public static final String PAGE_FONT = "global.printers.page_font";

	/**
	 * The local margins mirror the global ones below under the same names, differing only in
	 * prefix.
	 */
	public static final String LOCAL_PRINT_LEFT_MARGIN = "local.print.left_margin";
	public static final String LOCAL_PRINT_RIGHT_MARGIN = "local.print.right_margin";
	public static final String LOCAL_PRINT_TOP_MARGIN = "local.print.top_margin";
	public static final String LOCAL_PRINT_BOTTOM_MARGIN = "local.print.bottom_margin";

	public static final String PRINT_LEFT_MARGIN = "global.print.left_margin";
	public static final String PRINT_RIGHT_MARGIN = "global.print.right_margin";
	public static final String PRINT_TOP_MARGIN = "global.print.top_margin";
	public static final String PRINT_BOTTOM_MARGIN = "global.print.bottom_margin";
	
	/**
	 * Shading, watermark and odd row density share the global.print prefix with the margins.
	 */
	public static final String TABLE_ROW_SHADING = "global.print.table_shading";

	public static final String WATERMARK_DENSITY = "global.print.watermark";

	public static final String TABLE_ODD_ROW_DENSITY = "global.print.odd_row_shade";

	
}
