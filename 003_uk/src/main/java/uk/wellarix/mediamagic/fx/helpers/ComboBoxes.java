/*
 * Keyboard helpers for JavaFX combo and choice boxes. A match factory turns typed text into a
 * ranker of item labels, where 0 is best and ends the search, up to 10, and a negative rank means
 * no match. match returns the best-ranked item. The two auto-complete handlers build a buffer of
 * typed letters and digits, clear it after 3 seconds of idleness, and pass it to match. Other
 * methods set a default item when the items list is replaced, clear the value on backspace, or
 * fill a box with enum constants using EnumConverter.
 */
package uk.wellarix.mediamagic.fx.helpers;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;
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

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.data.Pair;
import uk.wellarix.mediamagic.core.utils.Strings;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.fx.converters.EnumConverter;

public class ComboBoxes {
  private static final Logger log = MLogger.log(ComboBoxes.class);
  
  /**
   * Gives 0 when the input matches at a word boundary anywhere in the label, otherwise -1. It
   * never yields an in-between rank, so match takes the first hit in list order.
   */
  public static final Function<String, ToIntFunction<String>> WORD_STARTS_WITH_OLD = (input) -> {
    final Pattern p = Pattern.compile("\\b" + input, 2); // 2 = Pattern.CASE_INSENSITIVE
    return  (s) -> (p.matcher(s).find()) ? 0 : -1;
  };
  
