/*
 * Controller for TreeListPane.fxml that lists reports under an "All Reports" root. Double-clicking
 * a report runs it, titles the result with the report's name and hands the node to showNode.
 */
package uk.wellarix.mediamagic.fx.plugins;

import java.util.function.Consumer;

import javafx.scene.Node;

import uk.wellarix.mediamagic.fx.ApplicationPane;
import uk.wellarix.mediamagic.fx.concurrent.MExecutor;
import uk.wellarix.mediamagic.fx.flow.FXMLController;

/**
 * Controller for a list of reports.
 *  
 */
@FXMLController(value = "TreeListPane.fxml")
public class ReportsListController extends TreeListController<ReportPlugin> {

	private final Consumer<Node> showNode;

	public ReportsListController(final Consumer<Node> showNode) {
		this.showNode = showNode;

		setRootNodeText("All Reports");

		// The title is set on whichever thread completes the future, and only the final hand-off
		// moves to the UI executor.
		setOnDoubleClickedAction((r) -> r.runReport(context, reportsList)

				.thenApply(n -> {
					ApplicationPane.setTitle(n, r.getName());
					return n;
				})

				.thenAcceptAsync(this.showNode, MExecutor.UI)

		);
	}

}
