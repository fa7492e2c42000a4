/*
 * Offers a user-switch action and a startup login loop, both built on one username/password
 * dialog. The credential check runs on a worker thread while the dialog stays open and disabled.
 * The result comes back to the JavaFX thread, which either closes the dialog or reports failure
 * and re-enables it. The login flag decides whether a successful check performs a full login or
 * only replaces the current user. A nested barcode listener can log a user in from a scanned code
 * and hide a given window on success.
 */
package uk.wellarix.mediamagic.fx.plugins;

import java.util.Optional;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextFormatter;
import javafx.stage.Window;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.crypto.PasswordService;
import uk.wellarix.mediamagic.core.user.User;
import uk.wellarix.mediamagic.core.utils.Strings;
import uk.wellarix.mediamagic.common.concurrent.ThreadPool;
import uk.wellarix.mediamagic.common.crypto.LicenseQuery;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.fx.FxMainMenuPlugin;
import uk.wellarix.mediamagic.fx.MDialogs;
import uk.wellarix.mediamagic.fx.binding.AutoFillBase;
import uk.wellarix.mediamagic.fx.concurrent.MTask;
import uk.wellarix.mediamagic.fx.concurrent.Progress;
import uk.wellarix.mediamagic.fx.control.AutoFillTextField;
import uk.wellarix.mediamagic.fx.converters.Filters;
import uk.wellarix.mediamagic.fx.flow.ApplicationContext;
import uk.wellarix.mediamagic.fx.flow.FXErrors;
import uk.wellarix.mediamagic.fx.user.UserManagerFx;
import uk.wellarix.mediamagic.javapos.BarcodeEvent;
import uk.wellarix.mediamagic.javapos.BarcodeListener;
import uk.wellarix.mediamagic.user.UserManager;

public class SwitchUserPlugin extends FxMainMenuPlugin {
	private final static Logger log = MLogger.log(SwitchUserPlugin.class);

	@Override
	public String getPath() {
		return "{ZZZZ, _Settings}->{1, _Switch User}";
	}

	@Override
	public void handle(ApplicationContext context, Parent source, Function<Node, Runnable> showNode) {
		// Uses the window of the clicked control as the dialog owner and passes login=false, so
		// success only changes the current user.
		switchUser(source.getScene().getWindow(), false);
	}

	/**
	 * Keeps prompting until a user is set or the parent window stops showing. Quit ends the
	 * process with exit code 0, and a dialog closed with no result just repeats the loop. Each
	 * pass re-reads the user, so a successful login ends it.
	 */
	public static void initialLogin(Window parent) {
		String user = UserManager.getUser();
		String terminalName = LicenseQuery.getTerminalName(LicenseQuery.getUID());
		while (parent.isShowing() && Strings.isEmpty(user)) {

			MDialogs dlg = MDialogs.create(parent, "Ready").masthead("Welcome to " + terminalName).message("Please Login")
					.actions(MDialogs.Quit, MDialogs.Login);
			Optional<ButtonType> ok = dlg.show(UserManagerFx.get().userProperty().isNotEmpty());
			if (ok.isPresent())
				if (ok.get() == MDialogs.Login)
					switchUser(null, true);
				else
					System.exit(0);
	        user = UserManagerFx.getUser();
        }
	}

	public static void switchUser(Window parent, boolean login) {
		ObservableList<String> users = FXCollections.observableArrayList(UserManagerFx.get().getUsers());
		AutoFillTextField<String> username = new AutoFillTextField<>();
		// The formatter forces typed text to uppercase, and the name is uppercased again before it
		// is checked.
		username.setTextFormatter(new TextFormatter(Filters.toUpperCase()));
		username.setFill(new AutoFillBase.ListString(users));
		PasswordField password = new PasswordField();
		// If the operating-system account name, uppercased, is in the user list, the field is
		// pre-filled with it; otherwise it starts blank.
		String loginUserName = System.getProperty("user.name");
		if (users.contains(Strings.toUpperCase(loginUserName)))
			username.setText(Strings.toUpperCase(loginUserName));
		MDialogs dlg = MDialogs.create(parent, "Login").login("User Name", username, password).okCancel();
		Button okButton = (Button) dlg.lookupButton(ButtonType.OK);
		okButton.addEventFilter(ActionEvent.ACTION, (e) -> {
			// keep the dialog open; it is closed once the login check succeeds
			e.consume();
			String userStr = username.getText();
			String passwdStr = password.getText();
			char[] passwd = passwdStr.toCharArray();
			if (userStr == null)
				return;
			String user = userStr.toUpperCase();
			// Disabling the dialog blocks a second submit while the task runs; only the failure
			// path re-enables it.
			dlg.disableProperty().set(true);
			MTask<?> task = new MTask<Object>((Progress p) -> {
				boolean done = false;
				boolean loginOk = false;
				try {
					User loginUser = null;
					log.error("Checking password");
					// An empty Optional means the credentials were rejected, which leaves loginOk
					// false and done false.
					loginUser = UserManager.isLoginOk(user, passwdStr, null).orElse(null);
					loginOk = loginUser != null;
					log.error("Login result " + loginOk);

					if (loginOk) {
						// The startup flow performs a full login; the menu action only swaps the
						// current user.
						if (login)
							UserManager.get().login(loginUser);
						else
							UserManager.get().setCurrentUser(loginUser);
						done = true;
					}
				} catch (Exception e2) {
					log.error("While logging in ", e2);
					// The exception is rethrown after logging, but done is still false, so the
					// finally block still shows the failure message and re-enables the dialog.
					throw e2;
				} finally {
					// Dialog updates go through Platform.runLater because this block runs on the
					// worker thread, not the JavaFX thread.
					if (!done) {
						Platform.runLater(() -> {
							FXErrors.error("Login Failed", "Invalid password, Login failed.");
							dlg.disableProperty().set(false);
						});
					} else {
						Platform.runLater(() -> {
							dlg.close(ButtonType.OK);
						});
					}
					// The char copy of the password is cleared whether the check succeeded, failed
					// or threw.
					PasswordService.clearPassword(passwd);
				}
				return loginOk;
			});
			ThreadPool.execute(task);
		});
		dlg.show();
	}

	/**
	 * Handles barcode scans. A scan that UserManager maps to a login value starts a background
	 * barcode login, and a successful login hides the window given at construction, if there is
	 * one.
	 */
	private static class LoginBarcodeHandler implements BarcodeListener {
		final Window pd;

		public LoginBarcodeHandler(Window pd) {
			this.pd = pd;
		}

		@Override
		public void barcodeHandler(BarcodeEvent e) {
			String barcode = UserManager.isBarcodeLogin(e.getBarcode());
			log.info("LoginBarcodeHandler {0}", barcode);
			// A null result means the scanned code is not a login code, so the scan is ignored.
			if (barcode != null) {

				MTask<?> t = new MTask<Boolean>("Check Password") {

					@Override
					protected Boolean call() throws Exception {
						boolean result = UserManagerFx.barcodeLogin(barcode);
						if (result && pd != null) {
							// Hiding a window must happen on the JavaFX thread, not on the task's
							// thread.
							Platform.runLater(new Runnable() {
								@Override
								public void run() {
									pd.hide();
								}
							});
						}
						return result;
					}
				};
				t.execute();
			}
		}

	}

}