  /**
   * Rank 0 for case-insensitive equality and 1 for a prefix, so an exact label beats an earlier
   * prefix hit. With input "ab" over ["abc", "ab"], "abc" is held at rank 1, then "ab" scores 0
   * and wins.
   */
  public static final Function<String, ToIntFunction<String>> STARTS_WITH = (i) -> {
    final String il = Strings.toUpperCase(i);
    return (t) -> {
      String tl = Strings.toUpperCase(t);
      if (Strings.equals(tl, il))
        return 0;
      if (Strings.startsWith(tl, il))
        return 1;
      return -1;
    };
  };
  /**
   * Only the label is stripped of characters other than ASCII letters and digits before comparing.
   * A label "A-B" becomes "AB", so input "ab" ranks 0.
   */
  public static final Function<String, ToIntFunction<String>> STARTS_WITH_NO_ALPHANUMERIC_ONLY = (i) -> {
    final String il = Strings.toUpperCase(i);
    final Pattern nonAlpha = Pattern.compile("[^a-zA-Z0-9]");
    return (t) -> {
      String tl = Strings.toUpperCase(t);
      tl = nonAlpha.matcher(tl).replaceAll("");
      if (Strings.equals(tl, il))
        return 0;
      if (Strings.startsWith(tl, il))
        return 1;
      return -1;
    };
  };
  /**
   * Splits the label at word boundaries into at most 10 pieces and returns the index of the first
   * piece that starts with the input. Pieces alternate words and separators: "The Cat" gives
   * ["The", " ", "Cat"], so "ca" ranks 2. The limit keeps ranks within match's 0..10.
   */
  public static final Function<String, ToIntFunction<String>> WORD_STARTS_WITH = (input) -> {
    final String inputStr = input.toUpperCase();
    return  (s) -> {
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
  
  /**
   * Adapts a yes/no predicate factory to rank form: 0 on a match, -1 otherwise.
   */
  public static Function<String, ToIntFunction<String>> fromPredicate(final Function<String, Predicate<String>> matchFactory) {
    return matchFactory.andThen((t) -> s -> t.test(s) ? 0 : -1 );
  }
  
  /**
   * Adds a handler rather than replacing one, so handlers already on the box keep running.
   */
  public static void clearActions(ComboBox<?> box) {
    box.addEventHandler(KeyEvent.KEY_PRESSED, (e) -> {
      if (e.getCode() == KeyCode.BACK_SPACE) {
        box.setValue(null);
      }
    });
  }

  /**
   * Tries fromString on the whole input first, and returns it at once if the items contain it.
   * Otherwise it ranks each non-null item's label, keeps the first item for each rank, and returns
   * the lowest-ranked one. If no item ranks, out still holds the converted value, which may be
   * absent from the list, or null. This is why callers check contains.
   */
  public static <T> T match(final String input, final ComboBox<T> box, Function<String, ToIntFunction<String>> matchFactory) {
    final ObservableList<T> list = box.getItems();
    final StringConverter<T> conv = box.getConverter();
    assert conv != null;
    T out = null;
    // A RuntimeException from the converter is treated as no direct hit, and ranking goes on.
    try {
      out = conv.fromString(input);
    } catch (RuntimeException e) {
      //assume that conv cannot accept the input and carry on
      out = null;
    }
    if (out != null && box.getItems().contains(out)) {
      return out;
    }
    
    // Indexed by rank; 11 slots cover ranks 0 through 10.
    Pair<String, T>[] matches = new Pair[11];
    final ToIntFunction<String> matcher = matchFactory.apply(input);
    for (T i : list) {
      if (i == null) {
        continue;
      }
      String s = conv.toString(i);
      int t = matcher.applyAsInt(s);
      if (t > 10) {
        throw new IllegalStateException("Matcher returned a value that is greater than 10");
      }
      if (t < 0) {
        continue;
      }
      // Only the first item at each rank is kept, so ties go to list order.
      if (t < matches.length && matches[t] == null) {
        matches[t] = new Pair<String, T>(s, i);
      }
      if (t == 0) {
        break;
      }
    }
    for (Pair<String, T> s : matches) {
      if (s != null) {
        out = s.right;
        break;
      }
    }
    
    return out;
  }
  
  /**
   * The box is made non-editable unless editable is bound, so key releases reach this handler
   * instead of a text editor. Each box gets its own handler with its own buffer and timestamp.
   */
  public static <T> void setAutoCompleteBehaviour(ComboBox<T> box, Function<String, ToIntFunction<String>> matchFactory) {
    if (!box.editableProperty().isBound()) {
      box.setEditable(false);
    }
    
    box.addEventHandler(KeyEvent.KEY_RELEASED, new EventHandler<KeyEvent>() {
      StringBuilder input = new StringBuilder();
      long lastTime = 0L;

      public void handle(KeyEvent event) {
        KeyCode keyCode = event.getCode();
        // Alt and Ctrl chords are left to other handlers. Backspace and Delete empty the buffer
        // without matching.
        if (event.isAltDown() || event.isControlDown()) {
          return;
        }
        if (keyCode == KeyCode.BACK_SPACE || keyCode == KeyCode.DELETE) {
          this.input.delete(0, this.input.length());
          return;
        }
        if (!keyCode.isLetterKey() && !keyCode.isDigitKey()) {
          return;
        }
        // More than 3000 ms since the last accepted key starts a new search. Typing "a", pausing 4
        // s, then "b" searches "b".
        if (this.lastTime + 3000L < System.currentTimeMillis()) {
          this.input.delete(0, this.input.length());
        }
        this.lastTime = System.currentTimeMillis();

        KeyCode code = event.getCode();
        if (code.isLetterKey() || code.isDigitKey() || code == KeyCode.SPACE) {
          this.input.append(event.getText());
          event.consume();
        } 
        
        T value = ComboBoxes.match(this.input.toString(), box, matchFactory);
        ComboBoxes.log.info("Match {} to {}", new Object[] { this.input, value });
        // Only an item present in the list is applied, because match can return a converted value
        // outside it.
        if (value != null && box.getItems().contains(value)) {
          box.getSelectionModel().clearSelection();
          box.setValue(value);
          box.getSelectionModel().select(value);
        } 
        event.consume();
      }
    });
  }

  /**
   * Same buffering, but typing only reports text through message: the label of the best match, or
   * the raw buffer when none matches. ENTER commits the match as the box's value. Alt and Ctrl are
   * not filtered here.
   */
  public static <T> void setAutoCompleteBehaviourTable(ComboBox<T> box, Function<String, ToIntFunction<String>> matchFactory, Consumer<String> message) {
    if (!box.editableProperty().isBound()) {
      box.setEditable(false);
    }
    box.addEventHandler(KeyEvent.KEY_RELEASED, new EventHandler<KeyEvent>() {
      StringBuilder input = new StringBuilder();
      long lastTime = 0L;

      public void handle(KeyEvent event) {
        KeyCode keyCode = event.getCode();
        if (!(keyCode == KeyCode.BACK_SPACE || keyCode == KeyCode.DELETE)) {
          if ((!keyCode.isLetterKey() && !keyCode.isDigitKey()) && keyCode != KeyCode.ENTER) {
            return;
          }
          // An ENTER pressed more than 3 s after the last key empties the buffer before matching.
          if (this.lastTime + 3000L < System.currentTimeMillis())
            this.input.delete(0, this.input.length());
          this.lastTime = System.currentTimeMillis();

          KeyCode code = event.getCode();
          if (code.isLetterKey() || code.isDigitKey() || code == KeyCode.SPACE) {
            this.input.append(event.getText());
            event.consume();
          } else if (code == KeyCode.BACK_SPACE && this.input.length() > 0) {
            this.input.delete(0, this.input.length());
          } 
          T value = ComboBoxes.match(this.input.toString(), box, matchFactory);
          ComboBoxes.log.trace("Match for {} on {}", new Object[] { this.input, value });
          if (value != null && box.getItems().contains(value)) {
            if (keyCode == KeyCode.ENTER) {
              box.setValue(value);
              box.getSelectionModel().clearSelection();
              box.getSelectionModel().select(value);
            } else {
              String s = box.getConverter().toString(value);
              message.accept(s);
            }
          } else {
            message.accept(this.input.toString());
          } 
          event.consume();
        } else {
          // Backspace or Delete empties the buffer and sends the empty string, so the shown text
          // clears.
          this.input.delete(0, this.input.length());
          message.accept(this.input.toString());
        }
      }
    });
  }

  /**
   * Runs only when the items property is given a new list, not on edits within the same list. It
   * acts only while the box has no value, choosing defaultValue if the new list holds it, else the
   * first item.
   */
  public static <T> void selectFirstBehavour(ComboBox<T> box, final T defaultValue) {
    box.itemsProperty().addListener((ChangeListener<ObservableList<T>>) (observable, oldValue, newValue) -> {
      ObservableList<T> n = newValue;
      if (box.getValue() == null && n != null && n.size() > 0) {
        box.setValue(
            n.contains(defaultValue) ? defaultValue : n.get(0));
      }
    });
  }

  public static <T> void selectFirstBehavour(ComboBox<T> box) {
    box.itemsProperty().addListener((ChangeListener<ObservableList<T>>) (observable, oldValue, newValue) -> {
      ObservableList<T> n = newValue;
      if (box.getValue() == null && n != null && n.size() > 0) {
        box.getSelectionModel().selectFirst();
      } 
    });
  }

  /**
   * Reruns on invalidation of either the items property or defaultValue. defaultValue is held
   * weakly and listens through a weak wrapper, so this helper keeps it alive by no strong
   * reference. Once it is collected the first item is chosen.
   */
  public static <T> void selectFirstBehavour(ComboBox<T> box, ObservableValue<T> defaultValue) {
    final WeakReference<ObservableValue<T>> ref = new WeakReference<>(defaultValue);

    InvalidationListener l = (o) -> {
      ObservableList<T> n = box.getItems();
      if (box.getValue() == null && n != null && n.size() > 0) {
        ObservableValue<T> obsValue = ref.get();
        if (obsValue == null) {
          box.setValue(n.get(0));
        } else {
          T value = obsValue.getValue();
          box.setValue((value != null && n.contains(value)) ? value : n.get(0));
        } 
      }
    };
    box.itemsProperty().addListener(l);
    defaultValue.addListener(new WeakInvalidationListener(l));
  }

  /**
   * Same rule as the ComboBox overload. box.getItems() already returns the new list here.
   */
  public static <T> void selectFirstBehavour(ChoiceBox<T> box, final T defaultValue) {
    box.itemsProperty().addListener((ChangeListener<ObservableList<T>>) (observable, oldValue, newValue) -> {
      ObservableList<T> n = newValue;
      if (box.getValue() == null && n != null && box.getItems().size() > 0) {
        box.setValue(
            n.contains(defaultValue) ? defaultValue : box.getItems().get(0));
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

  /**
   * Items are every constant in declaration order; no value is set.
   */
  public static <E extends Enum<E>> void initComboForEnum(ComboBox<E> c, Class<E> enumClass) {
    c.setItems(FXCollections.observableList(Arrays.asList(enumClass.getEnumConstants())));
    c.setConverter(new EnumConverter<>(enumClass));
  }

  /**
   * getDeclaringClass gives the enum type even for constants with their own bodies, so all of the
   * enum's constants are listed.
   */
  public static <E extends Enum<E>> void initComboForEnum(ComboBox<E> c, E defaultValue) {
    c.setItems(FXCollections.observableList(Arrays.asList(defaultValue.getDeclaringClass().getEnumConstants())));
    c.setValue(defaultValue);
    c.setConverter(new EnumConverter<>(defaultValue.getDeclaringClass()));
  }
}
