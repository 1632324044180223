/*
 * Exercises phone management against the class's server. ManagePhonesActivity lists the account's
 * phones, AddPhoneActivity adds one, and either screen can activate a number by an SMS pin or by a
 * voice call. Tests seed users and phones through AppRun, type into fields and click buttons, then
 * wait on pin dialogs found by tag and on AlertDialogs. Robolectric does not run the activity it
 * starts, so AddPhoneActivity is built from the captured intent and its result is handed back with
 * receiveResult. For voice, the screen polls on pollThread while the test posts the shown pin to
 * the server's voice route.
 */
package com.peldatro.hootloop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.priteno.R;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PhonesTest {


	@BeforeClass
	public static void startServer() {
		// Every test in the class shares this one server, and each signs in its own user.
		AppRun.server();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static void type(View v, int id, String s) {
		((EditText) v.findViewById(id)).setText(s);
	}

	/** Adds a phone through the server, SMS-activated if asked; answers its id. */
	private static ManagePhonesActivity managePhones() {
		ManagePhonesActivity m = Robolectric.buildActivity(ManagePhonesActivity.class).setup().get();
		// Returns only after the first load hides manage_phone_progress, so the list or the empty
		// text reflects the server's phones.
		AppRun.waitFor(() -> m.findViewById(R.id.manage_phone_progress).getVisibility() == View.GONE);
		return m;
	}

	private static ListView list(ManagePhonesActivity m) {
		return m.findViewById(R.id.manage_phone_list);
	}

	private static View row(ManagePhonesActivity m, int i) {
		// Builds a new row view for position i, with the list as parent.
		return list(m).getAdapter().getView(i, null, list(m));
	}

	/** The newest dialog fragment shown under the tag, once it is not the one given. */
	private static DialogFragment dialog(FragmentActivity a, String tag, DialogFragment old) {
		// Also requires a view, so callers can read and type into the dialog at once. Passing null
		// for old takes the first dialog shown under the tag.
		AppRun.waitFor(() -> {
			DialogFragment d = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
			return d != null && d != old && d.getView() != null;
		});
		return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
	}

	private static DialogFragment submitPin(DialogFragment d, String pin) {
		// Returns the same fragment, so a caller can pass it as old and wait for the dialog that
		// replaces it.
		type(d.getView(), R.id.sms_pin_editable, pin);
		d.getView().findViewById(R.id.sms_pin_btn).performClick();
		return d;
	}

	private static AlertDialog alert() {
		// isShowing is checked too, because the latest dialog may be an earlier one that is
		// already dismissed.
		AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message(AlertDialog a) {
		return shadowOf(a).getMessage().toString();
	}

	private static void ok(AlertDialog a) {
		a.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idles after the click, so the button's posted work runs before the next check.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Answers the stand-in call with the pin the voice dialog shows. */
	private static void keyVoicePin(FragmentActivity a, String number) throws Exception {
		// Reads the pin from the voice dialog and posts it with the number, and the request must
		// report success.
		DialogFragment v = dialog(a, "VoicePinDialog", null);
		assertTrue(AppRun.call("POST", "/stub/voice", new JSONObject().put("phone_number", number)
				.put("pin", text(v.getView(), R.id.voice_pin_dialog_pin))).getBoolean("success"));
	}

	/** Waits until the screen's voice poll has ended, then lets any answer still on its way arrive. */
	private static void pollEnded(FragmentActivity screen) throws Exception {
		// getDeclaredField only looks at the screen's own class, so pollThread must be declared
		// there rather than in a superclass.
		java.lang.reflect.Field f = screen.getClass().getDeclaredField("pollThread");
		f.setAccessible(true);
		Thread poll = (Thread) f.get(screen);
		AppRun.waitFor(() -> !poll.isAlive());
		// Keeps the looper running for 300 ms more, so work the thread posted before it ended is
		// handled.
		idleFor(300);
	}

	private static void idleFor(long ms) throws InterruptedException {
		// Runs the main looper every 20 ms until ms has passed, so background threads can post
		// into it in between. For example, 1000 ms gives at most about fifty passes.
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	@Test
	public void listShowsEachPhoneOrTheEmptyText() throws Exception {
		AppRun.signedIn("pam");
		ManagePhonesActivity empty = managePhones();
		// With no phones, the empty text shows and the list is gone.
		assertEquals(View.VISIBLE, empty.findViewById(R.id.manage_phone_empty_list).getVisibility());
		assertEquals(View.GONE, list(empty).getVisibility());

		String home = AppRun.newNumber(), work = AppRun.newNumber();
		// Home is made activated by text and the unnamed phone not activated, as its row texts
		// then show.
		AppRun.phone("Home", home, true, false);
		AppRun.phone("", work, false, false);
		ManagePhonesActivity m = managePhones();
		assertEquals(View.GONE, m.findViewById(R.id.manage_phone_empty_list).getVisibility());
		assertEquals(2, list(m).getAdapter().getCount());
		View r = row(m, 0);
		// A number is shown split after 3 and 6 digits, so 5551234567 reads as (555)123-4567.
		assertEquals("(" + home.substring(0, 3) + ")" + home.substring(3, 6) + "-" + home.substring(6),
				text(r, R.id.manage_phone_list_number));
		assertEquals("Home", text(r, R.id.manage_phone_list_name));
		assertEquals(m.getString(R.string.activated), text(r, R.id.manage_phone_text_activate));
		assertEquals(m.getString(R.string.activate), text(r, R.id.manage_phone_voice_activate));
		assertEquals("", text(row(m, 1), R.id.manage_phone_list_name));
		assertEquals(m.getString(R.string.activate), text(row(m, 1), R.id.manage_phone_text_activate));
	}

	@Test
	public void addPhoneBySmsAsksAgainAfterAWrongPin() throws Exception {
		AppRun.signedIn("pat");
		ManagePhonesActivity m = managePhones();
		m.findViewById(R.id.manage_phone_add_btn).performClick();
		// The intent the add button started is kept, so AddPhoneActivity's result can be handed
		// back to m against the same request.
		Intent asked = AppRun.nextIntent();
		AddPhoneActivity add = Robolectric.buildActivity(AddPhoneActivity.class, asked).setup().get();
		String number = AppRun.newNumber();
		type(add.getWindow().getDecorView(), R.id.add_phone_name_editable, "Cell");
		type(add.getWindow().getDecorView(), R.id.add_phone_number_editable, number);
		add.findViewById(R.id.add_phone_text_btn).performClick();

		// The wrong pin is 1111 when the real pin is 0000 and 0000 otherwise, so it never equals
		// the pin sent.
		DialogFragment first = submitPin(dialog(add, "SmsPinDialog", null), "0000".equals(AppRun.smsPin(number)) ? "1111" : "0000");
		DialogFragment again = dialog(add, "SmsPinDialog", first);
		// The wrong pin brings up a new SmsPinDialog with its error visible, while the screen
		// stays open.
		assertEquals(View.VISIBLE, again.getView().findViewById(R.id.sms_pin_error).getVisibility());
		assertEquals("That pin is not right. Please check the text message and try again.",
				text(again.getView(), R.id.sms_pin_error));
		assertFalse(add.isFinishing());

		submitPin(again, AppRun.smsPin(number));
		AppRun.waitFor(add::isFinishing);
		assertEquals(AddPhoneActivity.RESULT_OK, shadowOf(add).getResultCode());
		// isVoice false tells the list that the phone was activated by text.
		assertFalse(shadowOf(add).getResultIntent().getBooleanExtra("isVoice", true));
		// The result is handed to the list by hand. The list then shows the success dialog and
		// reloads to one row.
		shadowOf(m).receiveResult(asked, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		AlertDialog done = alert();
		assertEquals(m.getString(R.string.sms_active_title), shadowOf(done).getTitle().toString());
		assertEquals(m.getString(R.string.mng_text_activated), message(done));
		AppRun.waitFor(() -> list(m).getAdapter().getCount() == 1);
		assertEquals("Cell", text(row(m, 0), R.id.manage_phone_list_name));
		assertEquals(m.getString(R.string.activated), text(row(m, 0), R.id.manage_phone_text_activate));
	}

	@Test
	public void addPhoneByVoiceCall() throws Exception {
		AppRun.signedIn("peg");
		ManagePhonesActivity m = managePhones();
		m.findViewById(R.id.manage_phone_add_btn).performClick();
		Intent asked = AppRun.nextIntent();
		AddPhoneActivity add = Robolectric.buildActivity(AddPhoneActivity.class, asked).setup().get();
		String number = AppRun.newNumber();
		type(add.getWindow().getDecorView(), R.id.add_phone_number_editable, number);
		add.findViewById(R.id.add_phone_call_btn).performClick();

		// The call button asks for consent first, and only OK leads to the voice dialog with the
		// number and pin.
		AlertDialog consent = alert();
		assertEquals(m.getString(R.string.voice_verification_consent), message(consent));
		ok(consent);
		DialogFragment v = dialog(add, "VoicePinDialog", null);
		assertEquals("We are calling " + number + " now.\nPlease enter the following:",
				text(v.getView(), R.id.voice_pin_dialog_message));
		// A second of polling without the pin keyed in must not finish the screen.
		idleFor(1000);
		assertFalse(add.isFinishing());
		keyVoicePin(add, number);
		AppRun.waitFor(add::isFinishing);
		assertEquals(AddPhoneActivity.RESULT_OK, shadowOf(add).getResultCode());
		assertTrue(shadowOf(add).getResultIntent().getBooleanExtra("isVoice", false));
		// The poll must be over before the list gets the result, so no late answer interferes.
		pollEnded(add);

		shadowOf(m).receiveResult(asked, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		AlertDialog done = alert();
		assertEquals(m.getString(R.string.voice_active_title), shadowOf(done).getTitle().toString());
		assertEquals(m.getString(R.string.mng_voice_activated), message(done));
		AppRun.waitFor(() -> list(m).getAdapter().getCount() == 1);
		assertEquals(m.getString(R.string.activated), text(row(m, 0), R.id.manage_phone_voice_activate));
		assertEquals(m.getString(R.string.activate), text(row(m, 0), R.id.manage_phone_text_activate));
	}

	@Test
	public void addFormChecksTheNumberAndTheServerRefusesADuplicate() throws Exception {
		AppRun.signedIn("pip");
		String taken = AppRun.newNumber();
		AppRun.phone("", taken, false, false);
		AppRun.signedIn("pod");
		AddPhoneActivity add = Robolectric.buildActivity(AddPhoneActivity.class).setup().get();
		// Nine digits fail the format check at once, with no wait for a server answer.
		type(add.getWindow().getDecorView(), R.id.add_phone_number_editable, "555123456");
		add.findViewById(R.id.add_phone_text_btn).performClick();
		assertEquals(add.getString(R.string.phone_format_message), text(add.getWindow().getDecorView(), R.id.add_phone_error));

		type(add.getWindow().getDecorView(), R.id.add_phone_name_editable, "Desk");
		type(add.getWindow().getDecorView(), R.id.add_phone_number_editable, taken);
		add.findViewById(R.id.add_phone_call_btn).performClick();
		// The taken number passes the format check, so the server's refusal is awaited. The form
		// keeps both fields, no dialog opens, and pod ends with no phones.
		AppRun.waitFor(() -> text(add.getWindow().getDecorView(), R.id.add_phone_error).contains("already"));
		assertEquals("The number " + taken + " is already registered.", text(add.getWindow().getDecorView(), R.id.add_phone_error));
		assertEquals("Desk", text(add.getWindow().getDecorView(), R.id.add_phone_name_editable));
		assertEquals(taken, text(add.getWindow().getDecorView(), R.id.add_phone_number_editable));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(0, AppRun.call("GET", "/api/v1/phones", null).getJSONObject("data").getJSONArray("phones").length());
	}

	@Test
	public void activateFromItsRowBySmsAsksAgainAfterAWrongPin() throws Exception {
		AppRun.signedIn("pez");
		String number = AppRun.newNumber();
		AppRun.phone("Old", number, false, false);
		ManagePhonesActivity m = managePhones();
		row(m, 0).findViewById(R.id.manage_phone_text_activate).performClick();
		DialogFragment first = submitPin(dialog(m, "SmsPinDialog", null), "0000".equals(AppRun.smsPin(number)) ? "1111" : "0000");
		DialogFragment again = dialog(m, "SmsPinDialog", first);
		assertEquals("That pin is not right. Please check the text message and try again.",
				text(again.getView(), R.id.sms_pin_error));
		// The row still shows activate until the right pin goes in.
		assertEquals(m.getString(R.string.activate), text(row(m, 0), R.id.manage_phone_text_activate));

		submitPin(again, AppRun.smsPin(number));
		AppRun.waitFor(() -> text(row(m, 0), R.id.manage_phone_text_activate).equals(m.getString(R.string.activated)));
	}

	@Test
	public void activateFromItsRowByVoiceOpensOneFreshListInItsPlaceOnceThePollSeesIt() throws Exception {
		AppRun.signedIn("pru");
		String number = AppRun.newNumber();
		AppRun.phone("Old", number, false, false);
		ManagePhonesActivity m = managePhones();
		row(m, 0).findViewById(R.id.manage_phone_voice_activate).performClick();
		ok(alert());
		dialog(m, "VoicePinDialog", null);
		idleFor(1000);
		// No new list has started while the pin is still not keyed in.
		assertNull(AppRun.nextIntent());
		keyVoicePin(m, number);
		// Once the poll sees the activation, a new ManagePhonesActivity is started and m finishes.
		AppRun.waitFor(() -> shadowOf(m).peekNextStartedActivity() != null);
		ManagePhonesActivity fresh = AppRun.next(ManagePhonesActivity.class);
		assertTrue("the old list closes with its pin dialog", m.isFinishing());
		AppRun.waitFor(() -> list(fresh).getAdapter().getCount() == 1);
		assertEquals(fresh.getString(R.string.activated), text(row(fresh, 0), R.id.manage_phone_voice_activate));
		pollEnded(m);
		// With the poll stopped, no second list was started.
		assertNull("a second fresh list", AppRun.nextIntent());
	}

	@Test
	public void smsActivationSaysWhyWhenThePhoneOrTheAccountIsGoneMeanwhile() throws Exception {
		AppRun.signedIn("pia");
		AddPhoneActivity add = Robolectric.buildActivity(AddPhoneActivity.class).setup().get();
		type(add.getWindow().getDecorView(), R.id.add_phone_number_editable, AppRun.newNumber());
		add.findViewById(R.id.add_phone_text_btn).performClick();
		DialogFragment first = dialog(add, "SmsPinDialog", null);
		// Cancelling leaves the phone on the server, and it is then deleted behind the screen's
		// back.
		first.getView().findViewById(R.id.sms_pin_cancel_btn).performClick();
		String id = AppRun.data("GET", "phones", null).getJSONArray("phones").getJSONObject(0).getString("id");
		AppRun.call("DELETE", "/api/v1/phones/" + id, null);
		// Asking again for the same number now reports that the phone was not found.
		add.findViewById(R.id.add_phone_text_btn).performClick();
		DialogFragment gone = dialog(add, "SmsPinDialog", first);
		assertEquals("This phone was not found.", text(gone.getView(), R.id.sms_pin_error));

		gone.getView().findViewById(R.id.sms_pin_cancel_btn).performClick();
		String number = AppRun.newNumber();
		type(add.getWindow().getDecorView(), R.id.add_phone_number_editable, number);
		add.findViewById(R.id.add_phone_text_btn).performClick();
		DialogFragment last = dialog(add, "SmsPinDialog", gone);
		String pin = AppRun.smsPin(number);
		// Deleting the account after the pin was sent makes submitting it show error_signed_out in
		// a new dialog, while the screen stays open.
		AppRun.call("DELETE", "/api/v1/users/registrations", null);
		DialogFragment out = dialog(add, "SmsPinDialog", submitPin(last, pin));
		assertEquals(add.getString(R.string.error_signed_out), text(out.getView(), R.id.sms_pin_error));
		assertFalse(add.isFinishing());
	}

	@Test
	public void deleteListsTheFeedsThatUseThePhone() throws Exception {
		AppRun.signedIn("pol");
		String number = AppRun.newNumber();
		// The phone is used by an SMS subscription to Morning News, so the delete warning lists
		// that title between the warning and consent texts.
		String id = AppRun.phone("Spare", number, true, false);
		String feed = AppRun.call("POST", "/api/v1/myfeeds", new JSONObject().put("title", "Morning News")
				.put("is_published", "true")).getJSONObject("data").getJSONObject("feed").getString("id");
		String sub = AppRun.call("POST", "/api/v1/subscriptions", new JSONObject().put("content_feed_id", feed))
				.getJSONObject("data").getJSONObject("subscription").getString("id");
		AppRun.call("PUT", "/api/v1/subscriptions/" + sub, new JSONObject().put("has_sms_subscription", true)
				.put("phone_for_sms_id", id));

		ManagePhonesActivity m = managePhones();
		row(m, 0).findViewById(R.id.manage_phone_list_delete).performClick();
		AlertDialog confirm = alert();
		assertEquals(m.getString(R.string.phone_delete_warning) + "Morning News\n\n"
				+ m.getString(R.string.phone_delete_consent), message(confirm));
		ok(confirm);
		// After OK, waits for a new dialog to replace confirm; it names the deleted phone with its
		// number.
		AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm);
		AlertDialog info = alert();
		assertEquals("The phone Spare (" + number + ") has been deleted.", message(info));
		ok(info);
		// Deleting the only phone leaves the empty text showing.
		AppRun.waitFor(() -> m.findViewById(R.id.manage_phone_empty_list).getVisibility() == View.VISIBLE);
	}
}
