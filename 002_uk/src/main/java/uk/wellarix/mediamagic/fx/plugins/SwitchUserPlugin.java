/*
 * Handles user login and user switching through a login dialog that checks credentials on a
 * background thread. The menu entry calls switchUser to change the current user. initialLogin
 * keeps asking until someone is logged in or the window closes. Each OK press disables the dialog,
 * checks the password in a task, and then, on the FX thread, either closes the dialog or shows an
 * error and re-enables it. A private barcode listener can also log a user in from a scanned
 * barcode and hide a window on success.
 */
package uk.wellarix.mediamagic.fx.plugins;

import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.logging.Level;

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

import uk.wellarix.mediamagic.common.crypto.PasswordService;
import uk.wellarix.mediamagic.common.utils.Strings;
import uk.wellarix.mediamagic.concurrent.ThreadPool;
import uk.wellarix.mediamagic.crypto.LicenseManager;
import uk.wellarix.mediamagic.debug.MLogger;
import uk.wellarix.mediamagic.fx.FxMainMenuPlugin;
import uk.wellarix.mediamagic.fx.MDialogs;
import uk.wellarix.mediamagic.fx.binding.AutoFillBase;
import uk.wellarix.mediamagic.fx.concurrent.MTask;
import uk.wellarix.mediamagic.fx.control.AutoFillTextField;
import uk.wellarix.mediamagic.fx.converters.Filters;
import uk.wellarix.mediamagic.fx.flow.ApplicationContext;
import uk.wellarix.mediamagic.fx.flow.FXErrors;
import uk.wellarix.mediamagic.fx.user.UserManagerFx;
import uk.wellarix.mediamagic.javapos.BarcodeEvent;
import uk.wellarix.mediamagic.javapos.BarcodeListener;
import uk.wellarix.mediamagic.user.UserManager;

public class SwitchUserPlugin extends FxMainMenuPlugin
{

	@Override
	public String getPath()
	{
		// Menu path, giving each level as a sort key and a label, under which this entry is
		// placed.
		return "{ZZZZ, _Settings}->{1, _Switch User}";
	}

	@Override
	public void handle(final ApplicationContext context, final Parent source, final Function<Node, Runnable> showNode)
	{
		// Passing false makes a successful check call setCurrentUser instead of login.
		switchUser(source.getScene().getWindow(), false);
	}

	public static void initialLogin(final Window parent)
	{
		// If the user is not logged in
		String user = UserManager.getUser();
		final String terminalName = LicenseManager.getTerminalName(LicenseManager.UID);
		// The loop also stops when the parent window is closed; otherwise it repeats until a user
		// name is set.
		while (parent.isShowing() && Strings.isEmpty(user))
		{
			final MDialogs dlg = MDialogs.create(parent, "Ready").masthead("Welcome to " + terminalName).message("Please Login").actions(MDialogs.Quit, MDialogs.Login);
			// check if the user has logged in already with a barcode login
			final Optional<ButtonType> ok = dlg.show(UserManagerFx.get().userProperty().isNotEmpty());
			if (ok.isPresent())
			{
				if (ok.get() == MDialogs.Login)
				{
					// A null parent is passed here, so the login dialog has no owner window.
					switchUser(null, true);
				} else
				{
					// User pressed quit
					System.exit(0);
				}
			}
			// If the user has not logged in manually, check if the user has
			// logged in with a barcode login
			user = UserManagerFx.getUser();
		}
	}

	public static void switchUser(final Window parent, final boolean login)
	{
		final ObservableList<String> users = FXCollections.observableArrayList(UserManager.get().getUsers());
		final AutoFillTextField<String> username = new AutoFillTextField<>();
		// The formatter upper-cases typed names, matching the upper-casing of the name before the
		// check.
		username.setTextFormatter(new TextFormatter<>(Filters.toUpperCase()));
		username.setFill(new AutoFillBase.ListString(users));

		final PasswordField password = new PasswordField();
		final String loginUserName = System.getProperty("user.name"); // Get the
																		// login
		// name computer
		// user
		if (users.contains(Strings.toUpperCase(loginUserName)))
		{
			username.setText(Strings.toUpperCase(loginUserName));
		}
		final MDialogs dlg = MDialogs.create(parent, "Login").login("User Name", username, password).okCancel();
		final Button okButton = (Button) dlg.lookupButton(ButtonType.OK);
		okButton.addEventFilter(ActionEvent.ACTION, event -> {

			// Consuming the OK event keeps the dialog open while the check runs; the task closes
			// the dialog itself on success.
			event.consume(); // Prevents the dialog from closing
			final String userStr = username.getText();
			final String passwdStr = password.getText();
			final char[] passwd = passwdStr.toCharArray();

			// A null user name keeps the dialog open and enabled, and nothing is checked.
			if (userStr == null)
			{
				return;
			}
			final String user = userStr.toUpperCase();

			// Disabled so the user cannot submit again while the background check is running.
			dlg.disableProperty().set(true);
			final MTask<?> task = new MTask<Object>(p -> {
				boolean done = false;

				try
				{
					Map<String, Object> props = null;

					MLogger.log(SwitchUserPlugin.class).log(Level.SEVERE, "Checking password");
					final boolean loginOk = UserManager.isLoginOk(user, passwd);
					MLogger.log(SwitchUserPlugin.class).log(Level.SEVERE, "Login result " + loginOk);

					if (loginOk)
					{
						props = UserManager.getUserProperties(user);
						if (login)
						{
							UserManager.get().login(user, props);
						} else
						{
							UserManager.get().setCurrentUser(user, props);
						}
						// Set only after the user is logged in or switched, so a false result or
						// any exception reaches the failure branch below.
						done = true;
					}
					return loginOk;

				} catch (final Exception e)
				{
					MLogger.log(SwitchUserPlugin.class).log(Level.SEVERE, "While logging in ", e);
					throw e;
				} finally
				{
					// This runs on both outcomes, including an exception that is re-thrown, so the
					// dialog is always either closed or re-enabled. Dialog changes are posted to
					// the FX thread because the task runs on the pool.
					if (!done)
					{
						Platform.runLater(() -> {
							FXErrors.error("Login Failed", "Invalid password, Login failed.");
							dlg.disableProperty().set(false);
						});
					} else
					{
						Platform.runLater(() -> dlg.close(ButtonType.OK));
					}
					// Wipes the password character array in every outcome.
					PasswordService.clearPassword(passwd);
				}
			});
			ThreadPool.execute(task);
		});

		dlg.show();
	}

	/**
	 * Logs in from a scanned barcode when the barcode maps to a login, and on success hides the
	 * given window, which may be null.
	 */
	private static class LoginBarcodeHandler implements BarcodeListener
	{
		final Window pd;

		public LoginBarcodeHandler(final Window pd)
		{
			this.pd = pd;
		}

		@Override
		public void barcodeHandler(final BarcodeEvent e)
		{
			// A null result means the barcode is not a login barcode, and the event is ignored.
			final String barcode = UserManager.isBarcodeLogin(e.getBarcode());
			MLogger.log(this).log(Level.INFO, "LoginBarcodeHandler {0}", barcode);
			if (barcode != null)
			{
				final MTask<?> t = new MTask<Boolean>("Check Password") {
					@Override
					protected Boolean call() throws Exception
					{
						final boolean result = UserManager.barcodeLogin(barcode);
						if (result && pd != null)
						{
							// Hiding is posted to the FX thread because call runs on a background
							// thread.
							Platform.runLater(new Runnable()
							{
								@Override
								public void run()
								{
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

	};

}
