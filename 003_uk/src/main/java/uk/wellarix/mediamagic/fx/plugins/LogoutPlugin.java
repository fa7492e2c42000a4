/*
 * Logout entry under Settings. It runs UserManager's logout inside an MTask and opens the initial
 * login on the source's window once the task completes.
 */
package uk.wellarix.mediamagic.fx.plugins;

import java.util.function.Function;

import javafx.scene.Node;
import javafx.scene.Parent;

import uk.wellarix.mediamagic.fx.FxMainMenuPlugin;
import uk.wellarix.mediamagic.fx.concurrent.MTask;
import uk.wellarix.mediamagic.fx.flow.ApplicationContext;
import uk.wellarix.mediamagic.user.UserManager;

public class LogoutPlugin extends FxMainMenuPlugin {
	@Override
	public String getPath() {
		return "{ZZZZ, _Settings}->{1, _Logout}";
	}

	@Override
	public void handle(ApplicationContext context, Parent source, Function<Node, Runnable> showNode) {
		
		MTask<?> t = new MTask<Object>(() -> {
			UserManager.get().logout();
			return null;
		});
		t.onComplete( () -> SwitchUserPlugin.initialLogin(source.getScene().getWindow()));
		t.execute();
	}
		
}
