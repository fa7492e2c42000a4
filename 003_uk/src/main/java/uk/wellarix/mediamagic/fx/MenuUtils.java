/*
 * Builds a JavaFX menu bar from FxMenu plugins whose paths are '->'-separated segments such as
 * "{10, File}->Open". buildMenu sorts the plugins with FxMenu.COMPATATOR, then for each one walks
 * the menus named by the segments, reusing a menu whose text matches and creating it otherwise.
 * The plugin is installed on a new leaf MenuItem using the context, parent and showNode held by
 * this instance. A separator is inserted when a plugin's group differs from the previous plugin's
 * group.
 */
package uk.wellarix.mediamagic.fx;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.fx.flow.ApplicationContext;
import uk.wellarix.mediamagic.fx.plugins.FxMenu;

public class MenuUtils {

	private static final Logger log = MLogger.log(MenuUtils.class);

	private ApplicationContext context;
	private Parent parent;
	private Function<Node, Runnable> showNode;

	public MenuUtils(ApplicationContext context, Parent parent, Function<Node, Runnable> showNode) {
		this.context = context;
		this.parent = parent;
		this.showNode = showNode;
	}

	/**
	 * Collections.sort reorders the caller's list in place, so it must be mutable. A failure on
	 * one plugin is logged and skipped, so the remaining plugins still appear.
	 */
	public static void buildMenu(ApplicationContext context, MenuBar menuBar, List<? extends FxMenu> actions,
			Function<Node, Runnable> showNode) {
		MenuUtils menuUtils = new MenuUtils(context, menuBar, showNode);
		if (actions == null) {
			return;
		}

		Collections.sort(actions, FxMenu.COMPATATOR);

		String last = null;

		for (FxMenu action : actions) {
			try {
				String name = action.getPath();
				String group = getMenuGroup(name);

				menuUtils.makeRunnerMenu(name, menuBar, action, isNextGroup(last, group));
				last = group;
			} catch (Exception e) {
				log.error("", e);
			}
		}

	}

	/**
	 * Groups count as the same when either one is a prefix of the other. Example: old "a" and new
	 * "a->x" stay together, while old "a->b" and new "a->c" start a new group. A null old group,
	 * for the first plugin, always counts as new.
	 */
	public static boolean isNextGroup(String oldGroup, String newGroup) {
		return oldGroup == null || (!oldGroup.startsWith(newGroup) && !newGroup.startsWith(oldGroup));
	}

	/**
	 * Replaces every '{group, label}' token with just its group. Example: "{10, File}->{20, Open}"
	 * becomes "10->20"; segments without braces stay as written.
	 */
	public static String getMenuGroup(String menuPath) {
		return menuPath.replaceAll("\\{\\s*(.*?),\\s*(.*?)\\s*\\}", "$1");
	}

	/**
	 * Top-level step. A path with no '->' is rejected because entries on the bar must be menus,
	 * not items. The split uses a limit of 2, so only the first '->' splits and the rest of the
	 * path is handled recursively.
	 */
	public MenuItem makeRunnerMenu(String path, MenuBar menuBar, FxMenu action, boolean newGroup) {

		String[] menus = path.split("->", 2);
		switch (menus.length) {
		case 1:
			throw new IllegalStateException("Illeagal menu item in bar " + action.toString());
		case 2:
			Menu next = null;
			// Keeps only the label of the first token. Example: "{10, File}" becomes "File"; plain
			// text stays unchanged.
			String menuName = menus[0].replaceFirst("\\{\\s*(.*?),\\s*(.*?)\\s*\\}", "$2");
			for (Menu menu : menuBar.getMenus()) {
				if ((next == null) && menu.getText().equals(menuName)) {
					next = menu;
				}
			}
			if (next == null) {
				next = new Menu(menuName);
				menuBar.getMenus().add(next);
			}
			return makeRunnerMenu(menus[1], next, action, newGroup);
		default:
			throw new IllegalStateException("The menus have been split into more than two peices.");
		}

	}

	/**
	 * Recursive step below a menu. A single remaining segment becomes the leaf MenuItem the plugin
	 * is installed on. Otherwise a child Menu with the matching label is reused or created, and
	 * recursion continues with the rest of the path.
	 */
	public MenuItem makeRunnerMenu(String path, Menu parentMenu, FxMenu action, boolean newGroup) {

		String[] menus = path.split("->", 2);
		String menuName = menus[0].replaceFirst("\\{\\s*(.*?),\\s*(.*?)\\s*\\}", "$2");

		switch (menus.length) {
		case 1:
			MenuItem item = new MenuItem(menuName);
			action.install(context, parent, item, showNode);
			// A separator is added only when the group changed and the menu already has entries,
			// so no menu starts with a separator.
			if (newGroup && parentMenu.getItems().size() > 0) {
				parentMenu.getItems().add(new SeparatorMenuItem());
			}
			parentMenu.getItems().add(item);
			return item;

		case 2:
			Menu next = null;

			for (MenuItem mi : parentMenu.getItems()) {
				if (mi instanceof Menu) {
					Menu menu = (Menu) mi;
					if ((next == null) && menu.getText().equals(menuName)) {
						next = menu;
					}
				}
			}

			// A reused submenu never gets a separator; only a newly created one can be preceded by
			// one. newGroup is passed down, so the leaf level can add a separator too.
			if (next == null) {
				next = new Menu(menuName);
				if (newGroup && parentMenu.getItems().size() > 0) {
					parentMenu.getItems().add(new SeparatorMenuItem());
				}
				parentMenu.getItems().add(next);
			}

			return makeRunnerMenu(menus[1], next, action, newGroup);

		default:
			throw new IllegalStateException("The menus have been split into more than two peices.");
		}
	}

}
