/*
 * Builds a WHERE-style condition by joining each clause with " AND " and bracketing any clause
 * that is not already enclosed in one outer pair of parentheses.
 */
package uk.wellarix.mediamagic.sql;

import uk.wellarix.mediamagic.core.sql.SQL;
import uk.wellarix.mediamagic.core.utils.Strings;

public class ConstraintBuilder {
	final StringBuilder sb = new StringBuilder();
	
	public ConstraintBuilder(){
		
	}
	
	public ConstraintBuilder( String constraint) {
		if(Strings.isBlank(constraint)){
			return;
		}
		constraint = constraint.trim();
		wrapBraces(constraint);
	}

	/**
	 * Blank clauses are skipped; with arguments, the clause is first passed through SQL.format.
	 */
	public ConstraintBuilder and(String s, Object ... args) {
		if(Strings.isBlank(s)){
			return this;
		}
		if( sb.length() > 0) sb.append(" AND ");
		if( args.length == 0){
			wrapBraces(s);
		}else{
			wrapBraces(SQL.format(s, args));
		}
		return this;
	}
	
	protected void wrapBraces(String constraint){
		if(isWrapped(constraint)){
			sb.append(constraint);
		}else{
			sb.append("(").append(constraint).append(")");
		}
	}

	/**
	 * "(a AND b)" counts as wrapped, but "(a) OR (b)" does not: its depth returns to zero after
	 * "(a)" before the last character, so it gets wrapped again.
	 */
	private static boolean isWrapped(String constraint){
		if(!constraint.startsWith("(") || !constraint.endsWith(")")){
			return false;
		}
		int depth = 0;
		for(int i = 0; i < constraint.length(); i++){
			char ch = constraint.charAt(i);
			if(ch == '('){
				depth++;
			}else if(ch == ')'){
				depth--;
				if(depth == 0 && i < constraint.length() - 1){
					return false;
				}
			}
		}
		return true;
	}
	
	@Override
	public String toString() {
		return sb.toString();
	}
}
