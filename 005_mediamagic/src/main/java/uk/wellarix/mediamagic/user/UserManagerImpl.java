/*
 * Keeps the login user, login id and current user in plain fields whose accessors all lock the
 * instance; both users start empty and the id starts at 0.
 */
package uk.wellarix.mediamagic.user;

import uk.wellarix.mediamagic.core.user.User;

public class UserManagerImpl extends UserManager {

    private User user = User.empty();
    private User loginUser = User.empty();
    /**
     * Boxed, but set only through an int parameter, so it is never null.
     */
    private Integer loginId = 0;



    @Override
    public synchronized void init(User defaultUser) {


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
        return loginId;
    }

    @Override
    public synchronized void setLoginId(int loginId) {
        this.loginId = loginId;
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
