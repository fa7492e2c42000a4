/*
 * Declares an asynchronous dialog contract in which each prompt returns a CompletableFuture
 * carrying the user's answer, wrapped in Optional or OptionalInt for prompts that yield a value,
 * while fileOutput returns nothing. Every method also takes a trailing varargs array, passed along
 * with the message or title. One showChoices overload is a default that forwards to the generic
 * one. The nested Stub implements every abstract method by throwing UnsupportedOperationException,
 * so it can stand in only where no dialog is ever opened.
 */
package uk.wellarix.mediamagic.common.util;

import java.io.File;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

public interface DialogInterface {

  /**
   * Pairs the two strings a login prompt yields; showLogin wraps it in Optional.
   */
  public static record UsernamePassword(String username, String password) {
  }

  /**
   * The future completes with no value, so callers can only wait on it or chain further work after
   * it.
   */
  public CompletableFuture<Void> showMessage(String message, Object... args);

  /**
   * The answer arrives as a boxed Boolean inside the future.
   */
  public CompletableFuture<Boolean> showConfirmation(String message, Object... args);

  /**
   * Generic choice prompt: toString turns each element into its display text, and the Optional
   * carries the chosen element itself, not that text.
   */
  public <T> CompletableFuture<Optional<T>> showChoices(String message, String label, List<T> chooies, Function<T, String> toString,
      Object... args);

  public default CompletableFuture<Optional<String>> showChoices(final String message, final String label, List<String> choices,
      Object... args) {
    // The list already holds text, so the identity lambda is passed as the display function and
    // each string is shown exactly as it stands.
    return showChoices(message, label, choices, s -> s, args);
  }

  public CompletableFuture<Optional<String>> showPassword(String message, Object... args);

  public CompletableFuture<Optional<UsernamePassword>> showLogin(String message, Object... args);

  public CompletableFuture<Optional<String>> showInput(String message, String label, Object... args);

  /**
   * Overload resolution by the second argument: a String argument picks the label version above,
   * because it is more specific, while any other object picks this one, whose Optional has the
   * same type T as that object.
   */
  public <T> CompletableFuture<Optional<T>> showInput(String message, T pojo, Object... args);

  /**
   * Unlike the other prompts, this one takes two int settings, size and scale, besides the label,
   * and it returns the value as a BigDecimal.
   */
  public CompletableFuture<Optional<BigDecimal>> showNumberInput(String message, String label, int size, int scale, Object... args);

  /**
   * Returns OptionalInt rather than Optional<Integer>, so callers test presence with isPresent and
   * read the value with getAsInt.
   */
  public CompletableFuture<OptionalInt> showIntegerInput(String message, String label, Object... args);

  public CompletableFuture<Optional<LocalDate>> showDateInput(String message, String label, Object... args);

  /**
   * The only member that is neither asynchronous nor value-returning: callers get no future to
   * wait on and no result to read.
   */
  public void fileOutput(String title, File file, Object... args);

  public CompletableFuture<Optional<File>> showFileInput(String title, String description, String extension, Object... args);

  /**
   * Every method throws as soon as it is called instead of returning a failed future, so the error
   * reaches the caller directly. The inherited default showChoices still delegates to the throwing
   * generic version.
   */
  static class Stub implements DialogInterface {
    public CompletableFuture<Void> showMessage(String message, Object... args) {
      throw new java.lang.UnsupportedOperationException("Unimplemented method 'showMessage'");
    }

    public CompletableFuture<Boolean> showConfirmation(String message, Object... args) {
      throw new java.lang.UnsupportedOperationException("Unimplemented method 'showConfirmation'");
    }

    public <T> CompletableFuture<Optional<T>> showChoices(String message, String label, List<T> choises, Function<T, String> toString,
        Object... args) {
      throw new java.lang.UnsupportedOperationException(
          "Unimplemented method 'showChoices'");
    }

    public CompletableFuture<Optional<String>> showInput(String message, String label, Object... args) {
      throw new java.lang.UnsupportedOperationException("Unimplemented method 'showInput'");
    }

    public CompletableFuture<Optional<BigDecimal>> showNumberInput(String message, String label, int size, int scale, Object... args) {
      throw new java.lang.UnsupportedOperationException(
          "Unimplemented method 'showNumberInput'");
    }

    public CompletableFuture<OptionalInt> showIntegerInput(String message, String label, Object... args) {
      throw new java.lang.UnsupportedOperationException(
          "Unimplemented method 'showIntegerInput'");
    }

    public CompletableFuture<Optional<LocalDate>> showDateInput(String message, String label, Object... args) {
      throw new java.lang.UnsupportedOperationException(
          "Unimplemented method 'showDateInput'");
    }

    public CompletableFuture<Optional<String>> showPassword(String message, Object... args) {
      throw new java.lang.UnsupportedOperationException("Unimplemented method 'showPassword'");
    }

    @Override
    public CompletableFuture<Optional<UsernamePassword>> showLogin(String message, Object... args) {
      throw new java.lang.UnsupportedOperationException("Unimplemented method 'showLogin'");
    }

    public <T> CompletableFuture<Optional<T>> showInput(String message, T pojo, Object... args) {
      throw new java.lang.UnsupportedOperationException(
          "Unimplemented method 'showInput for pojo'");
    }

    @Override
    public void fileOutput(String title, File file, Object... args) {
      throw new java.lang.UnsupportedOperationException("Unimplemented method 'fileOutput'");
    }

    @Override
    public CompletableFuture<Optional<File>> showFileInput(String title, String description, String extension, Object... args) {
      throw new java.lang.UnsupportedOperationException("Unimplemented method 'fileOutput'");
    }
  }
}
