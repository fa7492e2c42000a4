/*
 * Answers, per column name, whether a column is visible and whether it is editable, each as an
 * observable boolean that a caller can bind to. A null answer means the source has no opinion. And
 * treats null as no restriction: it combines two non-null answers with a live JavaFX and, and
 * returns TRUE when both sides are silent. Default answers through one or two lookup functions.
 * ReadOnly always refuses editing and passes visibility through to the wrapped permissions. The
 * static factories build these types, and and() skips the wrapper when one side is null.
 */
package uk.wellarix.mediamagic.fxcommon;

import java.util.function.Function;

import javafx.beans.binding.BooleanExpression;
import javafx.beans.value.ObservableBooleanValue;

/**
 * Simple call back interface to set the visibility state and editable state of a column
 *
 */
public interface UserPermissions {

	public abstract ObservableBooleanValue isVisible(String colName);
	
	public ObservableBooleanValue isEditable(String colName);

	public static UserPermissions and(UserPermissions a, UserPermissions b) {
		// If both arguments are null, the result is null.
		if (a == null) return b;
		else if (b == null) return a;
		return new And(a, b);
	}

	public static UserPermissions ofEditable(Function<String, ObservableBooleanValue> editable) {
		return new Default(editable, null);
	}

	public static UserPermissions ofVisible(Function<String, ObservableBooleanValue> visible) {
		return new Default(null, visible);
	}

	public static UserPermissions readonly(UserPermissions u) {
		// The argument may be null, in which case every column is visible.
		return new ReadOnly(u);
	}
	
	/* ==================================================
	 * And 
	 * ================================================== */

	public static class And implements UserPermissions {

		final UserPermissions a;
		final UserPermissions b;

		public And(UserPermissions a, UserPermissions b) {
			this.a = a; this.b = b;
		}

		@Override
		public ObservableBooleanValue isEditable(String colName) {
			// Example: if a answers TRUE and b answers null, a's value is returned unchanged. If
			// both are non-null, the result is a binding that updates when either one changes.
			ObservableBooleanValue a = this.a==null? null : this.a.isEditable(colName);
			ObservableBooleanValue b = this.b==null? null : this.b.isEditable(colName);
			
			if (a == null && b == null) return ObservableConstant.TRUE;
			if (a == null) return b;
			if (b == null) return a;
			return BooleanExpression.booleanExpression(a).and(b);
		}

		@Override
		public ObservableBooleanValue isVisible(String colName) {
			ObservableBooleanValue a = this.a==null? null : this.a.isVisible(colName);
			ObservableBooleanValue b = this.b==null? null : this.b.isVisible(colName);
			if (a == null && b == null) return ObservableConstant.TRUE;
			if (a == null) return b;
			if (b == null) return a;
			return BooleanExpression.booleanExpression(a).and(b);
		}

	}
	
	/* ==================================================
	 * Default 
	 * ================================================== */

	public static class Default implements UserPermissions {

		/**
		 * A null function means no rule, and the matching method then answers null.
		 */
		final Function<String, ObservableBooleanValue> editable;
		final Function<String, ObservableBooleanValue> visible;

		public Default(Function<String, ObservableBooleanValue> editable, Function<String, ObservableBooleanValue> visible) {
			super();
			this.editable = editable;
			this.visible = visible;
		}

		public Default(Function<String, ObservableBooleanValue> editable) {
			this(editable, null);
		}
		
		public Default() {
			// Every query answers null, which And reads as no restriction.
			this(null, null);
		}

		@Override
		public ObservableBooleanValue isEditable(String colName) {
			return editable == null? null : editable.apply(colName);
		}

		@Override
		public ObservableBooleanValue isVisible(String colName) {
			return visible == null? null : visible.apply(colName);
		}
	}
	
	/* ============================================================
	 * ReadOnly 
	 * ============================================================ */
	
	public static class ReadOnly implements UserPermissions
	{
		private final UserPermissions p;
		
		public ReadOnly() {
			this(null);
		}
		
		public ReadOnly(UserPermissions p) {
			this.p = p;
		}

		@Override
		public ObservableBooleanValue isEditable(String colName) {
			// Ignores the wrapped permissions' editable answer entirely.
			return ObservableConstant.FALSE;
		}
		
		@Override
		public ObservableBooleanValue isVisible(String colName) {
			// Without wrapped permissions, every column is visible.
			if (p == null) return ObservableConstant.TRUE;
			return p.isVisible(colName);
		}
	}
		
}
