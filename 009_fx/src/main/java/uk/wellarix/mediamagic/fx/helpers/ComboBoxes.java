/*
 * Adds keyboard matching and default-selection behaviour to ComboBox and ChoiceBox controls. A
 * match factory turns typed text into a ranking function over item strings: a negative rank means
 * no match, and a lower rank is better. match first tries the box's converter for an exact item.
 * Otherwise it ranks every item, keeps the first item seen at each rank from 0 to 9, and returns
 * the best. The two auto-complete handlers build the typed text from key releases, reset it after
 * 3 seconds of idle, and feed it to match. The selectFirstBehavour variants fill in a value when
 * the items change and nothing is selected. The enum helpers load an enum's constants with an
 * EnumConverter.
 */
package uk.wellarix.mediamagic.fx.helpers;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;
import java.util.logging.Level;
import java.util.regex.Pattern;

import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.util.StringConverter;

import uk.wellarix.mediamagic.common.utils.Strings;
import uk.wellarix.mediamagic.debug.MLogger;
import uk.wellarix.mediamagic.fx.converters.EnumConverter;

public class ComboBoxes {
	/**
	 * Ranks 0 when any word of the item begins with the input, ignoring case, and -1 otherwise;
	 * the input is placed directly into the regular expression.
	 */
	public static final Function<String, ToIntFunction<String>> WORD_STARTS_WITH_OLD = (String input) -> {
		Pattern p = Pattern.compile("\\b" + input, Pattern.CASE_INSENSITIVE);
		return (String s) -> p.matcher(s).find() ? 0 : -1;
	};

	/**
	 * Case-insensitive: an exact match ranks 0 and a prefix match ranks 1. For input "ab", "AB"
	 * gives 0, "Abc" gives 1 and "xab" gives -1.
	 */
	public static final Function<String, ToIntFunction<String>> STARTS_WITH = (String input) -> {
		String il = Strings.toUpperCase(input);
		return (String t) -> {
			String tl = Strings.toUpperCase(t);
			if (Strings.equals(tl, il)) {
				return 0;
			} else if (Strings.startsWith(tl, il)) {
				return 1;
			} else {
				return -1;
			}
		};
	};

	public static final Function<String, ToIntFunction<String>> STARTS_WITH_NO_ALPHANUMERIC_ONLY = (String input) -> {
		String il = Strings.toUpperCase(input);
		Pattern nonAlpha = Pattern.compile("[^a-zA-Z0-9]");
		return (String t) -> {
			String tl = Strings.toUpperCase(t);
			// Only the item text is stripped of non-alphanumerics, not the input. With input "ab",
			// the item "a-b" becomes "AB" and ranks 0.
			tl = nonAlpha.matcher(tl).replaceAll("");

			if (Strings.equals(tl, il)) {
				return 0;
			} else if (Strings.startsWith(tl, il)) {
				return 1;
			} else {
				return -1;
			}
		};
	};

	public static final Function<String, ToIntFunction<String>> WORD_STARTS_WITH = (String input) -> {
		String inputStr = input.toUpperCase();
		return (String s) -> {
			// The rank is the index of the first word-boundary piece that starts with the input.
			// "Hello World" splits into "Hello", " ", "World", "", so "wo" ranks 2. The limit of
			// 10 keeps every rank below 10, inside match's slot array.
			String[] split = s.split("\\b", 10);
			int total = split.length;
			for (int i = 0; i < total; i++) {
				if (split[i].toUpperCase().startsWith(inputStr)) {
					return i;
				}
			}
			return -1;

		};
	};

	public static Function<String, ToIntFunction<String>> fromPredicate(Function<String, Predicate<String>> matchFactory) {
		// Adapts a yes/no predicate factory to the rank form: 0 when it matches, -1 when it does
		// not.
		return matchFactory.andThen(t -> (s -> t.test(s) ? 0 : -1));
	}

	public static void clearActions(final ComboBox<?> box) {
		// Backspace clears the box's value entirely.
		box.addEventHandler(KeyEvent.KEY_PRESSED, event -> {
			if (event.getCode() == KeyCode.BACK_SPACE) {
				box.setValue(null);
			}
		});
	}

	/**
	 * Finds the item of the box whose text best matches the input; lower match
	 * ranks win.
	 * 
	 * @return the matching item, or null if none was found
	 */
	@SuppressWarnings("unchecked")

