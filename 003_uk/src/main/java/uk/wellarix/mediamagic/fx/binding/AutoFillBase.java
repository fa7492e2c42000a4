/*
 * Base for autocomplete sources that can also attach named actions to a text input.
 * installCommands asks getActionNames which actions apply. For each one it adds a context-menu
 * item and, if getKeyCombination gives a shortcut, a key-release handler; both call action. The
 * injected context is shared state for subclasses. The nested classes supply ready-made string
 * sources: WordAutoComplete completes the last word after a delimiter, and ListString matches the
 * whole text against a fixed list.
 */
package uk.wellarix.mediamagic.fx.binding;

import java.util.Collection;
import java.util.List;
import java.util.function.UnaryOperator;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ListProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.IndexRange;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.util.Pair;
import javafx.util.StringConverter;
import javafx.util.converter.DefaultStringConverter;

import uk.wellarix.mediamagic.core.utils.Strings;
import uk.wellarix.mediamagic.fx.flow.AutoInject;
import uk.wellarix.mediamagic.fx.flow.ContextBase;
import uk.wellarix.mediamagic.fx.flow.ViewContextBase;

public abstract class AutoFillBase<T> implements AutoFill<T>

{
	public static final String ACTION_SEARCH = "Search";
	public static final String ACTION_EDIT = "Edit";
	public static final String ACTION_VIEW = "View";
	public static final String[] SEARCH_VIEW_EDIT     = { ACTION_SEARCH, ACTION_VIEW, ACTION_EDIT };
	public static final String[] VIEW_EDIT     = { ACTION_VIEW, ACTION_EDIT };
	public static final String[] VIEW_ONLY     = { ACTION_VIEW };
	private ContextBase context;

	public AutoFillBase()
	{}

	public ContextBase getContext()
	{
		return context;
	}

	@AutoInject
	public void setContext(ContextBase context)
	{
		this.context = context;
	}

	public boolean isViewContextAvailable()
	{
		return context instanceof ViewContextBase;
	}

	/**
	 * Returns null unless the injected context is a ViewContextBase, so callers should check
	 * isViewContextAvailable or test for null.
	 */
	public ViewContextBase getViewContext()
	{
		if (context instanceof ViewContextBase)
			return (ViewContextBase) this.context;
		return null;
	}

	/**
	 * Returning null means no actions, so installCommands does nothing; subclasses return one of
	 * the arrays above to enable menu items and shortcuts.
	 */
	public String[] getActionNames(boolean editable)
	{
		return null;
	}

	/**
	 * Edit maps to Ctrl+F7, View to F7 and Search to F3. Any other name gets null, so that action
	 * appears only as a menu item with no shortcut.
	 */
	public KeyCombination getKeyCombination(String actionName)
	{
		switch (actionName)
		{
		case ACTION_EDIT:
			return new KeyCodeCombination(KeyCode.F7, KeyCombination.CONTROL_DOWN);
		case ACTION_VIEW:
			return new KeyCodeCombination(KeyCode.F7);
		case ACTION_SEARCH:
			return new KeyCodeCombination(KeyCode.F3);
		}
		return null;
	}

	public void action(Event e, String columnName, TextInputControl textInput)
	{}

	@Override
	public void installCommands(TextInputControl textInput)
	{
		String[] actionNames = getActionNames(textInput.isEditable());
		if (actionNames == null)
			return;

		// An existing context menu is reused so the action items are appended to what the control
		// already offers.
		ContextMenu menu = textInput.getContextMenu();
		if (menu == null)
		{
			menu = new ContextMenu();
			textInput.setContextMenu(menu);
		}
		List<MenuItem> contextItems = menu.getItems();

		for (String name : actionNames)
		{
			KeyCombination key = this.getKeyCombination(name);

			MenuItem mi = new MenuItem(name);
			mi.setOnAction((e) -> {
				this.action(e, name, textInput);
			});
			contextItems.add(mi);

			// KEY_RELEASED is used and the event is consumed on a match, so later handlers on the
			// control do not also react to the shortcut.
			if (key != null)
			{
				textInput.addEventHandler(KeyEvent.KEY_RELEASED, (e) -> {
					if (key.match(e))
					{
						this.action(e, name, textInput);
						e.consume();

					}
				});
			}
		}

	}

