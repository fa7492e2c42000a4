/*
 * Defines hooks that a view runs around navigation. isSaveRequired decides whether saveState runs,
 * saveState returns false to stop the flow from leaving (for example when validation fails), and
 * restoreState runs on arrival and is told whether back was pressed. The static seq and wrap
 * helpers combine two hooks into one. The nested classes adapt a validator, a save predicate, a
 * refresh callback or a table's focused cell to the interface.
 */
package uk.wellarix.mediamagic.fx.flow;

import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.scene.control.TablePosition;

import uk.wellarix.mediamagic.fx.control.Validator;
import uk.wellarix.mediamagic.fx.table.MTableViewBase;

public interface FlowLifeCycle {
	/**
	 * Returns the shared no-op instance declared below.
	 */
	public static FlowLifeCycle emptyFlowLifeCycle() { 
		return EMPTY_FLOW_LIFE_CYCLE; 
	};
	
	void restoreState(ViewContextBase context, boolean backPressed);
	
	/**
	 * @param context
	 * @return false if there is a problem with saving the state. Usually a validation exception.
	 */
	boolean saveState(ViewContextBase context);
	boolean isSaveRequired();

	/**
	 * Never needs a save, always reports success and restores nothing.
	 */
	FlowLifeCycle EMPTY_FLOW_LIFE_CYCLE = new FlowLifeCycle() {
		@Override
		public boolean isSaveRequired() {
			return false;
		}

		@Override
		public void restoreState(final ViewContextBase context, final boolean backPressed) {
		}

		@Override
		public boolean saveState(final ViewContextBase context) {
			return true;
		}

	};
		
	/**
	 * If either argument is null the other is returned, so two nulls give null. The combined hook
	 * saves l1 and then l2, skipping any whose isSaveRequired is false. It stops at the first
	 * failure, so l2 is not saved when l1 fails. Restore runs l1 and then l2.
	 */
	public static FlowLifeCycle seq(final FlowLifeCycle l1, final FlowLifeCycle l2) {
		if (l1 == null) return l2;
		if (l2 == null) return l1;
		
		return new FlowLifeCycle() {

			@Override
			public boolean saveState(final ViewContextBase context) {
				if (l1.isSaveRequired()) {
					if (!l1.saveState(context)) return false;
				}
				
				if (l2.isSaveRequired()) {
					if (!l2.saveState(context)) return false;
				}
				
				return true;
			}

			@Override
			public void restoreState(final ViewContextBase context, final boolean backPressed) {
				l1.restoreState(context, backPressed);
				l2.restoreState(context, backPressed);
			}

			@Override
			public boolean isSaveRequired() { return l1.isSaveRequired() || l2.isSaveRequired(); }
		};
	}
	
	/**
	 * Saving and null handling work as in seq, but restore runs inner before outer, so the outer
	 * hook's restore runs last.
	 */
	public static FlowLifeCycle wrap(final FlowLifeCycle outer, final FlowLifeCycle inner) {
		if (outer == null) return inner;
		if (inner == null) return outer;
		
		return new FlowLifeCycle() {

			@Override
			public boolean saveState(final ViewContextBase context) {
				if (outer.isSaveRequired()) {
					if (!outer.saveState(context)) return false;
				}
				
				if (inner.isSaveRequired()) {
					if (!inner.saveState(context)) return false;
				}
				
				return true;
			}

			@Override
			public void restoreState(final ViewContextBase context, final boolean backPressed) {
				inner.restoreState(context, backPressed);
				outer.restoreState(context, backPressed);
			}

			@Override
			public boolean isSaveRequired() { return outer.isSaveRequired() || inner.isSaveRequired(); }
		};
	}
		
	/**
	 * Uses validation as the save step. A null saveRequired means every save runs the validator,
	 * and the validator's result decides whether the flow may go on.
	 */
	static class ForValidator implements FlowLifeCycle {
		private final Validator validator;
		private final BooleanSupplier saveRequired;

