package uk.wellarix.mediamagic.plugin;

import java.util.Comparator;

import javax.swing.Action;

/**
 * Defines an extension point, a class which can be hosted by another class along side normal plugins.
 * 
 */
public interface ExtensionPoint
{
    public interface Toolbar extends Action, ExtensionPoint
    {
        // orders toolbar actions by their action command
        public static final Comparator<Toolbar> COMPATATOR = new Comparator<Toolbar>() {
            public int compare(final Toolbar o1, final Toolbar o2) {
                // Action commands are cast to String, so a non-String value throws
                // ClassCastException; a missing command sorts after every present one.
                return Comparator.nullsLast(Comparator.<String>naturalOrder()).compare((String) o1.getValue(Action.ACTION_COMMAND_KEY), (String) o2.getValue(Action.ACTION_COMMAND_KEY));
            }
        };

    }

    public interface Menu extends Action, ExtensionPoint
    {
        /**
         * Matches "(key, title, value)" and captures the three parts. Spaces after each comma and
         * before ")" are dropped, but spaces before a comma are kept: "( a, b, c )" gives "a",
         * "b", "c", while "(a ,b,c)" gives "a " as the first group.
         */
        public String SUB_MENU_SYNTAX = "\\(\\s*(.*?),\\s*(.*?),\\s*(.*?)\\s*\\)";

        // Contains a group for this menu, and a optional priority subMenu.
        // The group looks like.
        //
        // (key,title,value)

        // key for locating a menu item
        public static final String PLUGIN_NAME = "PLUGIN.NAME";

        // key for visible state of a menu option
        public static final String GROUP_VISIBLE = "PLUGIN.VISIBLE";
        // key for enabled state of a menu option
        public static final String GROUP_ENABLE = "PLUGIN.EXECUTE";

        // the following flags are set by a set and they override all restrictions.
        // if present and null all restricitions are removed
        // if object is a set they must have a boolean (this value only, children are
        // processed as normal) or the visitor is not processed.
        public static final String SET_EXECUTE = "PLUGIN.EXECUTE_OVERRIDE";
        public static final String SET_VISIBLE = "PLUGIN.VISIBLE_OVERRIDE";

        // if object is a boolean and set to true only root user can access this plugin
        // if object is a set they must have one or more of this value only else they never can evaluate to true.
        public static final String[] ROOT_USER_ONLY = new String[] { "PLUGIN.ROOTUSER.ONLY" };

        /**
         * Same ordering as the Toolbar comparator, but keyed on PLUGIN_NAME: names compare as
         * Strings, and unnamed menus sort last.
         */
        public static final Comparator<Menu> COMPATATOR = new Comparator<Menu>() {
            public int compare(final Menu o1, final Menu o2) {
                final String o1s = (String) (o1.getValue(PLUGIN_NAME));
                final String o2s = (String) (o2.getValue(PLUGIN_NAME));
                if ((o1s == null) && (o2s == null))
                {
                    return 0;
                }
                if (o1s == null)
                {
                    return 1;
                }
                if (o2s == null)
                {
                    return -1;
                }
                return o1s.compareTo(o2s);
            }
        };
    }
}
