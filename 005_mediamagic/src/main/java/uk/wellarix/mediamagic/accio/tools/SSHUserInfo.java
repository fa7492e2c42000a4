/*
 * Supplies JSch with credentials and confirmations by showing dialogs through
 * AccioFx.invokeAndWait, which blocks the calling SSH thread until the user answers. Each prompt
 * method stores the answer in a field that JSch then reads back through getPassword or
 * getPassphrase. A null answer or a failed dialog makes the prompt return false, which JSch takes
 * as the user declining. Password prompts are limited by a per-instance counter and by the
 * supplier given at construction.
 */
package uk.wellarix.mediamagic.accio.tools;

import com.jcraft.jsch.UserInfo;

import java.util.concurrent.ExecutionException;
import java.util.function.BooleanSupplier;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.accio.AccioFx;
import uk.wellarix.mediamagic.accio.FXErrors;
import uk.wellarix.mediamagic.core.debug.MLogger;

/**
 * JSch user prompts (password, passphrase, host key) answered by dialogs on the FX thread.
 */
public class SSHUserInfo implements UserInfo {
    public static final Logger log = MLogger.log(SSHUserInfo.class);

    private static final int MAX_PASSWORD_ATTEMPTS = 3;

    private final BooleanSupplier askPassword;
    private String password;
    private String passphrase;
    /**
     * Counts password prompts over the life of this object and is never reset. After three
     * prompts, every later promptPassword call returns false without showing a dialog.
     */
    private int attempt = 0;

    /**
     * @param askPassword true when a password may be asked for, e.g. when no identity is loaded.
     */
    public SSHUserInfo(BooleanSupplier askPassword) {
        this.askPassword = askPassword;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public String getPassphrase() {
        return passphrase;
    }

    @Override
    public boolean promptYesNo(String message) {
        try {
            // Any failure while waiting for the answer is treated as a refusal.
            return AccioFx.invokeAndWait(() -> FXErrors.showYesNoDialog(null, "Secure Shell", message));
        } catch (ExecutionException | InterruptedException e) {
            log.error("While asking {}", message, e);
            return false;
        }
    }

    @Override
    public boolean promptPassphrase(String message) {
        // Cleared first so that a failed dialog leaves null and the method returns false, instead
        // of handing JSch the previous passphrase again.
        passphrase = null;
        try {
            passphrase = AccioFx.invokeAndWait(() -> PasswordDialog.showDialog("Passphrase", message).orElse(null));
        } catch (ExecutionException | InterruptedException e) {
            log.error("While getting passphrase", e);
        }
        return passphrase != null;
    }

    @Override
    public boolean promptPassword(String message) {
        // The limit is checked before the increment, so with attempt at 3 no dialog appears. A
        // false supplier also skips the dialog without using up an attempt.
        if (!askPassword.getAsBoolean() || attempt >= MAX_PASSWORD_ATTEMPTS) {
            return false;
        }
        attempt++;
        password = null;
        try {
            password = AccioFx.invokeAndWait(() -> PasswordDialog.showDialog("Password", message).orElse(null));
        } catch (ExecutionException | InterruptedException e) {
            log.error("While getting password", e);
        }
        return password != null;
    }

    @Override
    public void showMessage(String message) {
        log.error(message);
    }
}
