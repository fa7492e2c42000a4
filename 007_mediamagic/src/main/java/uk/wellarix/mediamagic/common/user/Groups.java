/*
 * Group names held as string constants. Interface fields are implicitly public static final, so
 * any class can read them through Groups. The nested classes keep each department's names
 * together, and the arrays collect several names in one value.
 */
package uk.wellarix.mediamagic.common.user;

public interface Groups {

	final static String ALPHA = "ALPHA";
	final static String BETA = "BETA";

	public static class Sales {
		public static final String ROOT = "SALES_ROOT";
		public static final String ADMIN = "SALES_ADMIN";
		public static final String SUPER = "SALES_SUPER";
		public static final String USER = "SALES_USER";
		public static final String READONLY = "SALES_READONLY";
		/**
		 * Its value has no SALES_ prefix, unlike the other names in this class.
		 */
		public static final String BULK_INVOICE = "BULK_INVOICE";
	}

	/**
	 * Lists the four sales ranks from USER to ROOT; READONLY and BULK_INVOICE are left out.
	 */
	final static String[] ALL_SALES = {
		Sales.USER,
		Sales.SUPER,
		Sales.ADMIN,
		Sales.ROOT,
	};

	public static class Accounts {
		public static final String READ_ONLY = "ACCOUNTS_READONLY";
		public static final String USER = "ACCOUNTS_USER";
		public static final String SUPER = "ACCOUNTS_SUPER";
		public static final String ADMIN = "ACCOUNTS_ADMIN";
	}
	final static String[] ACCOUNTS_ALL = {
		Accounts.READ_ONLY,
		Accounts.USER,
		Accounts.SUPER,
		Accounts.ADMIN,
	};

	/**
	 * Same as ACCOUNTS_ALL but without READ_ONLY.
	 */
	final static String[] ACCOUNTS_USERS = {
		Accounts.USER,
		Accounts.SUPER,
		Accounts.ADMIN,
	};

	final static String REPORTS = "REPORTS";
	final static String REPORTS_MENU = "REPORTS_MENU";

	final static String END_OF_DAY = "END_OF_DAY";
	final static String BANKING = "BANKING";
	/**
	 * The constant's name and its value differ: the stored string is EXPORT.
	 */
	final static String EXPORT_DATA = "EXPORT";
	final static String BACKUP = "BACKUP";
	final static String NO_AUTO_LOGOUT = "NO_AUTO_LOGOUT";
	final static String OPEN_TILL = "OPEN_TILL";
	final static String UNPAID = "UNPAID";
}
