/*
 * Singleton extension of UserManagerImpl that mirrors the current user into JavaFX observables, so
 * UI bindings follow logins and user switches. setCurrentUser(User) updates the base class first
 * and then passes the user name and a one-entry property map holding the groups to
 * _setCurrentUser, which replaces both observables. The static create* factories return
 * BooleanBindings that depend on both observables and delegate the actual test to static checks
 * reached through UserManagerFx. barcodeLogin looks a barcode up in the users table and either
 * switches to that user or switches back to the default user.
 */
package uk.wellarix.mediamagic.fx.user;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javafx.beans.Observable;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.ReadOnlyMapProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleMapProperty;
import javafx.collections.FXCollections;

import uk.wellarix.mediamagic.core.sql.SQL;
import uk.wellarix.mediamagic.core.user.User;
import uk.wellarix.mediamagic.fx.plugins.SwitchUserPlugin;
import uk.wellarix.mediamagic.sql.SQLUtils;
import uk.wellarix.mediamagic.user.UserManager;
import uk.wellarix.mediamagic.user.UserManagerImpl;

/**
 * Adds some JavaFX related user utilities to {@link UserManager}.
 * 
 *
 */
public class UserManagerFx extends UserManagerImpl {

	// =============================
	// Statics

	public static ReadOnlyMapProperty<String, Object> currentUserProperty() {
		// Goes through get(), so it creates the singleton if none exists yet.
		return get().currentUserProperties;
	}

	// ================================
	// Variables

	private ReadOnlyStringWrapper currentUser = new ReadOnlyStringWrapper();
	/**
	 * Each _setCurrentUser swaps in a new observable map instead of editing the old one, so
	 * bindings see a change to the property itself.
	 */
	private SimpleMapProperty<String, Object> currentUserProperties = new SimpleMapProperty<>();
	/**
	 * Stays null unless the two-argument init was called.
	 */
	private String[] users;

	// =============================================
	// Constructors

	private UserManagerFx() {
		super();
	}

	// =============================================
	// Methods

	/**
	 * Return the instance
	 */
	public static UserManagerFx get() {
		// The cast below relies on INSTANCE having been created here. The assert checks this only
		// when assertions are enabled.
		if (INSTANCE == null)
			INSTANCE = new UserManagerFx();
		assert INSTANCE instanceof UserManagerFx;
		return (UserManagerFx) INSTANCE;
	}

	@Override
	public synchronized void init(User defaultUser) {
		// Records the default user both as the login user and, through the overriding
		// setCurrentUser, as the current user, so the JavaFX properties are filled as well.
		setLoginUser(defaultUser);
		setCurrentUser(defaultUser);
	}

	/**
	 * Sets the default user and the names offered by the login dialogs.
	 */
	public synchronized void init(User defaultUser, String[] users) {
		// The array is kept as given, not copied, and getUsers hands back that same array.
		this.users = users;
		init(defaultUser);
	}

	public synchronized String[] getUsers() {
		return users;
	}

	@Override
	public synchronized void setCurrentUser(User user) {
		// The base class is updated first, so the static checks already see the new user when
		// bindings recompute after _setCurrentUser. The user must be non-null because getGroups is
		// called on it.
		super.setCurrentUser(user);
		Map<String, Object> p = new HashMap<>();
		p.put(GROUPS_KEY, user.getGroups());
		_setCurrentUser(user.getUsername(), p);
	}

	protected synchronized void _setCurrentUser(String currentUser, Map<String, Object> props) {
		// The props map is wrapped, not copied, so later changes to the caller's map show through
		// the observable map.
		currentUserProperties.set(FXCollections.observableMap(props));
		this.currentUser.set(currentUser);
		// read both back: an invalid property does not notify the user bindings of the next change
		currentUserProperties.get();
		this.currentUser.get();
	}

	/**
	 * Changes only the JavaFX view. Unlike setCurrentUser(User), it does not call super, so
	 * getCurrentUser and getUser keep returning the previous user.
	 */
	public synchronized void setCurrentUser(String currentUser, Set<String> groups) {
		Map<String, Object> p = new HashMap<>();
		p.put("mediamagic.usergroups", groups);
		_setCurrentUser(currentUser, p);
	}

	// ================================================
	// Static delegates

	public static String getUser() {
		// Reads the user held by the base class, which setCurrentUser(String, Set) does not
		// update.
		return get().getCurrentUser().getUsername();
	}

	// ==========================================
	// Hybrid

	/**
	 * Return a property that gives the unique ID of the current user
	 */
	public ReadOnlyStringProperty userProperty() {
		// Read-only view: callers can observe and bind to the name but cannot set it.
		return currentUser.getReadOnlyProperty();
	}

	/* -------------------------------------------------------
	 * Properties for binding. Some invalidate when 
	 * either user or properties change.
	 *  ------------------------------------------------------- */

	public static BooleanBinding createGroupProperty(String... groups) {
		return new BooleanBinding() {
			{
				// Both observables are bound, so switching to another user with the same name
				// still invalidates the binding, because the property map is always replaced.
				bind(new Observable[] {UserManagerFx.get().userProperty(), UserManagerFx.get().currentUserProperties});
			}

			protected boolean computeValue() {
				return UserManagerFx.isGroupMember(groups);
			}
		};
	}

	public static BooleanBinding createStrictGroupProperty(String... groups) {
		return new BooleanBinding() {
			{
				bind(new Observable[] {UserManagerFx.get().userProperty(), UserManagerFx.get().currentUserProperties});
			}

			protected boolean computeValue() {
				return UserManagerFx.isStrictGroupMember(groups);
			}
		};
	}

	public static BooleanBinding createGroupProperty(BooleanSupplier closure) {
		return new BooleanBinding() {
			{
				bind(new Observable[] {UserManagerFx.get().userProperty(), UserManagerFx.get().currentUserProperties});
			}

			protected boolean computeValue() {
				// The supplier runs only when the binding is read after an invalidation. State it
				// reads outside the two bound observables will not trigger a refresh on its own.
				return closure.getAsBoolean();
			}
		};
	}

	public static BooleanBinding createTerminalProperty(String... groups) {
		return new BooleanBinding() {
			{
				bind(new Observable[] {UserManagerFx.get().userProperty(), UserManagerFx.get().currentUserProperties});
			}

			protected boolean computeValue() {
				return UserManagerFx.isTerminal(groups);
			}
		};
	}

	public static BooleanBinding createRoot() {
		return new BooleanBinding() {
			{
				bind(new Observable[] {UserManagerFx.get().userProperty(), UserManagerFx.get().currentUserProperties});
			}

			protected boolean computeValue() {
				return UserManagerFx.isRoot();
			}
		};
	}

	// =============================================================
	// Login

	public static boolean barcodeLogin(String barcode) throws SQLException {

		// A scan of the badge of the user already logged in switches back to the default user. Any
		// other matching badge switches to that user. A null result leaves the current user
		// unchanged.
		String user = (String) SQLUtils.getScalar(SQL.format("SELECT username FROM users WHERE barcode = %s", new Object[] {barcode}));
		if (user != null && user.equals(getUser())) {

			get().switchToDefaultUser();
		} else if (user != null) {

			get().setCurrentUser(getUserByUsername(user));
		}

		// If no-one is logged in, show login screen
		if (getUser() == null)
			SwitchUserPlugin.initialLogin(null);
		// Returns true on every path that does not throw, including an unmatched barcode.
		return true;
	}

}
