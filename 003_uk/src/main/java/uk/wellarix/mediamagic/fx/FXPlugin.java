/*
 * Base for actions that are installed on a menu item or button and expose enabled and visible
 * bindings to the menu. Both bindings recompute when the current-user property changes, calling
 * the overridable isEnabled and isVisible, which return true by default. Static helpers rewrite
 * menu path strings.
 */
package uk.wellarix.mediamagic.fx;

import java.util.function.Consumer;

import javafx.beans.binding.BooleanBinding;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.MenuItem;

import org.slf4j.ext.XLogger;

import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.fx.plugins.FxMenu;
import uk.wellarix.mediamagic.fx.user.UserManagerFx;

public abstract class FXPlugin<C extends Node> implements FxMenu {
	private static final XLogger log = MLogger.xlog(FXPlugin.class);

	/**
	 * These field initialisers call overridable factory methods while the object is being built,
	 * before any subclass fields are set.
	 */
	private final BooleanBinding enabled = createEnabledBinding();
	private final BooleanBinding visible = createVisibleBinding();
	private final BooleanBinding disabled = enabled.not();

	protected BooleanBinding createEnabledBinding() {
		return new BooleanBinding() {{ bind(UserManagerFx.currentUserProperty()); }
			@Override protected boolean computeValue() {
				return isEnabled();
			}};
	}

	protected BooleanBinding createVisibleBinding() {
		return new BooleanBinding() {{ bind(UserManagerFx.currentUserProperty()); }
			@Override protected boolean computeValue() { return isVisible(); }};
	}

	@Override
	public BooleanBinding disableProperty() { return disabled; }

	@Override
	public BooleanBinding visibleProperty() {
		return visible;
	}

	/**
	 * The menu-item form passes the given root node to handle, while the button form passes the
	 * button itself.
	 */
	public void install(Node root, MenuItem control, Consumer<Node> showNode) {
		control.setOnAction(event -> handle(root, event, showNode));
	}

	public void install(ButtonBase control, Consumer<Node> showNode) {
		control.setOnAction(event -> handle(control, event, showNode));
	}

	public abstract void handle(Node root, ActionEvent event, Consumer<Node> showNode);

	public static String getName(String path) {
		// Returns the second comma-separated field after the last "{": "{File, _Open}" gives
		// "_Open". A path with no "{" makes substring throw.
		String s = path.substring(path.lastIndexOf("{"));
		return s.replaceFirst("\\{\\s*(.*?),\\s*(.*?)\\s*\\}", "$2");
	}

	public static String convertToFx(String old) {
		log.entry(old);
		String[] split = old.split("->");

		StringBuilder sb = new StringBuilder();
		for (String s : split) {
			// each segment has the form (group, name, mnemonic)
			String group = s.replaceFirst("\\(\\s*(.*?),\\s*(.*?),\\s*(.*?)\\s*\\)", "$1");
			String menuName = s.replaceFirst("\\(\\s*(.*?),\\s*(.*?),\\s*(.*?)\\s*\\)", "$2");
			String mnemonic = s.replaceFirst("\\(\\s*(.*?),\\s*(.*?),\\s*(.*?)\\s*\\)", "$3");

			// The mnemonic is matched as given, then in lower case, and an underscore is placed
			// before the first match: "(File, Open, O)" becomes "{File, _Open}" and "(Tools,
			// Options, p)" becomes "{Tools, O_ptions}".
			int i = menuName.indexOf(mnemonic);
			if (i < 0) {
				i = menuName.indexOf(mnemonic.toLowerCase());
			}

			sb.append("{").append(group).append(", ");

			if (i >= 0) {
				sb.append(menuName.substring(0, i)).append("_").append(menuName.substring(i));
			} else {
				sb.append(menuName);
			}

			sb.append("}->");
		}

		// Drops the trailing "->" left after the last segment, giving "{File, _Open}->{Tools,
		// O_ptions}".
		sb.delete(sb.length() - 2, sb.length());

		log.exit(sb);
		return sb.toString();
	}

	public boolean isEnabled() { return true; }
	public boolean isVisible() { return true; }

	@Override
	public String toString() {
		return getPath();
	}
}
