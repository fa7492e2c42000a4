/*
 * Turns exceptions into short user-facing text and decides whether an exception is worth
 * reporting. isReportable and _explain follow the same order. First, exceptions meant for users
 * are answered directly. Next, CompletionException, ExecutionException and cause-carrying
 * RuntimeExceptions are unwound to their cause. Last, SQL, connection and data-set errors are
 * handled by category. explainSQL rewrites common database error texts, matched with regular
 * expressions, into plain sentences. isReportable counts an SQLException as reportable only when
 * explainSQL ends up returning the original message.
 */
package uk.wellarix.mediamagic.common.util;

import java.io.FileNotFoundException;
import java.net.ConnectException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.data.DataCheckException;
import uk.wellarix.mediamagic.core.data.DataSetException;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.user.PermissionDeniedException;
import uk.wellarix.mediamagic.core.utils.Regexp;
import uk.wellarix.mediamagic.core.utils.Strings;
import uk.wellarix.mediamagic.sql.MSQLException;

public class ExplainExceptions {

    public static final Logger log = MLogger
            .log(ExplainExceptions.class);

    public static interface ReportableExceptions {
        public default boolean isReportable() {
            return false;
        }
    }

    /**
     * The user-facing types are tested before the unwinding branches, so they return false even
     * when they carry a cause.
     */
    public static boolean isReportable(Throwable e) {
        if (e == null)
            return false;
        if (e instanceof DataCheckException)
            return false;
        if (e instanceof UserException)
            return false;
        if (e instanceof UserRuntimeException)
            return false;
        if (e instanceof CancellationException)
            return false;
        if ((e instanceof FileNotFoundException))
            return false;

        // Unwind others
        if (e instanceof CompletionException) {
            return isReportable(((CompletionException) e).getCause());
        }

        if (e instanceof ExecutionException) {
            return isReportable(e.getCause());
        }
        // A RuntimeException with no cause is reportable; with a cause, the cause decides. For
        // example, an IllegalStateException wrapping a FileNotFoundException returns false.
        if (e instanceof RuntimeException) {
            Throwable t = e.getCause();
            if (t == null)
                return true;
            return isReportable(t);
        }

        // By category
        if (e instanceof SQLException) {
            // Matched by class-name suffix, so any class whose name ends in MSQLException counts
            // here.
            if (e.getClass().getName().endsWith("MSQLException"))
                return false;
            // if the message adds nothing then no need to report
            return e.getMessage().equals(explainSQL((SQLException) e));

        }

        if (e instanceof ConnectException)
            return true;

        // A DataSetException with a message is not reportable. One with an empty message is
        // reportable unless its cause says otherwise.
        if (e instanceof DataSetException) {
            if (Strings.isNotEmpty(e.getMessage()))
                return false;
            if (e.getCause() == null)
                return true;
            return isReportable(e.getCause());
        }
        // Every other type, including checked exceptions not listed above, is reportable.
        return true;
    }

    /**
     * Returns the first non-empty message in the cause chain, or null.
     */
    public static String message(Throwable e) {
        // Recurses down getCause until it finds a non-empty message.
        String m = e.getMessage();
        if (Strings.isEmpty(m)) {
            Throwable cause = e.getCause();
            return (cause == null) ? null : message(cause);
        }
        return m;
    }

    public static String explain(Throwable e) {
        // Any failure inside _explain is logged together with the original exception, and the raw
        // message is returned instead.
        try {
            return _explain(e);
        } catch (Throwable x) {
            log.error("_explain(Throwable) throws", x);
            log.error("While explaining", e);

            return e.getMessage();
        }
    }

    private static String _explain(Throwable e) {
        // Direct cases

        log.trace("Asked to explain ", e);

        // Two third-party exception types are recognised by class-name string, so this class needs
        // no compile-time dependency on them. The first returns its message; the second explains
        // its cause when there is one.
        if (Strings.equals(e.getClass().getName(),
                "org.asteriskjava.live.ManagerCommunicationException"))
            return e.getMessage();

        if (Strings.equals(e.getClass().getName(),
                "org.asteriskjava.live.ManagerCommunicationException"))
            return e.getMessage();
        if (Strings.equals(e.getClass().getName(),
                "org.simplejavamail.mailer.internal.MailerException"))
            return e.getCause() == null ? e.getMessage() : explain(e.getCause());
        if (Strings.equals(e.getClass().getName(),
                "org.simplejavamail.mailer.internal.MailerException")) {
            System.out
                    .println("****************************************************** MAINER EXCEPTION");
            return explain(e.getCause());
        }

        // Exceptions whose messages are already meant for users are returned unchanged.
        if ((e instanceof PermissionDeniedException))
            return e.getMessage();
        if ((e instanceof NumberFormatException))
            return e.getMessage();

        if (e instanceof UserException) {
            return e.getMessage();
        }

        if (e instanceof UserRuntimeException) {
            return e.getMessage();
        }

        // FileNotFoundException gets a prefix, so a message "a.txt" becomes "File not found
        // a.txt".
        if ((e instanceof FileNotFoundException))
            return "File not found " + e.getMessage();
        if (e instanceof DataCheckException)
            return e.getMessage();

        if (e instanceof CancellationException)
            return e.getMessage();

        // Unwind others
        if (e instanceof CompletionException) {
            return _explain(((CompletionException) e).getCause());
        }

        if (e instanceof ExecutionException)
            return _explain(e.getCause());

        if (e instanceof RuntimeException) {
            Throwable t = e.getCause();
            // A RuntimeException without a cause is answered directly, without the trailing
            // asterisk the final fallback adds.
            if (t == null)
                return e.getLocalizedMessage();
            return _explain(t);
        }
        // By category
        if (e instanceof SQLException) {
            // If MSQL let it self explain
            if (e instanceof MSQLException) {
                return e.getLocalizedMessage();
            }
            return explainSQL((SQLException) e);
        }
        if (e instanceof ConnectException)
            return e.getMessage();

        if (e instanceof DataSetException) {
            if (e.getCause() != null) {
                // With both a message and a cause, the result joins them as "message: explanation
                // of cause".
                if (Strings.isEmpty(e.getMessage()))
                    return _explain(e.getCause());
                else
                return e.getLocalizedMessage() + ": "
                        + _explain(e.getCause());
            }
            else
                return e.getLocalizedMessage();
        }

        // Any other type gets its localized message plus "*". For example, an IOException with
        // message "disk full" gives "disk full*", and a null message gives "null*".
        return e.getLocalizedMessage() + "*";
    }

