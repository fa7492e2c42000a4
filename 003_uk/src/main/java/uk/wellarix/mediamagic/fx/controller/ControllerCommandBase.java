/*
 * Base controller that holds a RootCommand tree and forwards save, restore and save-required calls
 * to a replaceable FlowLifeCycle. It also lets a single file be dropped onto its view when
 * open-file plugins are registered for the concrete class. The plugins are looked up once in the
 * constructor, and a listener on the view property moves the drag handlers from the old view to
 * the new one. A drop collects the plugins whose matches accepts the file, asks the user to choose
 * one in a dialog, and passes the file to that plugin's openDataFile.
 */
package uk.wellarix.mediamagic.fx.controller;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.web.WebView;

import org.slf4j.Logger;

import res.R;

import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.fx.MDialogs;
import uk.wellarix.mediamagic.fx.action.AC;
import uk.wellarix.mediamagic.fx.action.RootCommand;
import uk.wellarix.mediamagic.fx.converters.ToStringConverter;
import uk.wellarix.mediamagic.fx.flow.FlowLifeCycle;
import uk.wellarix.mediamagic.fx.flow.ViewContextBase;
import uk.wellarix.mediamagic.fx.flow.actions.CommandProvider;
import uk.wellarix.mediamagic.fx.plugins.OpenFilePlugin;
import uk.wellarix.mediamagic.common.plugin.PluginRegistry;

public abstract class ControllerCommandBase extends ControllerBase implements CommandProvider,FlowLifeCycle {

	private static final Logger log = MLogger.log(ControllerCommandBase.class);

	/**
	 * This is the same tree returned by both getCommands and commands.
	 */
	private RootCommand commands = new RootCommand();

	/**
	 * Starts as the empty lifecycle and is replaced by setFlowLifecycle or chained by
	 * addFlowLifecycle. restoreState, isSaveRequired and saveState all delegate to it.
	 */
	private FlowLifeCycle flowLifecycle;

	private List<OpenFilePlugin> openFilePlugins;

	public ControllerCommandBase() {
		setFlowLifecycle(FlowLifeCycle.emptyFlowLifeCycle());

		//Send to file plugin
		openFilePlugins = getOpenFilePlugins();

		log.info("Registering drag and drop events {}", openFilePlugins.size());

		// With no plugins the listener is never added, so the view gets no drag handlers.
		if (!openFilePlugins.isEmpty()) {

			// A change listener fires only on later view changes, so a view already present at
			// this point gets no handlers.
			viewProperty().addListener((observable, oldNode, newNode) -> {

				Node o = oldNode;
				Node n = newNode;
				// Clearing the old node's handlers stops it from routing drags to this controller
				// after the view is swapped.
				if (o != null) {
					o.setOnDragOver(null);
					o.setOnDragDropped(null);
				}
				if (n != null) {
					log.info("Registering drag and drop events");
					n.setOnDragOver(this::onDragFileOver);
					n.setOnDragDropped(this::onFileDropped);
				}

			});
		}
	}

	/**
	 * The lookup is keyed on the runtime class, so each subclass gets the plugins registered for
	 * its own type. It is called from the constructor, so an override runs before the subclass's
	 * field initializers.
	 */
	protected List<OpenFilePlugin> getOpenFilePlugins() {
		return PluginRegistry.getExtentionPoints(this.getClass(), OpenFilePlugin.class);
	}

	@Override
	public RootCommand getCommands() {
		return commands;
	}

	public RootCommand commands() {
		return commands;
	}

	protected void addInfoButton(String resourceName) {
		getCommands().right(AC.id(RootCommand.INFO_BUTTON).icon(R.icons.info()).action(s -> {
			WebView webView = new WebView();

			ScrollPane sp = new ScrollPane();
			sp.setContent(webView);

			webView.getEngine().load(getClass().getResource(resourceName).toExternalForm());
			MDialogs.create(getView(), "Infomation").content(sp).showClose();

		})).end();
	}

	private void onDragFileOver(DragEvent event) {
		Dragboard db = event.getDragboard();
		// The drag is accepted only when exactly one file is dragged and at least one plugin
		// matches it. For example, dragging two files accepts no transfer mode.
		if (db.hasFiles() && db.getFiles().size() == 1) {
			File file = db.getFiles().get(0);
			for (OpenFilePlugin<?> d : openFilePlugins) {
				if (d.matches(file)) {
					event.acceptTransferModes(TransferMode.ANY);
					return;
				}
			}
		}
		// Reached only when the drag was not accepted.
		event.consume();
	}

	private void onFileDropped(DragEvent event) {
		if (openFilePlugins.isEmpty()) return;

		Dragboard db = event.getDragboard();
		boolean success = false;
		if (db.hasFiles() && db.getFiles().size() == 1) {

			// This is set as soon as one file is present and is used only for setDropCompleted.
			success = true;
			File file = db.getFiles().get(0);
			//Find matching plughins

			ArrayList<OpenFilePlugin> matchingPlugins = new ArrayList<>();
			for (OpenFilePlugin d : openFilePlugins) {
				if (d.matches(file)) {
					matchingPlugins.add(d);
				}
			}
			// Returns without consuming the event or completing the drop.
			if (matchingPlugins.size() == 0) {
				log.info("No Plugin matching file {}", file);
				return;

			}
			//Select handling plugin
			OpenFilePlugin selectedPlugin;
			// The first matching plugin is preselected. Cancelling gives null through orElse and
			// falls through to consume without completing the drop.
			selectedPlugin = MDialogs.create(getView(), "Open file using")
				.showChoices("Open file using", ToStringConverter.of(OpenFilePlugin::getName), matchingPlugins.get(0), matchingPlugins)
				.orElse(null);
			if (selectedPlugin != null) {
				event.acceptTransferModes(TransferMode.ANY);
				selectedPlugin.openDataFile(this, file);
				event.setDropCompleted(success);
				log.info("Dropped file {}", file);
				return;
			}

		} else {
			log.info("Drop rejected file");
		}
		event.consume();

	}
	//********************************************************************************************************************************************
	//	FLOW IMPLEMENTATION
	//********************************************************************************************************************************************

	//SAVE and RESTORE

	public boolean saveAndRefresh() {
		// The controller is restored, with force false, only after a successful save, and the save
		// result is returned either way.
		boolean saved = saveState(getContext());
		if (saved) {
			restoreState(getContext(),false);
		}
		return saved;
	}

	public void addFlowLifecycle(FlowLifeCycle flowLifecycle) {
		// The new lifecycle is combined with the current one through FlowLifeCycle.seq rather than
		// replacing it.
		this.flowLifecycle = FlowLifeCycle.seq(this.flowLifecycle, flowLifecycle);
	}

	public void setFlowLifecycle(FlowLifeCycle flowLifecycle) {
		// Rejecting null keeps the delegating methods from ever calling through a null lifecycle.
		if(flowLifecycle == null) throw new NullPointerException("flow Life cycle cannot be null");
		this.flowLifecycle = flowLifecycle;
	}

	@Override
	public void restoreState(ViewContextBase context, boolean force) {
		flowLifecycle.restoreState(context, force);
	}

	@Override
	public boolean isSaveRequired() {
		return flowLifecycle.isSaveRequired();
	}

	@Override
	public boolean saveState(ViewContextBase context) {
		return flowLifecycle.saveState(context);
	}
}
