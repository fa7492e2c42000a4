/*
 * Keeps the login user, current user and login id in memory for UserManager. Every accessor is
 * synchronized on the instance, and init does nothing.
 */
package uk.wellarix.mediamagic.user;

import uk.wellarix.mediamagic.core.user.User;

public class UserManagerImpl extends UserManager {
	private User user = User.empty();
	private User loginUser = User.empty();
	/**
	 * Stays null until setLoginId is called. UserManager.logout treats the 0 that getLoginId
	 * returns as no recorded login.
	 */
	private Integer loginId;
	
	@Override
	public synchronized void init(User user, String[] users) {
	}
	
	@Override
	public synchronized User getLoginUser() {
		return loginUser;
	}

	@Override
	public synchronized void setLoginUser(User user) {
		this.loginUser = user;
	}

	@Override
	public synchronized int getLoginId() {
		// No login id until a login has been recorded.
		return loginId == null ? 0 : loginId;
	}

	@Override
	public synchronized void setLoginId(int id) {
		this.loginId = id;
	}

	@Override
	public synchronized User getCurrentUser() {
		return user;
	}

	@Override
	public synchronized void setCurrentUser(User user) {
		this.user = user;
	}
}
