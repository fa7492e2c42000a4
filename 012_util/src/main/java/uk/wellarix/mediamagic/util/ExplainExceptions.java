/*
 * Turns any throwable into a short message for display. explain looks at the exception's type and
 * unwraps wrapper exceptions (CompletionException, ExecutionException and RuntimeException with a
 * cause) recursively until it reaches a type it can describe. Database errors go through
 * explainSQL, which matches known error texts and rewrites them as short sentences.
 * DataSetException messages are prefixed by getKey with the row key. message is separate: it only
 * walks the cause chain looking for a message.
 */
package uk.wellarix.mediamagic.util;

import java.net.ConnectException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

import uk.wellarix.mediamagic.common.data.DataCheckException;
import uk.wellarix.mediamagic.common.data.DataSetException;
import uk.wellarix.mediamagic.common.utils.Regexp;
import uk.wellarix.mediamagic.common.utils.Strings;

public class ExplainExceptions
{
    /**
     * Walks down the cause chain and returns the first message that Strings.isEmpty does not
     * reject, or null when no throwable in the chain has one.
     */
    public static String message(Throwable e)
    {
        String m = e.getMessage();
        if (Strings.isEmpty(m))
        {
            Throwable cause = e.getCause();
            return cause == null ? null : message(cause);
        }
        else
            return m;
    }
    
    public static String explain(Throwable e)
    {
        if (Strings.equals(e.getClass().getName(), "org.asteriskjava.live.ManagerCommunicationException"))
            return e.getMessage();
        if (Strings.equals(e.getClass().getName(), "org.asteriskjava.live.ManagerCommunicationException"))
            return e.getMessage();
        if (e instanceof DataCheckException) return e.getMessage();
        // CancellationException and CompletionException are both RuntimeException subclasses, so
        // these branches must come before the RuntimeException branch or they would be handled as
        // generic runtime errors.
        if (e instanceof CancellationException)
            return e.getMessage();
        else if (e instanceof CompletionException)
            return explain(((CompletionException) e).getCause());
        else if (e instanceof ExecutionException)
            return explain(e.getCause());
        else if (e instanceof RuntimeException)
        {
            // A RuntimeException that has a cause is treated as a wrapper, so only the innermost
            // cause gets described.
            Throwable t = e.getCause();
            if (t == null) return e.getLocalizedMessage();
            else
                return explain(t);
        }
        else if (e instanceof SQLException)
        {
            // SQLException subclasses whose class name ends in "MSQLException" skip the pattern
            // matching and return their localized message unchanged.
            if (e.getClass().getName().endsWith("MSQLException"))
                return e.getLocalizedMessage();
            else
                return explainSQL((SQLException) e);
        }
        else if (e instanceof ConnectException)
            return e.getMessage();
        else if (e instanceof DataSetException)
        {
            // When the exception has no message of its own but wraps a cause, the cause is
            // explained instead; either way the key text comes first, e.g. key {1, 2} gives "Key:
            // [1, 2]. ".
            if (Strings.isEmpty(e.getMessage()) && e.getCause() != null)
                return getKey((DataSetException) e) + explain(e.getCause());
            else
                return getKey((DataSetException) e) + e.getLocalizedMessage();
        }
        else
            return "[ " + e.getLocalizedMessage() + " ]";
    }
    
    public static String getKey(DataSetException e)
    {
        Object[] key = e.getKey();
        // Returns an empty string when there is no key, so callers can concatenate without a null
        // check.
        return key == null ? "" : "Key: " + Arrays.toString(e.getKey()) + ". ";
    }
    
    public static String explainSQL(SQLException e)
    {
        String s = e.getMessage();
        // drop a leading qualified-name prefix such as " org.foo.Bar:"
        String[] name = Regexp.matchAny("^\\s+(\\w+\\.)*\\w+:", s);
        if (name != null)
            s = s.substring(name[0].length());
        
        // Foreign-key failure: group 1 is the column list, group 2 the values and group 3 the
        // table, so a text like Key (customer_id)=(42) is not present in table "orders" becomes
        // "The value '42' in the field customer_id is not present in orders".
        String[] result = Regexp.matchAny("Detail: Key \\(([\\w,]*)\\)=\\(([\\w,]*)\\) is not present in table \"(\\w*)\"", s);
        if (result != null) return String.format("The value '%s' in the field %s is not present in %s", result[2], result[1], result[3]);
        result = Regexp.matchAny("Detail: Key \\(([\\w,]*)\\)=\\(([\\w,]*)\\) is still referenced from table \"(\\w*)\"", s);
        if (result != null)
            return String.format("The value '%s' in the field %s is referenced in %s", result[2], result[1], result[3]);
        // Two wordings of the duplicate-key error are recognised; the second keeps whatever
        // follows the matched prefix.
        if (s.startsWith("ERROR: duplicate key value violates unique constraint"))
            return "Key value already exists";
        String duplicate = "ERROR: duplicate key violates unique constraint";
        if (s.startsWith(duplicate))
            return "Key value already exists" + s.substring(duplicate.length());
        
        // The quoted column name is followed by " cannot be empty", then the whole text is
        // formatted with prettyString.
        String voilatesNull = "ERROR: null value in column \"(.*?)\" violates not-null constraint";
        String[] match = Regexp.matchAny(voilatesNull, s);
        if (match != null)
            return Strings.prettyString(Strings.prettyString(match[1]) + " cannot be empty");
        
        // (?s) lets the pattern match across line breaks. With the error text used in main, group
        // 2 becomes "Quantity must be greater than 0" after its first character is upper-cased,
        // and it is joined with " for " and the prettified "stock_order_items".
        String voilates = "(?s)\"(.*?)\" violates check constraint \"(.*?)\"";
        String[] voilatesResult = Regexp.matchAny(voilates, s);
        if (voilatesResult != null)
            return Strings.prettyString(Strings.charToUpper(voilatesResult[2], 0) + " for " + Strings.prettyString(voilatesResult[1]));
        
        System.out.println("****************** " + s);
        // When no pattern matches, the caller gets the original message, including any prefix that
        // was stripped above.
        return e.getMessage();
    }
    
    /**
     * Prints the raw regex groups for a check-constraint error, then the explanation of that error
     * wrapped in a DataSetException with key {1, 2}.
     */
    public static void main(String[] args)
    {
        String regexp = "(?s)\"(.*?)\" violates check constraint \"(.*?)\"";
        String error = "ERROR: new row for relation \"stock_order_items\" violates check constraint \"quantity must be greater than 0\"";
        System.out.println(Arrays.toString(Regexp.matchAny(regexp, error)));
        
        
        System.out.println(explain(
                new DataSetException(new Object[] { 1, 2 }, new java.sql.SQLException(error))));
    }

}
