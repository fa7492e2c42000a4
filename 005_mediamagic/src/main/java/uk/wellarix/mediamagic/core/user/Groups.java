/*
 * Names the user groups as plain strings, both as single constants and as arrays of groups that
 * satisfy one check. The arrays fit the requiredGroups parameter of UserManagerBase.isGroupMember,
 * where a user passes if they belong to any listed group. Each array therefore lists its level and
 * every higher level.
 */
package uk.wellarix.mediamagic.core.user;

public interface Groups {

	/**
	 * SALES_USER, SALES_SUPER, SALES_ADMIN and SALES_ROOT all pass this check, but SALES_READONLY
	 * does not.
	 */
	public static final String[] SALES_USERS = new String[]{"SALES_USER", "SALES_SUPER", "SALES_ADMIN", "SALES_ROOT"};
	public static final String[] SALES_SUPERS = new String[]{"SALES_SUPER", "SALES_ADMIN", "SALES_ROOT"};
	public static final String[] SALES_ADMINS = new String[]{"SALES_ADMIN", "SALES_ROOT"};
	public static final String[] SALES_NET_PRICE_CHANGE_GROUPS = new String[]{"NET_PRICE_CHANGE", "SALES_SUPER", "SALES_ADMIN", "SALES_ROOT"};
	/**
	 * EVERYONE makes isGroupMember pass for any non-null group set, unless the user holds an
	 * explicit "-" denial of a listed group.
	 */
	public static final String[] SALES_BELOW_MIN_PRICE 	= new String[]{"EVERYONE", "BELOW_MIN_PRICE"};

	/**
	 * ACCOUNTS_READONLY is listed here but left out of ACCOUNTS_USERS, so read-only users pass
	 * only the broader check.
	 */
	public static final String[] ACCOUNTS_ALL = new String[]{"BOOK_KEEPER", "ACCOUNTS_READONLY",  "ACCOUNTS_USER", "ACCOUNTS_SUPER", "ACCOUNTS_ADMIN"};
	public static final String[] ACCOUNTS_USERS = new String[]{"BOOK_KEEPER", "ACCOUNTS_USER", "ACCOUNTS_SUPER", "ACCOUNTS_ADMIN"};

	public static final String REPORTS = "REPORTS";
	public static final String REPORTS_MENU = "REPORTS_MENU";

	public static final String NO_AUTO_LOGOUT = "NO_AUTO_LOGOUT";


	public static interface Sales {
		String ROOT		 		= "SALES_ROOT";
		String ADMIN 	 		= "SALES_ADMIN";
		String SUPER			= "SALES_SUPER";
		String USER	 			= "SALES_USER";
		String READONLY	 		= "SALES_READONLY";
		String BULK_INVOICE		= "BULK_INVOICE";
		String POD		 		= "POD";
		String NET_PRICE_CHANGE	= "NET_PRICE_CHANGE";
		String BELOW_MIN_PRICE	= "BELOW_MIN_PRICE";
		String UNPAID 			= "UNPAID";
		String OPEN_TILL 		= "OPEN_TILL";
		String END_OF_DAY 		= "END_OF_DAY";
 	}

	public static interface BookKeeping {
		String BOOK_KEEPER = "BOOK_KEEPER";
		String BANKING = "BANKING";
	}

	public static interface Accounts {
		String READ_ONLY= "ACCOUNTS_READONLY";
		String USER 	= "ACCOUNTS_USER";
		String SUPER 	= "ACCOUNTS_SUPER";
		String ADMIN 	= "ACCOUNTS_ADMIN";
 	}

	public static interface Stock {
		String STOCK_ADMIN	 	 = "STOCK_ADMIN";
		String STOCK_SUPER	 	 = "STOCK_SUPER";
		String STOCK_USER 	 	 = "STOCK_USER";
		String STOCK_READONLY 	 = "STOCK_READONLY";
		String STOCK_ADJUST		 = "STOCK_ADJUST";
		String STOCK_BUYER	 	 = "STOCK_BUYER";
		String STOCK_GOODS_IN	 = "STOCK_GOODS_IN";
		String STOCK_COSTS		 = "STOCK_COSTS";
		String BACKORDER_ADMIN	 = "BACKORDER_ADMIN";
		/**
		 * The stored value is "PROJ_COST", not the constant's name, and group lookups match on the
		 * value.
		 */
		String STOCK_PROJECTED_COST 	 = "PROJ_COST";
 	}

	/**
	 * BETA and ADMIN carry the same strings as UserManagerBase.BETA_USER and ADMIN_GROUP.
	 */
	public static interface Admin {
		String BETA 	= "BETA"; // Enable experimental features
		String ALPHA 	= "ALPHA"; // Enable experimental features that are under development
		String EXPORT_DATA = "EXPORT";
		String EXPORT_SALES = "EXPORT_SALES";
		String EXPORT_ORDERS = "EXPORT_ORDERS";
		String BACKUP 		= "BACKUP";
		String ADMIN 	= "ADMIN";
	}

	public static interface GEMINIO {
		public final static String REP_ONLY = "GEMINIO_REP_ONLY";
	}

}
