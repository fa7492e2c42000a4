/*
 * Turns exceptions into short user-facing text and decides whether one is reportable, meaning the
 * user cannot act on it. isReportable and _explain walk down the cause chain in the same way,
 * unwrapping CompletionException, ExecutionException and RuntimeException that has a cause. Both
 * test types in a fixed order, and the first match returns. SQL errors go to explainSQL, which
 * matches known message patterns and looks up names in the given ResourceBundle; isReportable
 * calls it with a NoOpResourceBundle to learn whether a message was recognised. explain wraps
 * _explain and falls back to raw messages when the result is blank or the call throws.
 */
package uk.wellarix.mediamagic.common.util;

import java.io.FileNotFoundException;
import java.net.ConnectException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.common.i18n.NoOpResourceBundle;
import uk.wellarix.mediamagic.core.data.DataCheckException;
import uk.wellarix.mediamagic.core.data.DataSetException;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.user.PermissionDeniedException;
import uk.wellarix.mediamagic.core.utils.Regexp;
import uk.wellarix.mediamagic.core.utils.Strings;
import uk.wellarix.mediamagic.sql.MSQLException;

public class ExplainExceptions {

  public static final Logger log = MLogger.log(ExplainExceptions.class);

  public interface ReportableExceptions {
    /**
     * Implementing types answer false unless they override this.
     */
    default boolean isReportable() {
      return false;
    }
  }

  /**
   * Determine if the Throwable is reportable or not.
   * 
   * @param e Throwable
   * @return true means that the user cannot do anything about it. Or if in doubt,
   *         probably true.
   */
  public static boolean isReportable(final Throwable e) {
    // A missing throwable is treated as nothing to report.
    if (e == null) {
      return false;
    }
    // The first matching check returns, so these types must stay above the RuntimeException
    // branch. Otherwise any of them that is a RuntimeException would be judged by its cause
    // instead.
    if (e instanceof DataCheckException) {
      return false;
    }
    if (e instanceof UserException) {
      return false;
    }
    if (e instanceof UserRuntimeException) {
      return false;
    }
    if (e instanceof CancellationException) {
      return false;
    }
    if (e instanceof FileNotFoundException) {
      return false;
    }
    if (e instanceof CompletionException ce) {
      return isReportable(ce.getCause());
    }
    if (e instanceof ExecutionException) {
      return isReportable(e.getCause());
    }
    // A RuntimeException without a cause is reportable; one with a cause acts only as a wrapper
    // and defers to that cause.
    if (e instanceof RuntimeException) {
      final var t = e.getCause();
      if (t == null) {
        return true;
      }
      return isReportable(t);
    }
    if (e instanceof SQLException sqle) {
      // The test is on the class-name suffix, so any class whose name ends in MSQLException
      // counts.
      if (e.getClass().getName().endsWith("MSQLException")) {
        return false;
      }

      // explainSQL returns the original message when no pattern matches. Equality therefore means
      // the error went unrecognised and should be reported, while a rewritten message means it is
      // known.
      return e.getMessage().equals(explainSQL(NoOpResourceBundle.get(), sqle));
    }
    if (e instanceof java.net.ConnectException) {
      return true;
    }

    if (e instanceof DataSetException) {
      // A DataSetException with its own message counts as already explained. Without one, its
      // cause decides, and with no cause it is reportable.
      if (Strings.isNotEmpty(e.getMessage())) {
        return false;
      }
      if (e.getCause() == null) {
        return true;
      }
      return isReportable(e.getCause());
    }
    // Any type not listed above defaults to reportable.
    return true;
  }

  public static String message(final Throwable e) {
    // Walks down the cause chain to the first non-empty message and returns null when no throwable
    // in the chain has one.
    final var m = e.getMessage();
    if (Strings.isEmpty(m)) {
      final var cause = e.getCause();
      if (cause == null) {
        return (null);
      } else {
        return message(cause);
      }
    }
    return m;
  }

  @Deprecated
  public static String explain(final Throwable e) {
    return explain(NoOpResourceBundle.get(), e);
  }

  public static String explain(final ResourceBundle bundle, final Throwable e) {
    try {
      // A blank explanation falls back to the localized message with a trailing asterisk. If
      // _explain throws, for example on a missing bundle key, both throwables are logged and the
      // raw message is returned.
      String message = _explain(bundle, e);
      if (!Strings.isBlank(message)) {
        return message;
      }
      return e.getLocalizedMessage() + "*";
    } catch (final Throwable x) {
      log.error("_explain(Throwable) throws", x);
      log.error("While explaining", e);
      return e.getMessage();
    }
  }