		public ForValidator(final Validator validator, final BooleanSupplier saveRequired) {
			this.validator = validator;
			this.saveRequired = saveRequired;
		}
		
		public ForValidator(final Validator validator) {
			this(validator, null);
		}

		@Override
		public void restoreState(final ViewContextBase context, final boolean backPressed) {
		}

		@Override
		public boolean isSaveRequired() {
			return saveRequired == null || saveRequired.getAsBoolean();
		}

		@Override
		public boolean saveState(final ViewContextBase context) {
			return validator.validate();
		}
	}
		
	static class OnSave implements FlowLifeCycle {
		final Predicate<ViewContextBase> save;
		final BooleanSupplier saveRequired;

		public OnSave(final Predicate<ViewContextBase> save) {
			this(null, save);
		}
		
		public OnSave(final BooleanSupplier saveRequired, final Predicate<ViewContextBase> save) {
			// The save predicate is required. A missing saveRequired, by contrast, means a save is
			// always required.
			if (save == null) throw new NullPointerException();
			this.save = save;
			this.saveRequired = saveRequired;
		}
		
		@Override
		public boolean isSaveRequired() {
			if (saveRequired != null) return saveRequired.getAsBoolean();
			return true;
		}

		@Override
		public boolean saveState(final ViewContextBase context) {
			return save.test(context);
		}

		@Override
		public void restoreState(final ViewContextBase context, final boolean backPressed) {
		}
	}
	
	static class OnRefresh implements FlowLifeCycle {
		/**
		 * Acts only on restore, passing the context and the back flag to the callback; a save is
		 * never required.
		 */
		final BiConsumer<ViewContextBase, Boolean> refresh;

		public OnRefresh(final BiConsumer<ViewContextBase, Boolean> refresh) {
			if (refresh == null) throw new NullPointerException();
			this.refresh = refresh;
		}
		
		@Override
		public boolean isSaveRequired() {
			return false;
		}

		@Override
		public boolean saveState(final ViewContextBase context) {
			return true;
		}

		@Override
		public void restoreState(final ViewContextBase context, final boolean backPressed) {
			refresh.accept(context, backPressed);
		}
	}

	static class Null implements FlowLifeCycle {
		
		@Override
		public boolean isSaveRequired() { return false; }

		@Override
		public boolean saveState(final ViewContextBase context) { return true; }

		@Override
		public void restoreState(final ViewContextBase context, final boolean backPressed) { }
	}

	static class RefocusTable implements FlowLifeCycle {
		final MTableViewBase<?> table;
		/**
		 * Holds the focused cell recorded by isSaveRequired until the next restore uses it.
		 */
		TablePosition<?, ?> pos;
		
		public RefocusTable(final MTableViewBase<?> table) {
			this.table = table;
		}

		@Override
		public boolean isSaveRequired() {
			// Called for its side effect: the query records the focused cell and then reports that
			// no save is needed, so the position is recorded each time this query is made.
			pos = table.getFocusModel().getFocusedCell();
			return false;
		}

		@Override
		public boolean saveState(final ViewContextBase context) {
			return true;
		}

		@Override
		public void restoreState(final ViewContextBase context, final boolean backPressed) {
			if (pos != null) {
				// Row and column are copied into locals because pos is cleared below, before the
				// deferred task runs.
				final int row = pos.getRow();
				final int column = pos.getColumn();
				
				// Platform.runLater defers this to run later on the JavaFX thread. For example, a
				// recorded cell at row 3, column 1 is refocused only if the table still has at
				// least one item by then.
				Platform.runLater(() -> {
					if (table.getItems() != null && table.getItems().size() > 0) {
						table.requestFocus();
						table.focusCell(row, column);
					}
				});
			}
			
			/*
			 * Cleared so a later restore does not repeat the refocus
			 */
			pos = null;
		}
	}
}
