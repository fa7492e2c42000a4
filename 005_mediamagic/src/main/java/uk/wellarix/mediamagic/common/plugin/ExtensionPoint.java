package uk.wellarix.mediamagic.common.plugin;

import java.util.Comparator;

import javax.swing.Action;

/**
 * This interface identifies classes as being plugins in the pluggin system
 * 
 */
public interface ExtensionPoint {

	/**
	 * In the marker interface to be implemented by classes that want to
	 * contribute to the main menu
	 * 
	 * available attributes
	 * 
	 * PLUGIN.NAME -> The name of the module that contributes the menu (used to
	 * order the menu items) PLUGIN.VISIBLE -> true iff the menu is currently
	 * visible PLUGIN.EXECUTE -> true iff the menu is executable
	 * PLUGIN.EXECUTE_OVERRIDE -> true iff the menu execution is overridden by
	 * the user PLUGIN.VISIBLE_OVERRIDE -> true iff the menu visibility is
	 * overridden by the user
	 * 
	 * Sub menu nodes are written in the form '(&lt;Menu1 Name&gt;,&lt;Menu2
	 * Name&gt;,&lt;Menu3 Name&gt;)'.
	 * 
	 */
	public interface Menu extends Action, ExtensionPoint {
		/**
		 * regular expression to parse out the menu nodes
		 */
		public static final String SUB_MENU_SYNTAX = "\\(\\s*(.*?),\\s*(.*?),\\s*(.*?)\\s*\\)";

		/**
		 * Module name value
		 */
		public static final String PLUGIN_NAME = "PLUGIN.NAME";

		/**
		 * group visible attribute key value
		 */
		public static final String GROUP_VISIBLE = "PLUGIN.VISIBLE";

		/**
		 * group execution group attribute key
		 */
		public static final String GROUP_ENABLE = "PLUGIN.EXECUTE";

		/**
		 * set override execution group attribute key
		 */
		public static final String SET_EXECUTE = "PLUGIN.EXECUTE_OVERRIDE";

		/**
		 * set override visibility attribute key
		 */
		public static final String SET_VISIBLE = "PLUGIN.VISIBLE_OVERRIDE";

		/**
		 * Root user only
		 */
		public static final String[] ROOT_USER_ONLY = new String[] { "PLUGIN.ROOTUSER.ONLY" };

		/**
		 * Comparator for ordering of Menu entries
		 */
		public static final Comparator<Menu> COMPATATOR = new Comparator<Menu>() {

			@Override
			public int compare(Menu o1, Menu o2) {
				// Entries without PLUGIN_NAME sort after named ones, and two unnamed entries
				// compare equal. For example, "alpha" comes before "beta", which comes before an
				// entry with no name. A value that is not a String throws ClassCastException.
				String o1s = (String) o1.getValue(PLUGIN_NAME);
				String o2s = (String) o2.getValue(PLUGIN_NAME);

				if (o1s == null && o2s == null) {
					return 0;
				}

				if (o1s == null) {
					return 1;
				}

				if (o2s == null) {
					return -1;
				}

				return o1s.compareTo(o2s);
			}
		};
	}

	/**
	 * In the marker interface to be implemented by classes that want to
	 * contribute to the main toolbar
	 * 
	 */
	public interface Toolbar extends Action, ExtensionPoint {

		/**
		 * Comparator for ordering of Toolbar entries
		 */
		public static final Comparator<Toolbar> COMPATATOR = new Comparator<Toolbar>() {

			@Override
			public int compare(Toolbar o1, Toolbar o2) {
				// Entries are ordered by ACTION_COMMAND_KEY, and a null command sorts last. As
				// with Menu, a value that is not a String throws ClassCastException.
				return Comparator.<String>nullsLast(Comparator.naturalOrder())
						.compare((String) o1.getValue(Action.ACTION_COMMAND_KEY), (String) o2.getValue(Action.ACTION_COMMAND_KEY));
			}
		};
	}

}