	public static <T> T match(String input, ComboBox<T> box, Function<String, ToIntFunction<String>> matchFactory) {
		ObservableList<T> list = box.getItems();
		StringConverter<T> conv = box.getConverter();
		assert conv != null;
		// A listed item that the converter parses from the input wins outright, before any
		// ranking.
		T out = conv.fromString(input);
		if (out != null && box.getItems().contains(out)) {
			return out;
		}
		out = null;

		Object[] matches = new Object[10];
		ToIntFunction<String> matcher = matchFactory.apply(input);
		for (T i : list) {
			if (i == null) {
				continue;
			}
			String s = conv.toString(i);
			int t = matcher.applyAsInt(s);
			if (t < 0) {
				continue; // No match
			}

			// Only the first item at each rank is kept; ranks of 10 or more count as matches but
			// have no slot and are dropped.
			if (t < matches.length && matches[t] == null) {
				matches[t] = i;
			}
			if (t == 0) {
				// Rank 0 cannot be beaten, so the scan stops early.
				break;
			}
		}

		// Returns the item in the lowest filled slot. With STARTS_WITH, input "ab" and items
		// "Cab", "Abc", "AB": "Abc" fills slot 1, "AB" fills slot 0 and stops the scan, and "AB"
		// is returned.
		for (Object s : matches) {
			if (s != null) {
				out = (T) s;
				break;
			}
		}

		return out;
	}

	public static <T> void setAutoCompleteBehaviour(final ComboBox<T> box, Function<String, ToIntFunction<String>> matchFactory) {

		if (!box.editableProperty().isBound()) {
			box.setEditable(false);
		}

		box.addEventHandler(KeyEvent.KEY_RELEASED, new EventHandler<KeyEvent>() {
			// The typed buffer and the last key time belong to this one handler, so each box keeps
			// its own typed text across events.
			StringBuilder input = new StringBuilder();
			long lastTime = 0;

			@Override
			public void handle(KeyEvent event) {
				KeyCode keyCode = event.getCode();
				// Shortcut chords with Alt or Ctrl are left to other handlers.
				if (event.isAltDown() || event.isControlDown()) {
					return;
				}

				// Backspace and Delete empty the typed buffer but keep the current selection.
				if (keyCode == KeyCode.BACK_SPACE || keyCode == KeyCode.DELETE) {
					input.delete(0, input.length());
					return;
				}

				// Only interested in digits and letters
				if (!(keyCode.isLetterKey() || keyCode.isDigitKey())) {
					return;
				}

				// reset after 3 seconds
				if (lastTime + 3000 < System.currentTimeMillis()) {
					input.delete(0, input.length());
				}

				lastTime = System.currentTimeMillis();

				KeyCode code = event.getCode();
				if (code.isLetterKey() || code.isDigitKey() || code == KeyCode.SPACE) {
					input.append(event.getText());
					event.consume();
				}

				T value = match(input.toString(), box, matchFactory);
				MLogger.log(this).log(Level.INFO, "Match {0} to {1}", new Object[] { input, value });
				// The selection is cleared and then set again for the matched item.
				if (value != null && box.getItems().contains(value)) {
					box.getSelectionModel().clearSelection();
					box.setValue(value);
					box.getSelectionModel().select(value);
				}
				// The event is consumed even when nothing matched.
				event.consume();

			}
		});
	}

	/**
	 * Unlike setAutoCompleteBehaviour, typing only previews the match through message; the value
	 * is committed only on Enter, and modifier keys are not filtered.
	 */
	public static <T> void setAutoCompleteBehaviourTable(final ComboBox<T> box, Function<String, ToIntFunction<String>> matchFactory, final Consumer<String> message) {

		if (!box.editableProperty().isBound()) {
			box.setEditable(false);
		}

		box.addEventHandler(KeyEvent.KEY_RELEASED, new EventHandler<KeyEvent>() {
			StringBuilder input = new StringBuilder();
			long lastTime = 0;

			@Override
			public void handle(KeyEvent event) {
				KeyCode keyCode = event.getCode();
				if (keyCode == KeyCode.BACK_SPACE || keyCode == KeyCode.DELETE) {
					input.delete(0, input.length());
					message.accept(input.toString());
					return;
				}

				// Only interested in digits, letters and enter
				if (!(keyCode.isLetterKey() || keyCode.isDigitKey()) && keyCode != KeyCode.ENTER) {
					return;
				}

				// reset after 3 seconds
				if (lastTime + 3000 < System.currentTimeMillis()) {
					input.delete(0, input.length());
				}

				lastTime = System.currentTimeMillis();

				KeyCode code = event.getCode();
				if (code.isLetterKey() || code.isDigitKey() || code == KeyCode.SPACE) {
					input.append(event.getText());
					event.consume();
				} else if (code == KeyCode.BACK_SPACE && input.length() > 0) {
					input.delete(0, input.length());
				}

				T value = match(input.toString(), box, matchFactory);
				MLogger.log(this).log(Level.FINEST, "Match for {0} on {1}", new Object[] { input, value });
				if (value != null && box.getItems().contains(value)) {
					// Before Enter, message receives the matched item's display text.
					if (keyCode != KeyCode.ENTER) {
						String s = box.getConverter().toString(value);
						message.accept(s);
					} else {
						box.setValue(value);
						box.getSelectionModel().clearSelection();
						box.getSelectionModel().select(value);
					}
				} else {
					// With no match, message echoes the raw typed text.
					message.accept(input.toString());
				}

				event.consume();

			}
		});
	}

