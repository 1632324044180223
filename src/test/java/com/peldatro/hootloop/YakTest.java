/*
 * Robolectric tests that drive the yak composer (YakActivity), the delivery screen and the push
 * receiver against a server that AppRun.server() starts once for the class. The helpers tap views
 * and then idle the main looper so that posted work runs. They fill in and confirm the latest
 * alert dialog, and they read the server's lists through AppRun.data as JSON. Each test checks
 * both the screen and the server's drafts, scheduled, sent and inbox lists, and waits for
 * asynchronous results with AppRun.waitFor or until. The @Before and @After methods set the media
 * player's behaviour and then restore the default time zone, so a test that changes the zone does
 * not affect the next one.
 */
package com.peldatro.hootloop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.priteno.R;
import com.priteno.RecordFragment;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class YakTest {

	/**
	 * JUnit creates a new instance for each test, so this holds the zone from before the test, and
	 * restoreZone puts it back after aTimeInThePastIsRefused changes it.
	 */
	private final TimeZone zone = TimeZone.getDefault();
	/**
	 * Robolectric's ShadowMediaPlayer reads this system property; it is set before each test and
	 * cleared after it.
	 */
	static final String PLAYER_STATES = "robolectric.shadowMediaPlayer.invalidStateBehavior";

	@BeforeClass
	public static void startServer() {
		// Runs once for the whole class, so every test's data calls reach the same server, and the
		// tests read lists through unique feed titles or fresh sign-ins.
		AppRun.server();
	}

	/** The device plays any audio, and its player throws on a call in a state that doesn't allow it. */
	@Before
	public void devicePlaysAnyAudio() {
		// Every data source reports 3000 ms of audio with no preparation delay; sources registered
		// through addException, as in the failed-save test, still fail.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		System.setProperty(PLAYER_STATES, "EMULATE");
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
		System.clearProperty(PLAYER_STATES);
	}

	/**
	 * The key is the path's last segment: the greedy regex strips everything up to the final
	 * slash, so "packages/drafts" reads the "drafts" array and "inbox" stays "inbox".
	 */
	static JSONArray list(String kind) throws Exception {
		return AppRun.data("GET", kind, null).getJSONArray(kind.replaceAll(".*/", ""));
	}

	static JSONObject pack(String id) throws Exception {
		return AppRun.data("GET", "packages/" + id, null).getJSONObject("package");
	}

	/** Schedules the package through the server for a moment given in ms. */
	static void scheduleAt(String id, long at) throws Exception {
		// The zone is pinned to UTC so that the string does not follow the default zone that tests
		// change; for example, at = 0 formats as 1970-01-01T00:00:00.000Z.
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		AppRun.data("POST", "packages/" + id + "/schedule", new JSONObject().put("start_at", utc.format(at)));
	}

	/**
	 * Lets a condition call the server and parse JSON, both of which throw checked exceptions.
	 */
	interface Check {
		boolean holds() throws Exception;
	}

	/** Waits for a condition that asks the server. */
	static void until(Check c) {
		AppRun.waitFor(() -> {
			try {
				return c.holds();
			} catch (Exception e) {
				// A failing server call ends the wait with an exception instead of counting as a
				// false result and being retried.
				throw new RuntimeException(e);
			}
		});
	}

	/**
	 * Needs an alert dialog to have been shown already; the idle call lets the work posted by the
	 * click run before the caller asserts.
	 */
	static void yes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	static void idle() {
		// Runs the tasks queued on the main looper, so UI updates posted by clicks or callbacks
		// land before the next check.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void tap(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static boolean shows(Activity a, int id) {
		View v = a.findViewById(id);
		// Also false when the id is not in the current layout, not only when the view or one of
		// its ancestors is hidden.
		return v != null && v.isShown();
	}

	/** Records a take on the record screen (a device leaves a file; here a WAV of 2 s) and saves it. */
	static void record(YakActivity yak) throws Exception {
		// The first tap opens the record screen; the recorder fragment is nested as a child of the
		// left-hand fragment, so two fragment managers are searched.
		tap(yak, R.id.yak_add_audio);
		RecordFragment rec = (RecordFragment) yak.getSupportFragmentManager().findFragmentById(R.id.frag_left)
				.getChildFragmentManager().findFragmentById(R.id.yak_rec_holder);
		// The first tap starts recording and the second stops it; the take's file then exists only
		// because AppRun.wav writes it.
		tap(yak, R.id.record_button);
		tap(yak, R.id.record_button);
		AppRun.wav(rec.finalFile);
		tap(yak, R.id.yak_rcrd_btn_add);
		// The save uploads the take, and the overlay stays up until the upload is answered.
		AppRun.waitFor(() -> !shows(yak, R.id.yak_uploading_overlay));
	}

	static void subject(YakActivity yak, String subject) {
		tap(yak, R.id.yak_subject);
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(subject);
		yes();
	}

	static void writeText(YakActivity yak, String words) {
		tap(yak, R.id.yak_add_text);
		((EditText) yak.findViewById(R.id.yak_text_input)).setText(words);
		tap(yak, R.id.yak_text_btn_add);
		AppRun.waitFor(() -> shows(yak, R.id.yak_text_display_wrapper));
	}

	@Test
	public void composeInAPickedFeedRemoveEachPartThenFinishOrDiscard() throws Exception {
		AppRun.signedIn("ann");
		String title = AppRun.unique("Feed ");
		AppRun.feed(title);
		YakActivity yak = Robolectric.buildActivity(YakActivity.class).setup().get();
		ListView feeds = yak.findViewById(R.id.listV_myfeeds);
		// The feed list loads asynchronously; the feed must be listed before it can be picked at
		// position 0.
		AppRun.waitFor(() -> feeds.getCount() > 0);
		tap(yak, R.id.myfeeds_create);
		AppRun.next(CreateFeedActivity.class);
		feeds.performItemClick(null, 0, 0);
		idle();
		assertEquals(title, text(yak, R.id.yak_feed_title));

		subject(yak, "Hello");
		assertEquals("Hello", text(yak, R.id.yak_subject));
		// Deleting the subject before any draft exists is confirmed in a dialog, and the label
		// then returns to the add-subject prompt.
		tap(yak, R.id.yak_subject_delete);
		yes();
		AppRun.waitFor(AppRun::answered);
		assertEquals(yak.getString(R.string.yak_add_subject), text(yak, R.id.yak_subject));
		subject(yak, "Hello");
		// A subject on its own leaves no draft on the server; the draft first appears after the
		// text and the take are saved.
		assertEquals(0, list("packages/drafts").length());
		writeText(yak, "Some words");
		record(yak);
		JSONArray drafts = list("packages/drafts");
		assertEquals(1, drafts.length());
		String id = drafts.getJSONObject(0).getJSONObject("package").getString("id");
		JSONObject p = pack(id);
		assertEquals("Hello", p.getString("subject"));
		assertEquals("Some words", p.getString("text"));
		// 2000 comes from the 2 s WAV written by record, not from the 3000 ms that the shadow
		// player reports.
		assertEquals(2000, p.getInt("audio_duration"));
		// Tapping the shown text reopens the input with the saved words, and cancelling leaves
		// them unchanged.
		tap(yak, R.id.yak_text_view);
		assertEquals("Some words", text(yak, R.id.yak_text_input));
		tap(yak, R.id.yak_text_btn_cancel);
		tap(yak, R.id.yak_subject);
		EditText subject = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals("Hello", subject.getText().toString());
		subject.setText("Hello again");
		yes();
		// The edit saves asynchronously; the draft count is still 1, so the edit updated the
		// existing package instead of creating a new one.
		until(() -> "Hello again".equals(pack(id).optString("subject")));
		assertEquals(1, list("packages/drafts").length());

		// Each removal is confirmed and then waited for through its view, after which the server
		// holds null for the subject, the text and the audio URL.
		tap(yak, R.id.yak_subject_delete);
		yes();
		AppRun.waitFor(() -> !shows(yak, R.id.yak_subject_delete));
		tap(yak, R.id.yak_text_delete);
		yes();
		AppRun.waitFor(() -> shows(yak, R.id.yak_add_text));
		tap(yak, R.id.yak_audio_delete);
		yes();
		AppRun.waitFor(() -> shows(yak, R.id.yak_add_audio));
		p = pack(id);
		assertTrue(p.isNull("subject") && p.isNull("text") && p.isNull("mp3_url"));

		// Finishing with neither text nor audio only shows a toast; once text exists, finishing
		// closes the screen and keeps the single draft.
		tap(yak, R.id.yak_finish_layout);
		assertEquals(yak.getString(R.string.no_txt_or_audio), ShadowToast.getTextOfLatestToast());
		assertFalse(yak.isFinishing());
		writeText(yak, "Again");
		tap(yak, R.id.yak_finish_layout);
		assertTrue(yak.isFinishing());
		assertEquals("Again", pack(id).getString("text"));
		assertEquals(1, list("packages/drafts").length());

		// Reopens the draft the way the drafts list does, with a YakItem built from the server's
		// package.
		Intent draft = new Intent().putExtra("yak", yakOf(id, title));
		ActivityController<YakActivity> turning = Robolectric.buildActivity(YakActivity.class, draft).setup();
		assertEquals("Again", text(turning.get(), R.id.yak_text_view));
		// the device turns with the subject dialog up: the new screen keeps the dialog, which saves to it
		tap(turning.get(), R.id.yak_subject);
		YakActivity again = turning.recreate().get();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Turned");
		yes();
		AppRun.waitFor(() -> "Turned".equals(text(again, R.id.yak_subject)));
		// Discarding is confirmed and closes the screen, and the server removes the draft
		// asynchronously.
		tap(again, R.id.yak_discard);
		yes();
		assertTrue(again.isFinishing());
		until(() -> list("packages/drafts").length() == 0);
	}

	/** A signed-in owner's feed with a draft holding text, opened for editing as the drafts list opens it. */
	static YakActivity draft() throws Exception {
		// Creates the package directly on the server, so the opened screen starts from an existing
		// draft that has text.
		AppRun.signedIn("cal");
		String feedId = AppRun.feed("Daily");
		String id = AppRun.data("POST", "packages", new JSONObject().put("content_feed_id", feedId).put("message", "Hi"))
				.getJSONObject("package").getString("id");
		return Robolectric.buildActivity(YakActivity.class, new Intent().putExtra("yak", yakOf(id, "Daily"))).setup().get();
	}

	/** Picks a day and a time in the hub's pickers and consents; answers the consent's text. */
	static String schedule(YakActivity yak, Calendar at) {
		// The date dialog's Set button opens the time dialog, whose Set button raises the consent
		// alert; its message is read before yes() confirms it.
		tap(yak, R.id.yak_schedule);
		Dialog date = ShadowDialog.getLatestDialog();
		((DatePicker) date.findViewById(R.id.datepicker_pub)).updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH),
				at.get(Calendar.DAY_OF_MONTH));
		date.findViewById(R.id.btnSet).performClick();
		Dialog time = ShadowDialog.getLatestDialog();
		((TimePicker) time.findViewById(R.id.timepicker_pub)).setHour(at.get(Calendar.HOUR_OF_DAY));
		((TimePicker) time.findViewById(R.id.timepicker_pub)).setMinute(at.get(Calendar.MINUTE));
		time.findViewById(R.id.btnSetTime).performClick();
		idle();
		String consent = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		yes();
		return consent;
	}

	@Test
	public void scheduleWithThePickersThenReopeningUnschedules() throws Exception {
		YakActivity yak = draft();
		String id = ((YakItem) yak.getIntent().getSerializableExtra("yak")).getPackageId();
		// Tomorrow at 15:05 in the default zone, which always lies in the future.
		Calendar at = Calendar.getInstance();
		at.add(Calendar.DAY_OF_MONTH, 1);
		at.set(Calendar.HOUR_OF_DAY, 15);
		at.set(Calendar.MINUTE, 5);
		// Calendar months start at 0, so month index 0 prints as 1; on day 9 of that month the
		// text reads 1/9/<year> at 3:05 PM.
		String when = (at.get(Calendar.MONTH) + 1) + "/" + at.get(Calendar.DAY_OF_MONTH) + "/" + at.get(Calendar.YEAR) + " at 3:05 PM";
		assertTrue(schedule(yak, at).contains(when));
		AppRun.waitFor(yak::isFinishing);
		assertEquals(yak.getString(R.string.yak_scheduled) + " " + when, ShadowToast.getTextOfLatestToast());
		JSONArray scheduled = list("packages/scheduled");
		assertEquals(1, scheduled.length());
		// The expected server value comes from the app's own UTC conversion, which takes a month
		// from 1 to 12, unlike the pickers.
		String utc = PritenoUtilities.getUTCTimestamp(yak, at.get(Calendar.YEAR), at.get(Calendar.MONTH) + 1,
				at.get(Calendar.DAY_OF_MONTH), 15, 5);
		assertEquals(utc, scheduled.getJSONObject(0).getJSONObject("package").getString("scheduled_for"));

		// Opening a scheduled yak for editing moves it back to drafts on the server, and Back then
		// warns that the delivery time is not saved.
		YakActivity edit = Robolectric.buildActivity(YakActivity.class, new Intent().putExtra("yak", yakOf(id, "Daily")))
				.setup().get();
		until(() -> list("packages/scheduled").length() == 0);
		assertEquals(1, list("packages/drafts").length());
		edit.onBackPressed();
		assertEquals(edit.getString(R.string.delivery_set_not_saved),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		yes();
		assertTrue(edit.isFinishing());
	}

	@Test
	public void aTimeInThePastIsRefused() throws Exception {
		// a zone where it is about noon, so ten minutes ago is still today
		int offset = 12 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT" + (offset > 0 ? "-" + offset : "+" + -offset)));
		YakActivity yak = draft();
		Calendar at = Calendar.getInstance();
		// Ten minutes ago is refused: a toast appears, the screen stays open, the schedule button
		// is still shown and nothing is scheduled.
		at.add(Calendar.MINUTE, -10);
		schedule(yak, at);
		assertEquals(yak.getString(R.string.sched_time_passed), ShadowToast.getTextOfLatestToast());
		assertFalse(yak.isFinishing());
		assertTrue(shows(yak, R.id.yak_schedule));
		assertEquals(0, list("packages/scheduled").length());
	}

	@Test
	public void sendNowThenAFollowerOpensAndPlaysItAndTheOwnerSeesTheListen() throws Exception {
		// Ann owns the feed and Bob follows it; me() captures each sign-in so that as() can later
		// switch between them.
		AppRun.signedIn("ann");
		String[] ann = AppRun.me();
		String title = AppRun.unique("Feed ");
		String feedId = AppRun.feed(title);
		AppRun.signedIn("bob");
		AppRun.data("POST", "subscriptions", new JSONObject().put("content_feed_id", feedId));
		String[] bob = AppRun.me();

		AppRun.as(ann);
		YakActivity yak = Robolectric.buildActivity(YakActivity.class, inFeed(feedId, title)).setup().get();
		subject(yak, "News");
		record(yak);
		writeText(yak, "Read me");
		assertEquals(1, list("packages/drafts").length());
		// Send now asks for consent, and yes() confirms it after the framework clock is set.
		tap(yak, R.id.yak_send_now_layout);
		// "now" as the framework's clock (android.text.format.Time) reads it on a device
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		yes();
		AppRun.waitFor(yak::isFinishing);
		JSONObject sent = list("packages/sent").getJSONObject(0).getJSONObject("package");
		String id = sent.getString("id");

		AppRun.as(bob);
		// The follower's inbox lists the sent package first, not yet opened.
		JSONObject inbox = list("inbox").getJSONObject(0);
		assertEquals(id, inbox.getJSONObject("package").getString("id"));
		assertFalse(inbox.getJSONObject("package").getBoolean("was_opened"));
		ActivityController<DeliveryActivity> opened = Robolectric.buildActivity(DeliveryActivity.class,
				new Intent().putExtra("delId", id)).setup();
		DeliveryActivity del = opened.get();
		// The play button appears only after the delivery and its audio have loaded.
		AppRun.waitFor(() -> shows(del, R.id.playPauseBtn));
		assertEquals(title, text(del, R.id.textViewTitle));
		assertEquals("News", text(del, R.id.textViewSubject));
		assertEquals("Read me", text(del, R.id.textViewText));
		assertEquals(PritenoUtilities.getAbosoluteTimestamp(del, sent.getString("published_at")), text(del, R.id.textViewDate));
		// "2s" reflects the saved 2000 ms duration.
		assertEquals("2s", text(del, R.id.AudioMax));
		assertTrue(((ImageView) del.findViewById(R.id.del_avatar)).getDrawable() != null);
		// With the emulated player states, a tap that reached the player in a state not allowing
		// the call would throw, so these taps run play, pause and play again.
		tap(del, R.id.playPauseBtn);
		tap(del, R.id.playPauseBtn);
		tap(del, R.id.playPauseBtn);
		// back on the screen, play is offered again once the reload has a new player ready
		opened.pause().resume();
		// Just after resuming, the button is hidden until the reload's player is ready.
		assertFalse(shows(del, R.id.playPauseBtn));
		AppRun.waitFor(() -> shows(del, R.id.playPauseBtn));
		tap(del, R.id.playPauseBtn);
		// The open reaches the server asynchronously, so the inbox flag is polled.
		until(() -> list("inbox").getJSONObject(0).getJSONObject("package").getBoolean("was_opened"));

		AppRun.as(ann);
		DeliveryActivity mine = Robolectric.buildActivity(DeliveryActivity.class,
				new Intent().putExtra("delId", id).putExtra("isSent", true)).setup().get();
		// The isSent extra shows the owner's statistics, which load asynchronously.
		AppRun.waitFor(() -> shows(mine, R.id.sentStatWrapper));
		assertEquals("1", text(mine, R.id.sentFollowers));
		assertEquals("1", text(mine, R.id.sentOpens));
		assertEquals("1", text(mine, R.id.sentListens));
		assertEquals(1, AppRun.data("GET", "packages/" + id + "/stats", null).getJSONObject("package").getInt("total_listens"));
	}

	/** A new yak in the feed, as the feed's screens open it. */
	static Intent inFeed(String feedId, String title) {
		// "null" is passed as a string for the feed image, as yakOf does for the avatar.
		return new Intent().putExtra("feedId", feedId).putExtra("feedTitle", title).putExtra("feedImg", "null");
	}

	@Test
	public void aFailedSaveSaysSoAndAudioTheDeviceCannotOpenCrashesNothing() throws Exception {
		AppRun.signedIn("gus");
		String[] gus = AppRun.me();
		String feedId = AppRun.feed("Gone");
		YakActivity yak = Robolectric.buildActivity(YakActivity.class, inFeed(feedId, "Gone")).setup().get();
		// the upload is refused, the session having expired: the yak keeps no audio
		AppRun.as(new String[] {gus[0], "expired", gus[2]});
		record(yak);
		// After the refused upload, the add-audio button shows again; the second take, made under
		// the valid session, creates the draft.
		assertTrue(shows(yak, R.id.yak_add_audio));
		AppRun.as(gus);
		record(yak);
		String id = list("packages/drafts").getJSONObject(0).getJSONObject("package").getString("id");
		YakItem draft = yakOf(id, "Gone");
		// the device can't open the yak's audio: the draft and the delivery still open, with nothing to play
		ShadowMediaPlayer.addException(DataSource.toDataSource(draft.getAudio()), new IOException("unreachable"));
		YakActivity again = Robolectric.buildActivity(YakActivity.class, new Intent().putExtra("yak", draft)).setup().get();
		assertTrue(shows(again, R.id.yak_player_wrapper));
		DeliveryActivity del = Robolectric.buildActivity(DeliveryActivity.class, new Intent().putExtra("delId", id)).setup().get();
		// Loading ends with the progress bar hidden and no play button.
		AppRun.waitFor(() -> !shows(del, R.id.progressBar1));
		assertFalse(shows(del, R.id.playPauseBtn));

		// the feed is deleted meanwhile: the first save of a new yak is refused, with the server's word
		YakActivity other = Robolectric.buildActivity(YakActivity.class, inFeed(feedId, "Gone")).setup().get();
		AppRun.data("DELETE", "myfeeds/" + feedId, null);
		writeText(other, "Lost");
		assertEquals("Please choose one of your feeds for this yak.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aScheduledYakReachesTheFollowersInboxWhenItsTimeComes() throws Exception {
		AppRun.signedIn("dee");
		String[] dee = AppRun.me();
		String feedId = AppRun.feed("Later");
		AppRun.signedIn("eli");
		AppRun.data("POST", "subscriptions", new JSONObject().put("content_feed_id", feedId));
		String[] eli = AppRun.me();
		AppRun.as(dee);
		String id = AppRun.data("POST", "packages", new JSONObject().put("content_feed_id", feedId).put("message", "Soon"))
				.getJSONObject("package").getString("id");
		// 1.5 s ahead; the sleep lasts until 100 ms past that moment, for example 1200 ms if 400
		// ms have already gone. Math.max keeps the sleep from being negative, which Thread.sleep
		// rejects.
		long at = System.currentTimeMillis() + 1500;
		scheduleAt(id, at);
		assertEquals(0, list("packages/sent").length());
		AppRun.as(eli);
		assertEquals(0, list("inbox").length());
		Thread.sleep(Math.max(0, at - System.currentTimeMillis() + 100));
		// The package reaches the follower's inbox with no client call at the due time, so the
		// server delivers it by itself.
		assertEquals(id, list("inbox").getJSONObject(0).getJSONObject("package").getString("id"));
		AppRun.as(dee);
		assertEquals(0, list("inbox").length());
		assertEquals(id, list("packages/sent").getJSONObject(0).getJSONObject("package").getString("id"));
	}

	/** Opens the delivery with these extras, waits for it to load, presses Back; answers the intent fired. */
	static Intent back(String id, String extra, boolean up) {
		// A non-null extra is added as a boolean true; up chooses the home menu item instead of
		// Back.
		Intent open = new Intent().putExtra("delId", id);
		if (extra != null) {
			open.putExtra(extra, true);
		}
		DeliveryActivity del = Robolectric.buildActivity(DeliveryActivity.class, open).setup().get();
		AppRun.waitFor(() -> !shows(del, R.id.progressBar1));
		if (up) {
			shadowOf(del).clickMenuItem(android.R.id.home);
		} else {
			del.onBackPressed();
		}
		// Null when leaving fires no intent, as the drill-down case expects.
		return AppRun.nextIntent();
	}

	@Test
	public void deliveryUpAndBackGoWhereTheExtrasSay() throws Exception {
		YakActivity yak = draft();
		String id = ((YakItem) yak.getIntent().getSerializableExtra("yak")).getPackageId();
		// 86400000 ms puts the delivery one day ahead, so the package is scheduled when each
		// delivery screen opens.
		scheduleAt(id, System.currentTimeMillis() + 86400000);

		assertTrue(back(id, "fromSched", false).getBooleanExtra("fromSched", false));
		assertTrue(back(id, "isSent", true).getBooleanExtra("fromSent", false));
		Intent up = back(id, null, false);
		assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
		assertFalse(up.hasExtra("fromSched") || up.hasExtra("fromSent"));
		assertNull(back(id, "isDrillDownView", true));
	}

	@Test
	public void pushPostsANotificationThatOpensTheDeliveryOnlyWhenPushIsOn() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The payload carries the delivery id and the notification's title and text as JSON under
		// com.parse.Data.
		Intent push = new Intent("com.peldatro.hootloop.DeliveryActivity").putExtra("com.parse.Data",
				"{\"delId\":\"42\",\"notiText\":\"New yak: News\",\"notiTitle\":\"Daily\"}");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

		// No notification is posted while no one is signed in.
		app.sendBroadcast(push);
		idle();
		assertEquals(0, shadowOf(nm).size());

		AppRun.signedIn("fay");
		app.sendBroadcast(push);
		idle();
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Daily", shadowOf(n).getContentTitle().toString());
		assertEquals("New yak: News", shadowOf(n).getContentText().toString());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(DeliveryActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("42", open.getStringExtra("delId"));
		// The sound is a resource URI built from the package name and a resource id, which the
		// next line checks names raw/push_sound.
		assertEquals("android.resource://com.priteno/" + 0x7f060000, n.sound.toString());
		assertEquals("raw/push_sound", app.getResources().getResourceName(0x7f060000).replaceAll(".*:", ""));

		// Clearing the manager first makes get(0) read the notification from this broadcast;
		// commit writes the preference before the broadcast is sent.
		nm.cancelAll();
		prefs.edit().putBoolean("push_notification_sound", false).commit();
		app.sendBroadcast(push);
		idle();
		// With the sound preference off, the notification is still posted, but without a sound.
		assertNull(shadowOf(nm).getAllNotifications().get(0).sound);

		nm.cancelAll();
		prefs.edit().putBoolean("push_notification", false).commit();
		app.sendBroadcast(push);
		idle();
		assertEquals(0, shadowOf(nm).size());
	}

	/** The yak as the drafts and scheduled lists hand it to YakActivity. */
	static YakItem yakOf(String id, String title) throws Exception {
		// Mirrors the item that the drafts and scheduled lists pass to YakActivity; start_at is
		// set only when the server returns a non-null delivery.
		JSONObject d = AppRun.data("GET", "packages/" + id, null), p = d.getJSONObject("package");
		YakItem y = new YakItem();
		y.setPackageId(id);
		y.setSubject(p.getString("subject"));
		y.setFeedTitle(title);
		y.setFeedAvatar("null");
		if (!d.isNull("delivery")) {
			y.setStartAt(d.getJSONObject("delivery").getString("start_at"));
		}
		y.setAudio(p.getString("mp3_url"));
		y.setAudioDuration(p.getString("audio_duration"));
		y.setText(p.getString("text"));
		return y;
	}
}
