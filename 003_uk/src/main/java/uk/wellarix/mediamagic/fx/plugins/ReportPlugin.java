/*
 * Contract for report plugins, which are listed by name, path, type and descriptions and build
 * their view asynchronously through runReport. Action wraps a report as a main-menu plugin whose
 * path nests it under Reports, and it shows the finished node on the UI executor. ReportComparator
 * orders reports by path, then by name.
 */
package uk.wellarix.mediamagic.fx.plugins;

import java.util.Comparator;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import javafx.scene.Node;
import javafx.scene.Parent;

import uk.wellarix.mediamagic.fx.FxMainMenuPlugin;
import uk.wellarix.mediamagic.fx.concurrent.MExecutor;
import uk.wellarix.mediamagic.fx.flow.ApplicationContext;
import uk.wellarix.mediamagic.common.plugin.Plugin;

public interface ReportPlugin extends TreeListItem, Plugin<ReportPlugin> {

	@Override
	public String getName();

	public Type getType();

	@Override
	public String getDescription();

	@Override
	public String getLongDescription();

	@Override
	public String getPath();

	@Override
	public boolean isEnabled();

	@Override
	public boolean isVisible();

	public CompletableFuture<Node> runReport(ApplicationContext context, Parent source);

	public static enum Type {
		Accountant, //
		Accounts, //
		Stock, //
		Sales, //
		Chart, Other
	}

	public static class Action extends FxMainMenuPlugin {

		private final ReportPlugin report;

		public Action(ReportPlugin rp) {
			this.report = rp;
		}

		@Override
		public String getDescription() {
			return report.getDescription();
		}

		@Override
		public boolean isEnabled() {
			return report.isEnabled();
		}

		@Override
		public boolean isVisible() {
			return report.isVisible();
		}

		@Override
		public String getPath() {
			return reportName2PluginName(report.getPath() + "/" + report.getName());
		}

		/**
		 * Each "/" part becomes one nested segment. For example, "Sales/Monthly" plus "Totals"
		 * gives "{1, _Reports}->{REPORTS, Sales}->{REPORTS, Monthly}->{REPORTS, Totals}". An empty
		 * path yields a leading "{REPORTS, }" segment.
		 */
		public static String reportName2PluginName(String s) {
			String[] splits = s.split("/");
			StringBuilder sb = new StringBuilder("{1, _Reports}");
			for (String sp : splits) {
				sb.append("->").append("{REPORTS, ").append(sp).append("}");
			}
			System.out.println(sb.toString());
			return sb.toString();
		}

		@Override
		public void handle(ApplicationContext context, Parent source, Function<Node, Runnable> showNode) {
			CompletableFuture<Node> node = report.runReport(context, source);
			// showNode runs on the UI executor once the report completes. If the future fails,
			// nothing is shown, and the returned Runnable is discarded.
			node.thenAcceptAsync(showNode::apply, MExecutor.UI);
		}

	}

	public static class ReportComparator implements Comparator<ReportPlugin> {
		@Override
		public int compare(ReportPlugin o1, ReportPlugin o2) {
			// Compares by path and falls back to name only when the paths are equal. A null path
			// or name throws NullPointerException.
			int comp = o1.getPath().compareTo(o2.getPath());
			return comp == 0 ? o1.getName().compareTo(o2.getName()) : comp;
		}
	}

}
