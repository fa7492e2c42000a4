package uk.wellarix.mediamagic.fx;

import java.util.function.Function;

import javafx.beans.binding.BooleanBinding;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.MenuItem;

import uk.wellarix.mediamagic.fx.flow.ApplicationContext;
import uk.wellarix.mediamagic.fx.plugins.FxMenu;
import uk.wellarix.mediamagic.fx.user.UserManagerFx;

/**
 * A plugin for adding items in the menu, the handler gets called on the main
 * JavaFX thread. The abstract method is handle, in addition the menu has a
 * location separated by '->'. The '{group, show}' text puts the item in the
 * given group and shows the given string.
 */
public abstract class FxMainMenuPlugin implements FxMenu {
	private final BooleanBinding disable;
	private final BooleanBinding visible;

	public FxMainMenuPlugin() {
		// Both create methods are overridable and run during this constructor, so an override runs
		// before the subclass's own fields are initialised.
		disable = createDisableBinding();
		visible = createVisibleBinding();
	}
	
	public String getDescription() {
		return null;
	}

	/**
	 * @return A boolean binding with the UserManager invalidation included,
	 *         default computeValue is not isEnabled();
	 */
	protected BooleanBinding createDisableBinding() {
		return new BooleanBinding() {
			{
				// isEnabled() is only re-evaluated when the user property is invalidated; other
				// state it reads does not refresh the binding.
				bind(UserManagerFx.get().userProperty());
			}

			@Override
			protected boolean computeValue() {
				return !isEnabled();
			}
		};
	}

	/**
	 * @return A boolean binding with the UserManager invalidation included,
	 *         default computeValue is isVisible();
	 */
	protected BooleanBinding createVisibleBinding() {
		return new BooleanBinding() {
			{
				bind(UserManagerFx.get().userProperty());
			}

			@Override
			protected boolean computeValue() {
				return isVisible();
			}
		};
	}

	@Override
	public BooleanBinding disableProperty() {
		return disable;
	}

	@Override
	public BooleanBinding visibleProperty() {
		return visible;
	}

	@Override
	public void install(final ApplicationContext context, final Parent root, MenuItem control,
			final Function<Node, Runnable> showNode) {
		// Set Text
		control.setText(getName(getPath()));
		// Set Handler
		control.setOnAction(e -> handle(context, root, showNode));

		// Once bound, the control's visible and disable properties can no longer be set directly;
		// JavaFX throws if they are set while bound.
		control.visibleProperty().bind(visibleProperty());
		control.disableProperty().bind(disableProperty());
	}

	@Override
	public void install(final ApplicationContext context, ButtonBase control, final Function<Node, Runnable> showNode) {
		// Hidden buttons are also unmanaged, so they take no layout space.
		control.managedProperty().bind(visibleProperty());

		// Set Text
		control.setText(getName(getPath()));
		// Set Handler
		control.setOnAction(e -> handle(context, control, showNode));

		control.visibleProperty().bind(visibleProperty());
		control.disableProperty().bind(disableProperty());
	}

	public static String getName(String path) {
		return FXPlugin.getName(path);
	}

	public static String convertToFx(String old) {
		return FXPlugin.convertToFx(old);
	}

	protected static Parent setTitle(Parent parent, String title) {
		ApplicationPane.setTitle(parent, title);
		return parent;
	}

	/**
	 * Override to change the enable state of the item.
	 * 
	 * @return True for the item to be enabled by default.
	 */
	public boolean isEnabled() {
		// By default an item that is hidden is also disabled.
		return isVisible();
	}
	
	/**
	 * Override to change the visibility on the menu.
	 * 
	 * @return true for the item to be visible.
	 */
	public boolean isVisible() {
		return true;
	}

	@Override
	public abstract void handle(final ApplicationContext context, final Parent root,
			final Function<Node, Runnable> showNode);
}
