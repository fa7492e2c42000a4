package uk.wellarix.mediamagic.core.data;

import java.util.Comparator;
import java.util.Objects;

/**
 * Immutable value pair
 * @param <X>
 * @param <Y>
 */
public class Pair<X,Y> {
	public final X left;
	public final Y right;
	
	public Pair(X left,Y right){
		this.left=left;
		this.right=right;
	}
	
	/**
	 * Immutable
	 * @return
	 */
	public X left(){
		return left;
	}
	
	/**
	 * Immutable
	 * @return
	 */
	public Y right(){
		return right;
	}

	public X getLeft() {
		return left();
	}
	/**
	 * Immutable
	 * @return
	 */
	public Y getRight() {
		return right;
	}
	
	@Override
	public boolean equals(Object obj) {
		// Str and Int compare equal to any Pair holding equal elements, because only instanceof
		// Pair is checked.
		if(obj instanceof Pair){
			Pair<?,?> pair=(Pair<?,?>)obj;
			return Objects.equals(pair.left, left)&&Objects.equals(pair.right,right);
		}
		return false;
	}
	
	@Override
	public int hashCode (){
		// Both sides carry the same weight, so swapped pairs collide. Pair(1,2) and Pair(2,1) both
		// hash to 31*1+31*2=93, but they are still not equal.
		return 31*(left ==null?0:left.hashCode())
				+31*(right==null?0:right.hashCode());
	}
	@Override
	public String toString() {
		return "("+left+", "+right+")";
	}
	public final static class Str extends Pair<String,String>{
		/**
		 * @param left
		 * @param right
		 */
		public Str(String left, String right) {
			super(left,right);
		}
	}
	
	public final static class Int extends Pair<Integer,Integer>{

		public Int(int left, int right) {
			super(left, right);
		}
		
	}
	
	/**
	 * A tuple to provide the presence of an index, good for sorting stuff :-)
	 * @param <T>
	 */
	public final static class Indexed<T>{
		/**
		 * Not a Pair and has no equals or hashCode, so two Indexed objects are equal only if they
		 * are the same instance.
		 */
		final int i;
		final T value;
		public Indexed(int i,T value){
			this.i=i;
			this.value=value;
		}
		/**
		 * Original index of the value, useful for sorting out where something is post sorting
		 * @return
		 */
		public int getIndex(){
			return i;
		}
		/**
		 * The value, may be null
		 * @return
		 */
		public T getValue(){
			return value;
		}
		@Override
		public String toString() {
			return "Indexed [i=" + i + ", value=" + value + "]";
		}
	}
	
	/**
	 * A way to compare pairs by their left item
	 * @param <T>
	 * @return
	 */
	public static <T extends Comparable<T>>
		Comparator<Pair<T, ?>> leftComparator() {
		// Comparator.comparing calls compareTo on the extracted element, so a null element throws
		// NullPointerException.
		return Comparator.comparing(Pair::left);
	}

	/**
	 * A way to compare pairs by their right item
	 * @param <T>
	 * @return
	 */
	public static <T extends Comparable<T>> 
		Comparator<Pair<?, T>> rightComparator() {
		return Comparator.comparing(Pair::right);
	}

	/**
	 * A way to compare pairs by left then right
	 * @param <T>
	 * @return
	 */
	public static <T extends Comparable<T>, S extends Comparable<S>> 
		Comparator<Pair<T, S>> leftRightComparator() {
		Comparator<Pair<T, S>> c = Comparator.comparing(Pair<T, S>::getLeft);
	    return c.thenComparing(Pair<T, S>::right);
	}
    
	/**
	 * A way to compare pairs by right then left
	 * @param <T>
	 * @return
	 */
	public static <T extends Comparable<T>, S extends Comparable<S>>
		Comparator<Pair<T, S>> rightLeftComparator() {
		Comparator<Pair<T, S>> c = Comparator.comparing(Pair<T, S>::getRight);
	    return c.thenComparing(Pair<T, S>::left);
	}
	
	/**
	 * Provides an empty pair, both values null
	 */
	public static <X,Y> Pair<X,Y> empty(){
		// A new instance on every call.
		return new Pair<X,Y>(null,null);
	}
}
