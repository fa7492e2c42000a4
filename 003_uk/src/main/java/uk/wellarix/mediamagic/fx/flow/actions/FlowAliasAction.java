package uk.wellarix.mediamagic.fx.flow.actions;

import uk.wellarix.mediamagic.fx.flow.Flow;
import uk.wellarix.mediamagic.fx.flow.ViewContext;

/**
 * If used in the action selector it will load the aliased flow action
 * e.g. if the context is not selected go to a view that enables selection.
 */
public class FlowAliasAction extends FlowActionBase<Object> {
	
	final private String alias;

	public FlowAliasAction(String name, String alias) {
		super(name);
		this.alias = alias;
	}

	/**
	 * Runs the command named by alias; source and context are not passed on.
	 */
	@Override
	public void execute(Object source, Flow flow, ViewContext context) {
		flow.executeCommand(alias);
	}

}
