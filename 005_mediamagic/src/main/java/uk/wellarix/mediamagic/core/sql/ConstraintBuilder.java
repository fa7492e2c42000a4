package uk.wellarix.mediamagic.core.sql;

import uk.wellarix.mediamagic.core.utils.Strings;

/** String builder used to dynamically create behaviour-driven constraint strings for SQL data 
 * queries. */
public class ConstraintBuilder {
	private final StringBuilder sb = new StringBuilder();
	/**
	 * Cached result of isEmpty(); once it turns false it stays false, because the builder only
	 * ever appends.
	 */
	private Boolean isEmpty = true;
	
	public ConstraintBuilder() { }
	
	/** Begins the constraint builder with the specified string. Wraps braces around content.
	 * A blank constraint is ignored.
	 */
	public ConstraintBuilder(String constraint) {
		if (!Strings.isBlank(constraint)) {
			constraint = constraint.trim();
			wrapBraces(constraint);
		}
	}
	
	/** Creates a new ConstraintBuilder object, which is used to build recursive conditional
	 * statements of constraints for data queries through calls to the following methods:<br>
	 * <br>begin()<br>end()<br>and()<br>or() 
	 */
	public final static ConstraintBuilder create() {
		return new ConstraintBuilder();
	}
	
	/** Returns true if the string is blank OR if the string contains only SQL comments. */
	public boolean isEmpty() {
		if (isEmpty) {
			if (sb.isEmpty())
				return true;
			if (sb.toString().matches("(?s)( /\\*((?!\\*/).)*\\*/)+"))
				return true;
			// Real content is now present, so later calls skip the regex.
			isEmpty = false;
			return false;
		} else
			return false;
	}
	
	public ConstraintBuilder comment(String comment) {
		// Removing the markers stops the text from ending the comment early and keeps each block
		// matchable by isEmpty().
		comment = comment.replace("/*", "");
		comment = comment.replace("*/", "");
		sb.append(" /*").append(comment).append("*/");
		return this;
	}
	
	public ConstraintBuilder begin() {
		sb.append(' ');
		sb.append('(');
		return this;
	}
	
	public ConstraintBuilder end() {
		sb.append(')');
		sb.append(' ');
		return this;
	}
	
	/** Appends the string ' OR ' if the string isnt blank and does not end with a '(' character.
	 */
	public ConstraintBuilder or() {
		int len = sb.length();
		// No connective before the first constraint or straight after begin(); after end() the
		// last character is a space, so one is added.
		if (!isEmpty() && sb.lastIndexOf("(") != len -1)
			sb.append(" OR ");
		return this;
	}
	
	/** Appends the string ' AND ' if the string isnt blank and does not end with a '(' character.
	 */
	public ConstraintBuilder and() {
		int len = sb.length();
		if (!isEmpty() && sb.lastIndexOf("(") != len -1)
			sb.append(" AND ");
		return this;
	}
	
	/** Appends ' OR ' where needed, followed by the given constraint wrapped in braces. When
	 * arguments are supplied, the constraint is formatted with them: as a prepared statement if
	 * it contains '?' placeholders, otherwise with SQL.format. Blank constraints are ignored.
	 */
	public ConstraintBuilder or(String s, Object... args) {
		if (Strings.isBlank(s)) return this;
		int len = sb.length();
		if (!isEmpty() && sb.lastIndexOf("(") != len -1)
			sb.append(" OR ");
		
		if (args.length == 0)
			wrapBraces(s);
		else if (s.contains("?"))
			wrapBraces(SQL.formatPrepared(s, args));
		else
			wrapBraces(SQL.format(s, args));
		return this;
	}
	
	/** Appends ' AND ' where needed, followed by the given constraint wrapped in braces. When
	 * arguments are supplied, the constraint is formatted with them: as a prepared statement if
	 * it contains '?' placeholders, otherwise with SQL.format. Blank constraints are ignored.
	 */
	public ConstraintBuilder and(String s, Object... args) {
		if (Strings.isBlank(s)) return this;
		int len = sb.length();
		if (!isEmpty() && sb.lastIndexOf("(") != len -1)
			sb.append(" AND ");
		
		if (args.length == 0)
			wrapBraces(s);
		else if (s.contains("?"))
			wrapBraces(SQL.formatPrepared(s, args));
		else
			wrapBraces(SQL.format(s, args));
		return this;
	}
	
	protected void wrapBraces(String constraint) {
		if (isWrapped(constraint))
			sb.append(constraint);
		else
			sb.append("(").append(constraint).append(")");
	}
	
	/** True if the first '(' closes only at the last character, e.g. not for "(a) OR (b)". */
	private static boolean isWrapped(String constraint) {
		if (!constraint.startsWith("(") || !constraint.endsWith(")"))
			return false;
		int depth = 0;
		// Stops before the last character: if depth reaches zero earlier, the first '(' closes
		// early. "(a) OR (b)" hits zero at index 2 and becomes "((a) OR (b))".
		for (int i = 0; i < constraint.length() - 1; i++) {
			char ch = constraint.charAt(i);
			if (ch == '(')
				depth++;
			else if (ch == ')' && --depth == 0)
				return false;
		}
		return true;
	}
	
	@Override
	public String toString() {
		return sb.toString();
	}
	
	public static void main(String[] args) {
		ConstraintBuilder sb = new ConstraintBuilder();
		System.out.printf("%s -> %s\n", sb.isEmpty(), sb.toString());
		sb.comment("TEST COMMENT");
		System.out.printf("%s -> %s\n", sb.isEmpty(), sb.toString());
		sb.and("1=3");
		System.out.printf("%s -> %s\n", sb.isEmpty(), sb.toString());
	}
}
