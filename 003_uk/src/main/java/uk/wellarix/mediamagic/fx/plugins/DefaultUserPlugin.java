/*
 * Menu entry under Settings that switches to the default user. If no user name is set afterwards,
 * meaning null or empty, it opens the initial login on the window of the source's scene.
 */
package uk.wellarix.mediamagic.fx.plugins;

import java.util.function.Function;

import javafx.scene.Node;
import javafx.scene.Parent;

import uk.wellarix.mediamagic.fx.FxMainMenuPlugin;
import uk.wellarix.mediamagic.fx.flow.ApplicationContext;
import uk.wellarix.mediamagic.user.UserManager;

/**
 * Sets the default user, asking for a login if no user is set afterwards.
 */
public class DefaultUserPlugin extends FxMainMenuPlugin {

	@Override
	public String getPath() {
		return "{ZZZZ, _Settings}->{1, _Default User}";
	}

	@Override
	public void handle(ApplicationContext context, Parent source, Function<Node, Runnable> showNode) {
		UserManager.get().switchToDefaultUser();
		String user = UserManager.getUser();
		if(user == null || user.length() == 0){
			SwitchUserPlugin.initialLogin(source.getScene().getWindow());
		}
	}

}
