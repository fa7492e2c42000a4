/*
 * Shows a given node as a popup view. On execute, the node is wrapped in an HBox container that
 * also supplies an empty RootCommand. The container is injected into the view context and made the
 * active bean. The context is then marked as a popup and the flow advances.
 */
package uk.wellarix.mediamagic.fx.flow.actions;

import java.util.function.Consumer;

import javafx.scene.Node;
import javafx.scene.layout.HBox;

import uk.wellarix.mediamagic.fx.action.RootCommand;
import uk.wellarix.mediamagic.fx.flow.Flow;
import uk.wellarix.mediamagic.fx.flow.ViewContext;

/**
 * Wraps the bean in a hBox to show as dialog.
 */
public class DialogAction implements FlowAction<Object> {
	final Node bean;
	final Consumer<String> closure;
	
	public DialogAction(Node bean, Consumer<String> closure) {
		this.bean = bean;
		this.closure = closure;
	}

	@Override
	public void execute(Object source, Flow flow, ViewContext context) {
		final Container c = new Container(bean);
		context.autoInjectBean(c);
		// Set before flow.next, so the popup flag is already on the context when the flow
		// advances.
		context.setPopup(true);	
		context.setActiveBean(Container.class, c);
		flow.next(context);
	}
	
	/**
	 * Non-static inner class, so each container also holds a reference to its DialogAction.
	 */
	private class Container extends HBox implements CommandProvider {
		private RootCommand commands = new RootCommand();
		
		public Container(Node center) {
			super(center);
		}

		@Override
		public RootCommand getCommands() {
			return commands;
		}
		
	}
}
