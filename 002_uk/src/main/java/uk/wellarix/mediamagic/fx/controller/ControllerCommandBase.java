/*
 * Holds a command tree and a FlowLifeCycle, and hands restoreState, isSaveRequired and saveState
 * to that lifecycle. The constructor installs the empty lifecycle so these calls have a target
 * from the start. setFlowLifecycle rejects null, while addFlowLifecycle chains onto the current
 * lifecycle through FlowLifeCycle.seq.
 */
package uk.wellarix.mediamagic.fx.controller;

import uk.wellarix.mediamagic.fx.action.RootCommand;
import uk.wellarix.mediamagic.fx.flow.FlowLifeCycle;
import uk.wellarix.mediamagic.fx.flow.ViewContextBase;
import uk.wellarix.mediamagic.fx.flow.actions.CommandProvider;

public abstract class ControllerCommandBase extends ControllerBase implements CommandProvider, FlowLifeCycle {
	//commands
	private RootCommand commands = new RootCommand();
	private FlowLifeCycle flowLifecycle;

	public ControllerCommandBase() {
		super();

		// Set before any subclass constructor runs, so delegation works even if a subclass
		// installs nothing.
		setFlowLifecycle(FlowLifeCycle.emptyFlowLifeCycle());
	}

	@Override
	public RootCommand getCommands() {
		return commands;
	}

	/**
	 * Returns the same RootCommand as getCommands.
	 */
	public RootCommand commands() {
		return commands;
	}

	/**
	 * A helper method for saving and then restoring the state of this controller
	 */
	public boolean saveAndRefresh() {
		boolean saved = saveState(getContext());
		// Restores without force, and only when the save reports success.
		if (saved) {
			restoreState(getContext(), false);
		}
		return saved;
	}

	public void addFlowLifecycle(FlowLifeCycle flowLifecycle) {
		this.flowLifecycle = FlowLifeCycle.seq(this.flowLifecycle, flowLifecycle);
	}

	public void setFlowLifecycle(FlowLifeCycle flowLifecycle) {
		if (flowLifecycle == null) {
			throw new NullPointerException("flow Life cycle cannot be null");
		}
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