  private static String _explain(final ResourceBundle bundle, final Throwable e) {
    log.trace("Asked to explain ", e);
    if (Strings.equals(e.getClass().getName(), "org.asteriskjava.live.ManagerCommunicationException")) {
      return e.getMessage();
    }
    if (Strings.equals(e.getClass().getName(), "org.asteriskjava.live.ManagerCommunicationException")) {
      return e.getMessage();
    }
    if (Strings.equals(e.getClass().getName(), "org.simplejavamail.mailer.internal.MailerException")) {
      return _explain(bundle, e.getCause());
    }
    if (Strings.equals(e.getClass().getName(), "org.simplejavamail.mailer.internal.MailerException")) {
      return _explain(bundle, e.getCause());
    }
    // Parses the JVM's detailed NullPointerException text to name what returned null, putting the
    // second captured part in {0} and the first in {1}. A message that does not match falls back
    // to the localized message, and a missing message gives null, which explain then replaces with
    // its fallback.
    if (e instanceof NullPointerException) {
      if (e.getMessage() == null) {
        return null;
      }
      return Regexp.matchOpt("Cannot invoke .*? because the return value of .*\\.(.*?)\\.(.*?) is null", e.getMessage(), 0)
          .map(m -> Strings.format(bundle, "The value {0} in {1} was empty (null)", m[2], m[1]))
          .orElse(e.getLocalizedMessage());
    }

    if (e instanceof PermissionDeniedException) {
      return e.getMessage();
    }

    if (e instanceof java.lang.NumberFormatException) {
      return e.getMessage();
    }

    if (e instanceof UserException ue) {
      return ue.getLocalisedMessage(bundle);
    }

    if (e instanceof UserRuntimeException ure) {
      if (e.getCause() == null) {
        return ure.getLocalisedMessage(bundle);
      } else {
        // The cause goes through the public explain, so it gets explain's fallback and error
        // handling, and it is appended after a newline.
        return ure.getLocalisedMessage(bundle) + "\n" + explain(bundle, ure.getCause());
      }
    }

    if (e instanceof java.io.FileNotFoundException) {
      return bundle.getString("File not found") + " " + e.getMessage();
    }

    if (e instanceof DataCheckException) {
      return e.getMessage();
    }

    if (e instanceof java.util.concurrent.CancellationException) {
      return e.getMessage();
    }

    // Wrappers recurse into their cause; a RuntimeException without a cause shows its own
    // localized message.
    if (e instanceof CompletionException ce) {
      return _explain(bundle, ce.getCause());
    }

    if (e instanceof java.util.concurrent.ExecutionException) {
      return _explain(bundle, e.getCause());
    }

    if (e instanceof RuntimeException) {
      final var t = e.getCause();
      if (t == null) {
        return e.getLocalizedMessage();
      }
      return _explain(bundle, t);
    }
    if (e instanceof SQLException sqle) {
      // MSQLException messages are shown as they stand, while other SQL errors are rewritten by
      // explainSQL.
      if (e instanceof MSQLException) {
        return e.getLocalizedMessage();
      }
      return explainSQL(bundle, sqle);
    }
    if (e instanceof java.net.ConnectException) {
      return e.getMessage();
    }

    if (e instanceof DataSetException dse) {
      if (e.getCause() != null) {
        // Joins the DataSetException's own message and the cause's explanation with ": ", whereas
        // the generic case below joins with ", ".
        return Strings.join(": ", dse.getLocalizedMessage(), _explain(bundle, e.getCause()));
      } else {
        return e.getLocalizedMessage();
      }

    }
    if (e.getCause() != null) {
      return Strings.join(", ", e.getLocalizedMessage(), _explain(bundle, e.getCause()));
    }
    // The asterisk marks text passed through without any explanation.
    return e.getLocalizedMessage() + "*";
  }

  public static String getKey(final DataSetException e) {
    final var key = e.getKey();
    // For example, a key of {1, 2} gives "Key: [1, 2]. " and a null key gives "", so the result
    // can always be used as a prefix.
    return key == null ? "" : "Key: " + Arrays.toString(e.getKey()) + ". ";
  }

