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
		if(constraint.startsWith("(") && constraint.endsWith(")")){
			sb.append(constraint);
		}else{
			sb.append("(").append(constraint).append(")");
		}
	}
	
	@Override
	public String toString() {
		return sb.toString();
	}
}
