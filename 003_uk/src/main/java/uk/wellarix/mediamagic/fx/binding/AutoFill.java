package uk.wellarix.mediamagic.fx.binding;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ListProperty;
import javafx.scene.control.IndexRange;
import javafx.scene.control.TextInputControl;
import javafx.util.Pair;
import javafx.util.StringConverter;

/**
 * Autocomplete data object for {@link AutoFillController}.
 *
 * @see AutoFillController
 * @param <T> the type of data that will be in the fill
 */
public interface AutoFill<T>
{

	/**
	 * Adds the fill's own commands to the given control. AutoFillController.createAndBind calls
	 * this only when asked to install commands.
	 */
	public void installCommands(TextInputControl text);

	/**
	 * Counterpart of installCommands. The static AutoFillController.unbind calls it after the
	 * controller has been unbound from the control.
	 */
	public void uninstallCommands(TextInputControl text);

	/**
	 * Called by AutoFillController to indicate that the action should be
	 * cancelled
	 */
	public void cancel();

	/**
	 * Called by AutoFillController to create the list of options to present to the
	 * user.
	 *
	 * @param textValue the current text in the controller
	 * @param completions the list to which the options should be added
	 * @param busy reset this property once the completions list is update
	 */
	public void updateData(String textValue, ListProperty<T> completions, BooleanProperty busy);

	/**
	 * Creates the new text value to replace the existing text input with. Called
	 * when the value is committed
	 *
	 * @param currentValue the current text in the controller
	 * @param userSelection the new value that has been selected
	 * @return A replacement pair. The range will be replaced with the string in the text control. null will perform no
	 * replacement.
	 */
	public Pair<IndexRange, String> getReplacement(String currentValue, T userSelection);

	/**
	 * Returns a converter that will be used to convert the completions data items into strings for display in the
	 * list cells.
	 */
	public StringConverter<T> getStringConverter();

}