  public static String explainSQL(final ResourceBundle bundle, final SQLException e) {
    String s = e.getMessage();
    // Strips an indented dotted name followed by a colon before matching; the pattern needs at
    // least one leading whitespace character.
    String name[] = Regexp.matchAny("^\\s+(\\w+\\.)*\\w+:", s);
    if (name != null) {
      s = s.substring(name[0].length());
    }
    String result[];

    // Patterns are tried in order, and the first match wins. For Key (supplier)=(X) is not present
    // in table "address_book", {0} is X, {1} is the bundle text for supplier and {2} is
    // address_book.
    result = Regexp.matchAny("Detail: Key \\((.*?)\\)=\\((.*?)\\) is not present in table \"(.*?)\"", s);
    if (result != null) {
      return Strings.format(bundle, "The value ''{0}'' in the field {1} is not present in {2}", result[2],
          bundle.getString(result[1]), result[3]);
    }

    result = Regexp.matchAny("Detail: Key \\((.*?)\\)=\\((.*?)\\) is still referenced from table \"(.*?)\"", s);
    if (result != null) {
      return Strings.format(bundle, "The value ''{0}'' in the field {1} is referenced in {2}", result[2],
          bundle.getString(result[1]), result[3]);
    }

    // For relation stock_order_items and constraint "quantity must be greater than 0", the
    // constraint text fills {0} and the bundle text for the prettified relation name fills {1}.
    result = Regexp.matchAny("ERROR: new row for relation \"(.*?)\" violates check constraint \"(.*?)\"", s);
    if (result != null) {
      return Strings.format(bundle, "Constraint: ''{0}'' ({1})", result[2],
          bundle.getString(Strings.prettyString(result[1])));
    }

    // Two spellings of the duplicate-key message are handled; the second also keeps whatever text
    // follows its prefix.
    if (s.startsWith("ERROR: duplicate key value violates unique constraint")) {
      return (bundle.getString("Key value already exists"));
    }

    final var duplicate = "ERROR: duplicate key violates unique constraint";
    if (s.startsWith(duplicate)) {
      return (Strings.format(bundle, "Key value already exists {0}", s.substring(duplicate.length())));
    }

    // The relation clause is optional and non-capturing, so match[1] is the column name whether
    // that clause is present or not.
    final var voilatesNull = "ERROR: null value in column \"(.*?)\"(?: of relation \".*?\")? violates not-null constraint";
    String[] match = Regexp.matchAny(voilatesNull, s);
    if (match != null) {
      return Strings.format(bundle, "{0} cannot be empty", bundle.getString(Strings.prettyString(match[1])));
    }

    // (?s) lets each .*? span line breaks. This looser pattern runs only after the
    // relation-specific one has failed, and the constraint name's first character is uppercased
    // before the bundle lookup.
    final var voilates = "(?s)\"(.*?)\" violates check constraint \"(.*?)\"";

    String voilatesResult[] = Regexp.matchAny(voilates, s);
    if (voilatesResult != null) {
      return Strings.format(bundle, "{0} for {1}",
          bundle.getString(Strings.charToUpper(voilatesResult[2], 0)), Strings.prettyString(voilatesResult[1]));
    }

    // An unrecognised multi-line ERROR message is cut to its first line. Anything else gets the
    // original, unstripped message, which isReportable's equality test relies on.
    if (s.startsWith("ERROR:") && s.indexOf('\n') > 0) {
      return Strings.left(s, s.indexOf('\n'));
    }
    return e.getMessage();

  }

  /**
   * Prints the raw regex matches and the explanations for two sample database error texts, each
   * wrapped in a DataSetException with a two-element key.
   */
  public static void main(String[] args) {
    final String regexp = "(?s)\"(.*?)\" violates check constraint \"(.*?)\"";
    final String error = "ERROR: new row for relation \"stock_order_items\" violates check constraint \"quantity must be greater than 0\"";
    System.out.println(Arrays.toString(Regexp.matchAny(regexp, error)));
    System.out.println(explain(new DataSetException(new SQLException(error), new Object[] { 1, 2 }, "tableName")));

    System.out.println("************************ \n");

    final String error2 = "ERROR: insert or update on table \"stock\" violates foreign key constraint \"supplier\"\n"
        + "  Detail: Key (supplier)=(GLOBE FOOD) is not present in table \"address_book\"";

    System.out.println(Arrays.toString(Regexp.matchAny(regexp, error2)));

    System.out.println(explain(new DataSetException(new SQLException(error2), new Object[] { 1, 2 }, "tableName")));
  }
}
