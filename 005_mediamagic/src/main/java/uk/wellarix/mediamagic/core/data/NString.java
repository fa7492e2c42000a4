package uk.wellarix.mediamagic.core.data;

import uk.wellarix.mediamagic.core.sql.SQL;

/**
 * A Simple wrapper for String. Common method names overriden, e.g. equals, toString etc.
 *
 * This is useful where you want to tell two strings apart in a list despite them being
 * the same value. E.g. simplest example is where a type is cast onto a string, and only
 * the toString() functions differ.
 */
public final class NString{
	/**
	 * Never reassigned. A null from the String constructor makes equals and hashCode throw
	 * NullPointerException.
	 */
	final String STRING;
	
	public NString(){
		STRING="";
	}
	
	public NString(String string){
		STRING=string;
	}
	public NString(String string,Object...args){
		STRING=SQL.formatPrepared(string, args);
	}
	/**
	 * Creates from the builder's current content
	 * @param string
	 */
	public NString(StringBuilder string){
		this.STRING=string.toString();
	}
	/**
	 * Creates from the buffer's current content
	 * @param string
	 */
	public NString(StringBuffer string){
		this.STRING=string.toString();
	}
	
	public NString(Enum<?> string){
		this(string.toString());
	}
	
	@Override
	public String toString(){
		return STRING;
	}
	/**
	 * Strings will equate
	 */
	@Override
	public boolean equals(Object obj) {
		// NString("a").equals("a") is true, but "a".equals(NString("a")) is false, because String
		// only equals Strings.
		if(obj instanceof String){
			return STRING.equals(obj);
		}
		if(obj instanceof NString){
			return STRING.equals(((NString)obj).STRING);
		}
		// Any other type falls back to identity comparison.
		return super.equals(obj);
	}
	
	@Override
	public int hashCode(){
		return STRING.hashCode();
	}
	
	public static NString valueOf(String s) {
		// Maps null to null instead of wrapping it.
		return (s == null) ? null : new NString(s);
	}
}
