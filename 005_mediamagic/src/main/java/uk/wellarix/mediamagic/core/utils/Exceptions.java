package uk.wellarix.mediamagic.core.utils;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;

import uk.wellarix.mediamagic.core.data.DataSetException;

public class Exceptions {
    static public RuntimeException asRuntimeException(Throwable e) {
        return new RuntimeException(e);
    }
    
    static public RuntimeException asRuntimeException(String message, Throwable e) {
        return new RuntimeException(message, e);
    }
    /**
     * @param e Walk the nested exceptions looking for the cause.
     * @return The deepest exception.
     */
    static public Throwable getCause(Throwable e) {
        while (e.getCause() != null)
            e = e.getCause();
        return e;
    }

    /**
     * @param e
     * @return Return the messages of the exception.
     */
    static public String getMessage(Throwable e) {
        StringBuilder s = new StringBuilder();

        String m = e.getMessage();
        // The ExecutionException's own message is skipped, so only messages from its causes are
        // shown.
        if (e instanceof ExecutionException) m = null;
        if (Strings.isNotEmpty(m)) {
            if (e instanceof SQLException) m = prettyPrint(m);
            s.append(m).append("\n\n");
        }
        while (e.getCause() != null) {
            e = e.getCause();
            // Once a message has been kept, causes with an empty message are ignored. While none
            // has been kept, each cause's message is tried.
            if (Strings.isEmpty(m) || Strings.isNotEmpty(e.getMessage())) {
                m = e.getMessage();
                if (Strings.isNotEmpty(m)) {
                    // SQL messages are reformatted through prettyPrint and replace what was
                    // collected before.
                    if (e instanceof SQLException) {
                        m = prettyPrint(m);
                        if (s.length() > 0)
                            s.delete(0, s.length() - 1); // Lose the previous message.
                        s.append(m).append("\n");
                    } else if (s.indexOf(m) < 0) { // Only add message is not already in the buffer.
                        s.append(m).append("\n");
                    }
                }
            }
        }

        return s.toString().trim();
    }

    /**
     * @param e
     * @return The short exception class name.
     */
    static public String getTitle(Throwable e) {
        // Keeps only the text after the last '.', so a nested class keeps its '$' form, e.g.
        // "Outer$Inner".
        return e.getClass().getName().substring(e.getClass().getName().lastIndexOf(".") + 1);
    }

    /**
     * @param e
     * @return The DataSetException key for the first DataSetException found walking the nested exceptions.
     */
    static public String getKey(Throwable e) {
        // Checks e itself before its causes. Returns an empty string when no DataSetException is
        // in the chain.
        if (e instanceof DataSetException)
            return Arrays.toString(((DataSetException) e).getKey());
        while (e.getCause() != null) {
            e = e.getCause();
            if (e instanceof DataSetException)
                return Arrays.toString(((DataSetException) e).getKey());
        }
        return "";
    }

    static public String prettyPrint(String s) {
        System.out.println("+++++++++ " + s);
        // Remove a leading qualified name (table.column) up to the first ':'
        String []name= Regexp.matchAny("^\\s+(\\w+\\.)*\\w+:", s);
        if( name != null ) s= s.substring(name[0].length());
        
        // Group 1 is the key column list, group 2 the value list and group 3 the table name. Only
        // word characters and commas match.
        String[] result = Regexp.matchAny("Detail: Key \\(([\\w,]*)\\)=\\(([\\w,]*)\\) is not present in table \"(\\w*)\"", s);
        if (result != null)
            return String.format("The value '%s' in the field %s is not present in %s", result[2].toString(), result[1].toString(), result[3].toString());
        String duplicate = "ERROR: duplicate key violates unique constraint";
        // The text after the fixed prefix is kept, so the constraint details follow "Key value
        // already exists".
        if (s.startsWith(duplicate)) {
            return "Key value already exists" + s.substring(duplicate.length());
        }
        return s;
    }

}
