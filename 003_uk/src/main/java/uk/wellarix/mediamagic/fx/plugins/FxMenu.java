/*
 * Contract for main-menu extension points. A path string places each entry, two bindings drive
 * visibility and the disabled state, install attaches the entry to a menu item or a button, and
 * handle runs its action. The shared comparator orders entries by path with underscores removed.
 */
package uk.wellarix.mediamagic.fx.plugins;

import java.util.Comparator;
import java.util.function.Function;

import javafx.beans.binding.BooleanBinding;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.MenuItem;

import uk.wellarix.mediamagic.fx.flow.ApplicationContext;
import uk.wellarix.mediamagic.common.plugin.ExtensionPoint;

public interface FxMenu extends ExtensionPoint {

	/**
	 * Matches one "{first, second}" path segment and captures both parts. For example, "{ZZZZ,
	 * _Settings}" gives "ZZZZ" and "_Settings".
	 */
	public static final String SUB_MENU_SYNTAX = "\\{\\s*(.*?),\\s*(.*?)\\s*\\}";

	/**
	 * Removing underscores keeps mnemonic markers out of the ordering. For example, "{1,
	 * _Reports}" becomes "{1, Reports}" and sorts before "{ZZZZ, Settings}" because '1' precedes
	 * 'Z'.
	 */
	public static final Comparator<FxMenu> COMPATATOR = new Comparator<FxMenu>() {

		@Override
		public int compare(FxMenu o1, FxMenu o2) {
			String o1s = o1.getPath().replace("_","");
			String o2s = o2.getPath().replace("_","");
			if (o1s == null && o2s == null) {
				return 0;
			} else if (o1s == null) {
				return 1;
			} else if (o2s == null) {
				return -1;
			}
			return o1s.compareTo(o2s);
		}
	};

	public String getPath();

	public BooleanBinding visibleProperty();

	public BooleanBinding disableProperty();

	void install(ApplicationContext context, Parent source, MenuItem menuItem, Function<Node, Runnable> showNode);

	void install(ApplicationContext context, ButtonBase button, Function<Node, Runnable> showNode);

	public void handle(ApplicationContext context, Parent source, Function<Node, Runnable> showNode);

}
