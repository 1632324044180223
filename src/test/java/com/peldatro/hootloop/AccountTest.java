/*
 * Robolectric tests that drive the account screens against the server started by AppRun.server().
 * They cover sign-up, sign-in and their form checks, links and support, changing email, password
 * and username, and the server's refusal of calls without a user. The helpers type into fields by
 * id and read text back. AppRun.next takes the next activity started, AppRun.waitFor polls until
 * an asynchronous answer has changed the UI, and AppRun.call sends requests straight to the
 * server. Tests that use AppRun.signedIn get back a name and then sign in with the password
 * secret1.
 */
package com.peldatro.hootloop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseInstallation;
import com.parse.PushService;
import com.priteno.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@BeforeClass
	public static void startServer() {
		// Started once for the whole class.
		AppRun.server();
	}

	@Before
	public void notFirstRun() {
		// Every test starts with the isFirstRun preference set to false.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.edit().putBoolean("isFirstRun", false).commit();
	}

	private static void type(android.app.Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the same activity so a caller can build and sign in in one expression.
	 */
	private static LoginActivity signIn(LoginActivity login, String name, String password) {
		type(login, R.id.login, name);
		type(login, R.id.password, password);
		login.findViewById(R.id.sign_in_button).performClick();
		return login;
	}

	@Test
	public void signUpThenSignIn() {
		// A unique name keeps this sign-up from clashing with accounts made by other tests on the
		// same server.
		String name = AppRun.unique("ann");
		LoggedOutActivity out = Robolectric.buildActivity(LoggedOutActivity.class).setup().get();
		out.findViewById(R.id.logged_out_sign_up).performClick();
		RegisterActivity reg = AppRun.next(RegisterActivity.class);
		type(reg, R.id.userName, name);
		type(reg, R.id.userEmail, name + "@example.com");
		type(reg, R.id.userPassword, "secret1");
		type(reg, R.id.userPasswordConfirmation, "secret1");
		((CheckBox) reg.findViewById(R.id.tosCheckBox)).setChecked(true);
		reg.findViewById(R.id.registerButton).performClick();
		// Registration finishes its activity on success, so this waits until the server has
		// accepted the account.
		AppRun.waitFor(reg::isFinishing);

		LoginActivity login = AppRun.next(LoginActivity.class);
		// The login screen opened after registering carries the thanks dialog.
		assertNotNull(login.getSupportFragmentManager().findFragmentByTag("thanksDialog"));
		signIn(login, name + "@example.com", "secret1");
		AppRun.waitFor(login::isFinishing);

		AppRun.next(MainActivity.class);
		PritenoApplication app = PritenoApplication.getInstance();
		assertEquals(name, app.getUsername());
		assertEquals(name + "@example.com", app.getUserEmail());
		assertTrue(app.getAuthToken().length() > 0);
		// Signing in also records the username on the push installation and subscribes to a
		// per-user channel.
		assertEquals(name, ParseInstallation.getCurrentInstallation().getString("username"));
		assertTrue(PushService.getSubscriptions(app).contains("user_" + name));
	}

	@Test
	public void signUpFormChecksAndHints() {
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		assertEquals(reg.getString(R.string.username_format), text(reg, R.id.registerFieldFormat));
		reg.findViewById(R.id.userPassword).requestFocus();
		assertEquals(reg.getString(R.string.password_format), text(reg, R.id.registerFieldFormat));

		type(reg, R.id.userPassword, "secret1");
		reg.findViewById(R.id.registerButton).performClick();
		assertEquals(View.VISIBLE, reg.findViewById(R.id.registration_error).getVisibility());
		// Errors are joined by newlines in this order: unfilled fields, mismatched passwords, then
		// terms not accepted.
		assertEquals(reg.getString(R.string.form_not_filled) + "\n" + reg.getString(R.string.password_no_match)
				+ "\n" + reg.getString(R.string.must_accept_tos), text(reg, R.id.registration_error_text));
		// The form failed locally, so no activity was started.
		assertEquals(null, AppRun.nextIntent());
	}

	@Test
	public void refusedSignUpShowsServerInfo() {
		// The name already belongs to a signed-in user, so the server refuses it.
		String taken = AppRun.signedIn("bob");
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(reg, R.id.userName, taken);
		type(reg, R.id.userEmail, "other" + taken + "@example.com");
		type(reg, R.id.userPassword, "secret1");
		type(reg, R.id.userPasswordConfirmation, "secret1");
		((CheckBox) reg.findViewById(R.id.tosCheckBox)).setChecked(true);
		reg.findViewById(R.id.registerButton).performClick();
		AppRun.waitFor(() -> reg.findViewById(R.id.registration_error).getVisibility() == View.VISIBLE);
		// The server's own message is shown to the user.
		assertTrue(text(reg, R.id.registration_error_text).contains("taken"));
		assertFalse(reg.isFinishing());
	}

	@Test
	public void signInChecksAndRefusal() {
		String name = AppRun.signedIn("cat");
		// Clearing the user makes the login screen start signed out.
		PritenoApplication.getInstance().clearUser();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// An empty login and the short password "abc" are both flagged on their fields before any
		// request is sent.
		signIn(login, "", "abc");
		EditText login1 = login.findViewById(R.id.login);
		EditText pass = login.findViewById(R.id.password);
		assertEquals(login.getString(R.string.error_field_required), login1.getError().toString());
		assertEquals(login.getString(R.string.error_invalid_password), pass.getError().toString());

		signIn(login, name, "wrong-password");
		AppRun.waitFor(() -> login.findViewById(R.id.error_text).getVisibility() == View.VISIBLE);
		assertEquals("Invalid login or password.", text(login, R.id.error_text));
		// A refused sign-in leaves the token empty.
		assertEquals("", PritenoApplication.getInstance().getAuthToken());
		assertFalse(login.isFinishing());
	}

	@Test
	public void linksSupportAndBack() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.forgot_password_link).performClick();
		Intent page = AppRun.nextIntent();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		// Both links open the site's pages with from_app in the query.
		assertEquals(PritenoApplication.getServerUrl() + "/users/password/new?from_app", page.getDataString());
		login.findViewById(R.id.unlock_instructions).performClick();
		assertTrue(AppRun.nextIntent().getDataString().endsWith("/users/unlock/new?from_app"));

		shadowOf(login).clickMenuItem(R.id.action_support);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		// Back from login leads to the logged-out screen.
		login.onBackPressed();
		AppRun.next(LoggedOutActivity.class);

		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		reg.findViewById(R.id.tosLink).performClick();
		assertNotNull(AppRun.next(WebViewActivity.class));
	}

	/**
	 * Presses the latest dialog's positive button, then idles the main looper so work it posted
	 * runs before the test checks.
	 */
	private static AlertDialog confirmed() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return dialog;
	}

	@Test
	public void changeEmailSignsOutAndTheNewEmailSignsIn() throws Exception {
		String name = AppRun.signedIn("dan");
		ChangeEmailActivity change = Robolectric.buildActivity(ChangeEmailActivity.class).setup().get();
		type(change, R.id.change_email_email, "new" + name + "@example.com");
		type(change, R.id.change_email_conf_email, "new" + name + "@example.com");
		type(change, R.id.change_email_pass, "not-my-password");
		change.findViewById(R.id.change_email_save_btn).performClick();
		AppRun.waitFor(() -> change.findViewById(R.id.error).getVisibility() == View.VISIBLE);
		// A wrong current password is refused by the server, and its message is shown.
		assertEquals("Your current password is not correct.", text(change, R.id.error));

		type(change, R.id.change_email_pass, "secret1");
		change.findViewById(R.id.change_email_save_btn).performClick();
		AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		confirmed();
		assertTrue(change.isFinishing());
		// The change signs the user out, which clears the token.
		assertEquals("", PritenoApplication.getInstance().getAuthToken());
		AppRun.next(LoggedOutActivity.class);

		LoginActivity login = signIn(Robolectric.buildActivity(LoginActivity.class).setup().get(),
				"new" + name + "@example.com", "secret1");
		AppRun.waitFor(login::isFinishing);
		assertEquals(name, PritenoApplication.getInstance().getUsername());
	}

	@Test
	public void changePasswordRetiresTheOldOne() throws Exception {
		String name = AppRun.signedIn("eve");
		ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
		type(change, R.id.change_pass_current_pass, "secret1");
		type(change, R.id.change_pass_new_pass, "better2");
		type(change, R.id.change_pass_confirm_pass, "better3");
		change.findViewById(R.id.change_pass_save_btn).performClick();
		// The mismatch is caught on the form, so it is checked without waiting.
		assertEquals(change.getString(R.string.password_no_match), text(change, R.id.error));

		type(change, R.id.change_pass_confirm_pass, "better2");
		change.findViewById(R.id.change_pass_save_btn).performClick();
		AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		confirmed();
		assertTrue(change.isFinishing());

		JSONObject old = new JSONObject().put("user", new JSONObject().put("login", name).put("password", "secret1"));
		// After the change the old password is refused and the new one is accepted, both checked
		// directly against the sessions endpoint.
		assertFalse(AppRun.call("POST", "/api/v1/users/sessions", old).getBoolean("success"));
		old.getJSONObject("user").put("password", "better2");
		assertTrue(AppRun.call("POST", "/api/v1/users/sessions", old).getBoolean("success"));
	}

	@Test
	public void changeUsernameSignsOut() throws Exception {
		String name = AppRun.signedIn("fay");
		ChangeUsernameActivity change = Robolectric.buildActivity(ChangeUsernameActivity.class).setup().get();
		type(change, R.id.change_user_username, "x" + name);
		type(change, R.id.change_user_conf_username, "x" + name);
		type(change, R.id.change_user_pass, "secret1");
		change.findViewById(R.id.change_user_save_btn).performClick();
		AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		confirmed();
		// The username is cleared on sign-out, while the server keeps the account under its new
		// name.
		assertEquals("", PritenoApplication.getInstance().getUsername());
		AppRun.next(LoggedOutActivity.class);

		JSONObject session = new JSONObject().put("user", new JSONObject().put("login", "x" + name).put("password", "secret1"));
		assertEquals("x" + name, AppRun.call("POST", "/api/v1/users/sessions", session)
				.getJSONObject("data").getString("username"));
	}

	@Test
	public void settingsLeftBeforeTheRefusedAccountCallAnswers() {
		AppRun.signedIn("hal");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Waits for the calls MainActivity makes on opening.
		AppRun.waitFor(AppRun::answered);
		// Deleting the account makes the calls that follow fail.
		AppRun.call("DELETE", "/api/v1/users/registrations", null);
		ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
		// Opens drawer item 6 and then item 0 before the refused answer arrives; the assert below
		// expects item 0's fragment to be the inbox.
		for (int section : new int[] {6, 0}) {
			drawer.performItemClick(drawer.getAdapter().getView(section, null, drawer), section, section);
			main.getSupportFragmentManager().executePendingTransactions();
		}
		AppRun.waitFor(AppRun::answered);
		// The late refusal must not replace the inbox that is now on screen.
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof InboxFragment);
	}

	@Test
	public void serverRefusesCallsWithoutASignedInUser() throws Exception {
		AppRun.signedIn("gus");
		assertEquals(200, AppRun.call("GET", "/api/v1/account", null).getInt("status"));
		PritenoApplication.getInstance().clearUser();
		assertEquals(401, AppRun.call("GET", "/api/v1/account", null).getInt("status"));
		// substring(1) drops the leading "?" of "?q=..."; an encrypted query built with the
		// cleared, empty token is refused as well.
		assertEquals(401, AppRun.call("GET", "/api/v1/account?" + com.priteno.ApiCipher
				.buildEncryptedAndEncodedQueryString().substring(1), null).getInt("status"));
	}
}
