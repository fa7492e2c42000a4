/*
 * Adds a More Reports entry under Reports that only REPORTS group members can see or use. handle
 * gathers every registered ReportPlugin into a ReportsListController and injects context beans
 * into it. It then loads the controller's view, titles it "Reports" and shows it through showNode.
 */
package uk.wellarix.mediamagic.fx.plugins;

import java.util.List;
import java.util.function.Function;

import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.Parent;

import uk.wellarix.mediamagic.fx.FxMainMenuPlugin;
import uk.wellarix.mediamagic.fx.MFXMLLoader;
import uk.wellarix.mediamagic.fx.flow.ApplicationContext;
import uk.wellarix.mediamagic.common.plugin.PluginRegistry;
import uk.wellarix.mediamagic.user.UserManager;

public class FxPluginReports extends FxMainMenuPlugin {

	/**
	 * Only enable reports if REPORTS group is allowed.
	 * {@inheritDoc}
	 */
	@Override
	public boolean isEnabled() {
		return UserManager.isGroupMember(new String[] { "REPORTS" });
	}
	
	/**
	 * Hide reports if REPORTS group is not allowed.
	 * {@inheritDoc}
	 */
	@Override
	public boolean isVisible() {
		return UserManager.isGroupMember(new String[] { "REPORTS" });
	}
	
	@Override
	public String getPath() {
		return "{1, _Reports}->{ZZZZ, _More Reports}";
	}

	@Override
	public void handle(ApplicationContext context, Parent source, Function<Node, Runnable> showNode) {
		// The consumer given to the controller shows a node through showNode and ignores the
		// Runnable it returns.
		ReportsListController c = new ReportsListController( (node) ->{
			Runnable  runnable = showNode.apply(node);
		});

		List<ReportPlugin> list = PluginRegistry.getExtentionPoints(ReportPlugin.class, ReportPlugin.class);
		c.setPluginsList(FXCollections.observableList(list));
		// Injection happens before loading, so the injected fields are set when the controller's
		// view is built.
		context.autoInjectBean(c);
		Parent n = MFXMLLoader.loadFXController(c);
		setTitle(n, "Reports");
		showNode.apply(n);

	}

}