	public static <T> void selectFirstBehavour(final ComboBox<T> box, final T defaultValue) {
		// The listener fires when the items property gets a new list, not on edits inside the
		// current list. It acts only while no value is set, preferring defaultValue when that list
		// contains it.
		box.itemsProperty().addListener((ChangeListener<Object>) (observable, oldValue, newValue) -> {
			ObservableList<?> n = (ObservableList<?>) newValue;
			if (box.getValue() == null && n != null && n.size() > 0) {
				((ComboBox<T>) box).setValue(n.contains(defaultValue) ? defaultValue : (T) n.get(0));
			}
		});
	}

	public static <T> void selectFirstBehavour(final ComboBox<T> box) {
		box.itemsProperty().addListener((ChangeListener<Object>) (observable, oldValue, newValue) -> {
			ObservableList<?> n = (ObservableList<?>) newValue;
			if (box.getValue() == null && n != null && n.size() > 0) {
				box.getSelectionModel().selectFirst();
			}
		});
	}

	public static <T> void selectFirstBehavour(final ComboBox<T> box, final ObservableValue<T> defaultValue) {
		// The default observable is held weakly; once it is collected, the box falls back to the
		// first item.
		final WeakReference<ObservableValue<T>> ref = new WeakReference<>(defaultValue);
		InvalidationListener l = o -> {

			ObservableList<T> n = box.getItems();
			if (box.getValue() == null && n != null && n.size() > 0) {
				ObservableValue<T> obsValue = ref.get();
				if (obsValue == null) {
					((ComboBox<T>) box).setValue(n.get(0));
				} else {
					T value = obsValue.getValue();
					((ComboBox<T>) box).setValue(value != null && n.contains(value) ? value : (T) n.get(0));
				}
			}
		};
		box.itemsProperty().addListener(l);
		// Also reacts when the default changes, but only while the box still has no value; the
		// weak wrapper keeps this registration from holding the listener.
		defaultValue.addListener(new WeakInvalidationListener(l));
	}

	public static <T> void selectFirstBehavour(final ChoiceBox<T> box, final T defaultValue) {
		box.itemsProperty().addListener((ChangeListener<Object>) (observable, oldValue, newValue) -> {
			ObservableList<?> n = (ObservableList<?>) newValue;
			if (box.getValue() == null && n != null && box.getItems().size() > 0) {
				// Checks size on box.getItems() but takes containment from the new list.
				box.setValue(n.contains(defaultValue) ? defaultValue : (T) box.getItems().get(0));
			}
		});
	}

	public static <E extends Enum<E>> ComboBox<E> createComboForEnum(E defaultValue) {

		ComboBox<E> c = new ComboBox<>();
		initComboForEnum(c, defaultValue);

		return c;
	}

	public static <E extends Enum<E>> ComboBox<E> createComboForEnum(Class<E> enumClass) {

		ComboBox<E> c = new ComboBox<>();
		initComboForEnum(c, enumClass);

		return c;
	}

	public static <E extends Enum<E>> void initComboForEnum(ComboBox<E> c, Class<E> enumClass) {

		// The items list wraps a fixed-size list of all constants in declaration order, so adding
		// or removing items throws UnsupportedOperationException.
		c.setItems((ObservableList<E>) FXCollections.observableList(Arrays.asList(enumClass.getEnumConstants())));
		c.setConverter(new EnumConverter<>(enumClass));
	}

	public static <E extends Enum<E>> void initComboForEnum(ComboBox<E> c, E defaultValue) {

		// getDeclaringClass gives the enum type even for constants with their own class bodies.
		c.setItems((ObservableList<E>) FXCollections.observableList(Arrays.asList(defaultValue.getDeclaringClass().getEnumConstants())));
		c.setValue(defaultValue);
		c.setConverter(new EnumConverter<>(defaultValue.getDeclaringClass()));
	}

}