    /**
     * Provide more help for the key in a 'sqlish way'.
     */
    public static String getKey(DataSetException e) {
        Object[] key = e.getKey();
        // Returns "" when there is no key; the key {1, 2} gives "Key: [1, 2]. ".
        return key == null ? "" : "Key: " + Arrays.toString(e.getKey()) + ". ";
    }

    public static String explainSQL(SQLException e) {
        String s = e.getMessage();
        // Strips a leading "qualified.Name:" prefix, which must follow at least one whitespace
        // character. The prefix length is taken from name[0], while the later patterns read their
        // captured parts from indexes 1 to 3.
        String[] name = Regexp.matchAny("^\\s+(\\w+\\.)*\\w+:", s);
        if (name != null) {
            // Already named!
            s = s.substring(name[0].length());
        }

        // Example: "Detail: Key (code)=(42) is not present in table "items"" becomes "The value
        // '42' in the field code is not present in items".
        String[] result = Regexp.matchAny(
                "Detail: Key \\((.*?)\\)=\\((.*?)\\) is not present in table \"(.*?)\"", s);
        if (result != null) {
            return String.format(
                    "The value '%s' in the field %s is not present in %s",
                    result[2], result[1], result[3]);
        }

        result = Regexp.matchAny(
                "Detail: Key \\((.*?)\\)=\\((.*?)\\) is still referenced from table \"(.*?)\"",
                s);
        if (result != null) {
            return String
                    .format("The value '%s' in the field %s is referenced in %s", result[2],
                            result[1], result[3]);
        }

        // A check-constraint failure that names the relation gives the constraint name first, then
        // the relation passed through Strings.prettyString.
        result = Regexp.matchAny(
                "ERROR: new row for relation \"(.*?)\" violates check constraint \"(.*?)\"", s);
        if (result != null) {
            return String.format("Constraint: '%s' (%s)", result[2],
                    Strings.prettyString(result[1]));
        }

        // The "duplicate key value" form returns fixed text. The shorter "duplicate key" form
        // below keeps whatever follows its prefix.
        if (s.startsWith("ERROR: duplicate key value violates unique constraint")) {
            // ERROR: duplicate key value violates unique constraint "address_book_pkey"
            return "Key value already exists";
        }
        String duplicate = "ERROR: duplicate key violates unique constraint";
        if (s.startsWith(duplicate)) {
            return "Key value already exists" + s.substring(duplicate.length());
        }

        // Null not allowed in the column
        String voilatesNull = "ERROR: null value in column \"(.*?)\" violates not-null constraint";

        String[] match = Regexp.matchAny(voilatesNull, s);
        // Both the column name and the whole sentence go through Strings.prettyString.
        if (match != null) {
            return Strings.prettyString(Strings.prettyString(match[1]) + " cannot be empty");
        }

        // (?s) lets .*? span line breaks. This rule is reached only when the earlier "new row for
        // relation" pattern did not match.
        String voilates = "(?s)\"(.*?)\" violates check constraint \"(.*?)\"";
        String[] voilatesResult = Regexp.matchAny(voilates, s);
        if (voilatesResult != null) {
            return Strings.prettyString(Strings.charToUpper(voilatesResult[2], 0) + " for "
                    + Strings.prettyString(voilatesResult[1]));
        }

        // A multi-line message starting with "ERROR:" is cut to its first line; a single-line one
        // falls through to the raw message.
        if (s.startsWith("ERROR:") && s.indexOf('\n') > 0) {
            return Strings.left(s, s.indexOf('\n'));
        }

        return e.getMessage();
    }

    public static void main(String[] args) {
        String regexp = "(?s)\"(.*?)\" violates check constraint \"(.*?)\"";
        // explainSQL matches this sample with its "new row for relation" rule, producing
        // "Constraint: 'quantity must be greater than 0' (...)" with the relation name passed
        // through Strings.prettyString.
        String error = "ERROR: new row for relation \"stock_order_items\" violates check constraint \"quantity must be greater than 0\"";

        System.out.println(Arrays.toString(Regexp.matchAny(regexp, error)));
        System.out.println(explain(new DataSetException(new SQLException(error),
                new Object[] { 1, 2 }, "tableName")));
        System.out.println("************************ \n");
        String error2 = "ERROR: insert or update on table \"stock\" violates foreign key constraint \"supplier\"\n"
                + "  Detail: Key (supplier)=(NORTHWIND SUPPLY) is not present in table \"address_book\"";

        System.out.println(Arrays.toString(Regexp.matchAny(regexp, error2)));
        System.out.println(explain(new DataSetException(new SQLException(error2),
                new Object[] { 1, 2 }, "tableName")));

    }

}