	@Override
	public void uninstallCommands(TextInputControl textInput)
	{
		throw new UnsupportedOperationException();
		//TODO how to uninstall
	}

	@Override
	public void cancel()
	{}

	/**
	 * Completes the last word of the text.
	 *
	 * <p>
	 * For each delimiter in turn, the text is searched backwards for that delimiter. The first delimiter found decides
	 * the word: the trimmed substring after it. If no delimiter is found there is nothing to complete.
	 * </p>
	 *
	 */
	public static class WordAutoComplete extends AutoFillBase<String>
	{
		private ObservableList<String> words;
		private UnaryOperator<String> split;

		/**
		 * The delimiters are tried in the collection's order, not by position in the text. With
		 * [",", " "] and "a b, c", the comma wins and the word is "c".
		 */
		public WordAutoComplete(List<String> words, Collection<String> delimiters)
		{

			this.words = FXCollections.observableList(words);
			this.split = s -> {
				for (String d : delimiters)
				{
					int last = s.lastIndexOf(d);
					if (last >= 0)
						return s.substring(last + d.length()).trim();
				}
				return null;
			};

		}

		@Override
		public void updateData(String text, ListProperty<String> list, BooleanProperty complete)
		{
			list.clear();
			text = text.trim();

			// Example: with delimiters [",", " "], the text "Texas, New Y" splits at the comma to
			// give "New Y", which matches "New York" ignoring case. With no delimiter, sub is null
			// and the list stays cleared.
			String sub = split.apply(text);
			if (sub == null)
			{
				complete.set(false);
				return;
			}
			list.addAll(words.filtered(s -> Strings.startsWithIgnoreCase(s, sub)));

			// Setting the busy flag to false hides the controller's progress pane once the list is
			// filled.
			complete.set(false);
		}

		@Override
		public StringConverter<String> getStringConverter()
		{
			return new DefaultStringConverter();
		}

		@Override
		public Pair<IndexRange, String> getReplacement(String oldValue, String userSelection)
		{
			String text = oldValue;
			String sub = split.apply(text.trim());
			if (sub != null)
			{
				// The range runs from the last occurrence of the word to the end. For "Texas, New
				// Y", "New Y" starts at 7, so characters 7 to 12 become the selected word.
				return new Pair<>(IndexRange.normalize(oldValue.lastIndexOf(sub), oldValue.length()), userSelection);
			}
			return null;

		}

	}

	public static abstract class PlainString extends AutoFillBase<String>
	{

		@Override
		public void cancel()
		{}

		@Override
		public StringConverter<String> getStringConverter()
		{
			return new StringConverter<String>()
			{
				@Override
				public String fromString(String string)
				{
					return string;
				}

				@Override
				public String toString(String object)
				{
					return object;
				}
			};
		}

	}

	/**
	 * Offers every entry of a fixed list whose start matches the whole input text.
	 */
	public static class ListString extends AutoFillBase<String>
	{

		final ObservableList<String> list;

		public ListString(String... list)
		{
			this(FXCollections.observableArrayList(list));
		}

		public ListString(List<String> list)
		{
			this(FXCollections.observableList(list));
		}

		public ListString(ObservableList<String> list)
		{
			this.list = list;
		}

		@Override
		public void cancel()
		{}

		@Override
		public StringConverter<String> getStringConverter()
		{
			return new StringConverter<String>()
			{
				@Override
				public String fromString(String string)
				{
					return string;
				}

				@Override
				public String toString(String object)
				{
					return object;
				}
			};
		}

		@Override
		public Pair<IndexRange, String> getReplacement(String oldValue, String userSelection)
		{
			// Replaces the whole current text; a null old value gives the empty range 0 to 0, so
			// the selection is inserted.
			return new Pair<>(IndexRange.normalize(0, oldValue == null ? 0 : oldValue.length()), userSelection);
		}

		@Override
		public void updateData(String text, ListProperty<String> listProperty, BooleanProperty completeProperty)
		{
			// Empty or null text shows the full list. Otherwise the prefix match is case-sensitive
			// and null entries are skipped.
			if (text == null || text.length() == 0)
				listProperty.setAll(list);
			else
				listProperty.setAll(list.filtered((String s) -> s != null && s.startsWith(text)));

			completeProperty.set(false);
		}
	}

}
