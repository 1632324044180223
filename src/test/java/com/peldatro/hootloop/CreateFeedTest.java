package com.peldatro.hootloop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.entity.mime.HttpMultipartMode;
import com.parse.entity.mime.MultipartEntity;
import com.parse.entity.mime.content.FileBody;
import com.parse.entity.mime.content.StringBody;
import com.priteno.ApiCipher;
import com.priteno.R;
import com.priteno.RecordFragment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class CreateFeedTest {

	/**
	 * Runs before any activity in the class is built, because AppRun.server must point the app at
	 * the server before the screens load.
	 */
	@BeforeClass
	public static void startServer() {
		AppRun.server();
	}

	/** Every recording or header plays as 3 s of audio, as the device's player would tell. */
	@Before
	public void media() {
		// Set again before each test because secureHeaderAddressIsStreamedAsGiven installs its own
		// provider; the MediaInfo takes 3000 ms as the duration and 0 as the preparation delay,
		// which the hub shows as "3s".
		ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(3000, 0));
	}

	private static void idle() {
		// Runs every main-looper task that is due now, so work a click posts has finished before
		// the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks a view the user can see and click. */
	private static void tap(Activity a, int id) {
		// Shown and clickable are checked first because performClick fires the listener even on a
		// hidden or disabled view, and a test could then pass through a step a user could not
		// take.
		View v = a.findViewById(id);
		String name = a.getResources().getResourceEntryName(id);
		assertTrue(name + " not shown", v != null && v.isShown());
		assertTrue(name + " not clickable", v.isClickable());
		v.performClick();
		idle();
	}

	/**
	 * Sets the text directly with no focus change; the cast fails if the id is not an EditText.
	 */
	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static boolean shows(Activity a, int id) {
		// Null when the id is not in the current layout, for example after a fragment was swapped
		// out, so the answer is false instead of an exception.
		View v = a.findViewById(id);
		return v != null && v.isShown();
	}

	/** Waits for a dialog, checks its message and presses the given button. */
	private static void dialog(String message, int button) {
		// The dialog often follows an answer from the server, so this polls for up to ten seconds;
		// isShowing excludes an older dialog that is still the latest but was already dismissed.
		AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The message must match exactly, including quotes around feed titles.
		assertEquals(message, shadowOf(d).getMessage().toString());
		d.getButton(button).performClick();
		idle();
	}

	static File png() throws Exception {
		// A 64x48 RGB image with a filled square; each call writes to the same bird.png in the
		// cache dir.
		BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		img.createGraphics().fillRect(8, 8, 20, 20);
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "bird.png");
		ImageIO.write(img, "png", f);
		return f;
	}

	static byte[] served(String url) throws Exception {
		// Reads the whole answer so tests can compare it byte for byte with the file that was
		// uploaded.
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	/** Signs in a user with an activated phone and opens a new feed's first screen. */
	static CreateFeedActivity newFeedTitle() throws Exception {
		AppRun.signedIn("fern");
		// The phone is activated for SMS because a user without one gets the phone gate dialogs
		// that phoneGateSendsToAddPhoneOrManagePhones covers.
		AppRun.phone("Mine", AppRun.newNumber(), true, false);
		CreateFeedActivity a = Robolectric.buildActivity(CreateFeedActivity.class).setup().get();
		// The title field shows only once the activity's checks have answered, so this waits
		// instead of asserting at once.
		AppRun.waitFor(() -> shows(a, R.id.feed_title_editable));
		return a;
	}

	@Test
	public void newFeedIsCreatedWithPictureAndHeaderAndShared() throws Exception {
		OldMediaStore gallery = OldMediaStore.install();
		CreateFeedActivity a = newFeedTitle();
		String title = AppRun.unique("Birdsong ");
		type(a, R.id.feed_title_editable, title);
		tap(a, R.id.feed_title_btn_add);
		assertEquals(title, text(a, R.id.feed_desc_title));
		type(a, R.id.feed_desc_editable, "Morning birds in the park");
		tap(a, R.id.feed_desc_btn_add);

		tap(a, R.id.feed_avatar_choose_btn);
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		// The pick request is a chooser; its inner intent asks for any image type.
		assertEquals("image/*", ((Intent) pick.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
		File img = png();
		// gallery.picked builds the answer the gallery would return for this file.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, gallery.picked(img));
		idle();
		assertTrue(shows(a, R.id.feed_avatar_thumb));
		tap(a, R.id.feed_avatar_btn_add);

		// Two taps start and stop a take; Robolectric records nothing, so the test writes a 2 s
		// WAV at the fragment's finalFile itself.
		tap(a, R.id.record_button);
		tap(a, R.id.record_button);
		RecordFragment rec = (RecordFragment) a.getSupportFragmentManager().findFragmentById(R.id.rec_holder);
		File header = AppRun.wav(rec.finalFile);
		tap(a, R.id.feed_rcrd_btn_add);

		assertEquals(title, text(a, R.id.create_feed_hub_title));
		assertEquals("Morning birds in the park", text(a, R.id.create_feed_hub_description));
		AppRun.waitFor(() -> shows(a, R.id.create_feed_hub_player_wrapper));
		// "3s" comes from the player shadow's 3000 ms, not from the 2 s file.
		assertEquals("3s", text(a, R.id.create_feed_hub_audio_length));
		tap(a, R.id.create_feed_hub_play_btn);
		assertEquals(R.drawable.pause, shadowOf(((ImageView) a.findViewById(R.id.create_feed_hub_play_btn)).getDrawable()).getCreatedFromResId());
		// Turning the publish switch on is what makes is_published true below.
		tap(a, R.id.create_feed_publish_switch);
		tap(a, R.id.create_feed_hub_finished_btn);
		// The upload runs off the main thread; the success fragment appears with tag FeedSuccess
		// only after the server answers.
		AppRun.waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("FeedSuccess") != null);
		idle();

		// Index 0 is this feed because the user was just created and has no other.
		JSONObject feed = AppRun.call("GET", "/api/v1/myfeeds", null).getJSONObject("data").getJSONArray("feeds").getJSONObject(0);
		assertEquals(title, feed.getString("title"));
		// The unique digits after "Birdsong " are not part of the expected short title.
		assertEquals("BIRDSONG", feed.getString("short_title"));
		assertTrue(feed.getBoolean("is_published"));
		assertArrayEquals(Files.readAllBytes(img.toPath()), served(feed.getJSONObject("avatar_image").getString("mobile2x_url")));
		assertArrayEquals(Files.readAllBytes(header.toPath()), served(feed.getString("mp3_url")));
		// The server reads the header's length from the WAV: 16000 data bytes at 8000 bytes per
		// second gives 2.
		assertEquals(2, feed.getInt("audio_header_duration"));

		View done = a.getSupportFragmentManager().findFragmentByTag("FeedSuccess").getView();
		assertEquals(title + " has been created!", ((TextView) done.findViewById(R.id.feed_created_text)).getText().toString());
		done.findViewById(R.id.share_feed_button).performClick();
		// The share is a chooser too; its inner ACTION_SEND intent carries the feed's short_url as
		// text.
		Intent share = AppRun.nextIntent().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(feed.getString("short_url"), share.getStringExtra(Intent.EXTRA_TEXT));
		done.findViewById(R.id.feed_continue).performClick();
		// Continue on the success screen ends the activity.
		assertTrue(a.isFinishing());
	}

	/** A feed of the signed-in user with a picture and a 2 s header, created through the server. */
	static String feed(String title) throws Exception {
		// Builds the same kind of multipart form the app uploads, so the feed has a picture and a
		// header without driving the screens.
		MultipartEntity e = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		e.addPart("title", new StringBody(title));
		e.addPart("description", new StringBody("Owls calling at night"));
		e.addPart("is_published", new StringBody("true"));
		e.addPart("avatar_image", new FileBody(png()));
		// The header part is named h.m4a but holds the 2 s WAV; the file's extension does not
		// change its content.
		e.addPart("uploader", new FileBody(AppRun.wav(new File(RuntimeEnvironment.getApplication().getCacheDir(), "h.m4a").getPath())));
		// The cipher's query string is appended because the request must be signed in, so a user
		// must be signed in before this is called.
		String answer = PritenoUtilities.multiPartPost(PritenoApplication.getServerUrl() + "/api/v1/myfeeds"
				+ ApiCipher.buildEncryptedAndEncodedQueryString(), e, "POST").getServerResponse();
		return new JSONObject(answer).getJSONObject("data").getJSONObject("feed").getString("id");
	}

	/** The feed to edit, read as MyFeedsListAdapter reads it before it opens CreateFeedActivity. */
	static Intent editIntent(String id) throws Exception {
		// Copies each field the edit screen reads; optInt gives 0 when the feed has no
		// audio_header_duration.
		JSONObject f = AppRun.call("GET", "/api/v1/myfeeds/" + id, null).getJSONObject("data").getJSONObject("feed");
		CreateFeedItem item = new CreateFeedItem();
		item.isCreated(true);
		item.setFeedId(f.getString("id"));
		item.setTitle(f.getString("title"));
		item.setDescription(f.getString("description"));
		item.setShortName(f.getString("short_title"));
		item.setAudio(f.getString("mp3_url"));
		item.setImage(f.getJSONObject("avatar_image").getString("mobile2x_url"));
		item.hasAudioError(f.getBoolean("has_audio_error"));
		item.isAudioProcessing(f.getBoolean("has_audio_pending"));
		item.isOwner(f.getBoolean("is_owner"));
		item.isPublished(f.getBoolean("is_published"));
		item.setAudioDuration(f.optInt("audio_header_duration"));
		return new Intent(RuntimeEnvironment.getApplication(), CreateFeedActivity.class).putExtra("feed", item);
	}

	@Test
	public void editChangesTitleAndPictureAndRemovesTheHeader() throws Exception {
		AppRun.signedIn("gil");
		String id = feed("Owls at night");
		OldMediaStore media = OldMediaStore.install();
		// the header is still processing: the hub says so and holds Finish until a poll finds it ready
		ActivityController<CreateFeedActivity> c =
				Robolectric.buildActivity(CreateFeedActivity.class, editIntent(id)).create().start().resume();
		CreateFeedActivity a = c.get();
		assertEquals(a.getString(R.string.audio_processing), text(a, R.id.create_feed_hub_loading_audio));
		assertFalse(a.findViewById(R.id.create_feed_hub_finished_btn).isClickable());
		c.visible();
		// Waits while the poll finds the header ready and the player appears.
		AppRun.waitFor(() -> shows(a, R.id.create_feed_hub_player_wrapper));
		assertEquals("Owls at night", text(a, R.id.create_feed_hub_title));

		tap(a, R.id.create_feed_hub_title);
		// Opening the title from the hub turns its add button into Update.
		assertEquals(a.getString(R.string.update), text(a, R.id.feed_title_btn_add));
		type(a, R.id.feed_title_editable, "Night owls");
		tap(a, R.id.feed_title_btn_add);
		assertEquals("Night owls", text(a, R.id.create_feed_hub_title));

		tap(a, R.id.create_feed_hub_avatar_edit);
		tap(a, R.id.feed_avatar_camera_btn);
		Intent shoot = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shoot.getAction());
		File jpg = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.jpg");
		ImageIO.write(new BufferedImage(30, 40, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
		// media.shoot leaves the jpg where the camera request asked and returns that file.
		File photo = media.shoot(shoot, jpg);
		media.picked(png()); // another image reaches the gallery meanwhile
		// The camera answers with no data, so the picture must come from the shot's file and not
		// from the gallery's newest image, which the final byte comparison checks.
		shadowOf(a).receiveResult(shoot, Activity.RESULT_OK, null);
		idle();
		assertTrue(shows(a, R.id.feed_avatar_thumb));
		tap(a, R.id.feed_avatar_btn_add);

		tap(a, R.id.create_feed_hub_audio_edit);
		// Deleting the take and confirming replaces the hub's player with the add-header button,
		// and the saved feed ends with a null mp3_url.
		tap(a, R.id.record_delete);
		tap(a, R.id.feed_rcrd_btn_add);
		assertTrue(shows(a, R.id.create_feed_hub_add_header_btn));
		assertFalse(shows(a, R.id.create_feed_hub_player_wrapper));
		tap(a, R.id.create_feed_hub_finished_btn);
		dialog("Your feed \"Night owls\" has been updated.", AlertDialog.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());

		JSONObject feed = AppRun.call("GET", "/api/v1/myfeeds/" + id, null).getJSONObject("data").getJSONObject("feed");
		assertEquals("Night owls", feed.getString("title"));
		assertEquals("Owls calling at night", feed.getString("description"));
		assertTrue(feed.isNull("mp3_url"));
		assertArrayEquals(Files.readAllBytes(photo.toPath()), served(feed.getJSONObject("avatar_image").getString("mobile2x_url")));
	}

	@Test
	public void headerPollEndsWithTheScreen() throws Exception {
		AppRun.signedIn("kit");
		ActivityController<CreateFeedActivity> c =
				Robolectric.buildActivity(CreateFeedActivity.class, editIntent(feed("Owls at dawn"))).setup();
		// pollThread is private, so it is read by reflection from the hub fragment in
		// create_feed_frag_holder.
		Field f = CreateFeedHubFragment.class.getDeclaredField("pollThread");
		f.setAccessible(true);
		Thread poll = (Thread) f.get(c.get().getSupportFragmentManager().findFragmentById(R.id.create_feed_frag_holder));
		assertTrue(poll.isAlive());
		c.pause().stop().destroy();
		// The poll must stop within 2 s of the screen being destroyed.
		poll.join(2000);
		assertFalse(poll.isAlive());
	}

	@Test
	public void secureHeaderAddressIsStreamedAsGiven() {
		List<DataSource> played = new ArrayList<>();
		// Records each source the player is given, so the test can check that only the exact
		// address was played.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			played.add(ds);
			return new ShadowMediaPlayer.MediaInfo(3000, 0);
		});
		CreateFeedItem item = new CreateFeedItem();
		item.setFeedId("1");
		item.setTitle("Safe owls");
		item.setAudio("https://media.example.com/h.mp3?sig=1");
		Robolectric.buildActivity(CreateFeedActivity.class, new Intent().putExtra("feed", item)).setup();
		// An https address with a query must reach the player unchanged, once and with nothing
		// else.
		assertEquals(List.of(DataSource.toDataSource(item.getAudio())), played);
	}

	@Test
	public void editOfAFeedWithoutPictureSavesTheChanges() throws Exception {
		AppRun.signedIn("ivy");
		// A feed made through JSON has no avatar_image.
		String id = AppRun.feed("Quiet pond");
		CreateFeedActivity a = Robolectric.buildActivity(CreateFeedActivity.class, editIntent(id)).setup().get();
		AppRun.waitFor(() -> shows(a, R.id.create_feed_hub_description));
		tap(a, R.id.create_feed_hub_description);
		type(a, R.id.feed_desc_editable, "Frogs and dragonflies");
		tap(a, R.id.feed_desc_btn_add);
		tap(a, R.id.create_feed_hub_finished_btn);
		dialog("Your feed \"Quiet pond\" has been updated.", AlertDialog.BUTTON_POSITIVE);
		assertEquals("Frogs and dragonflies", AppRun.call("GET", "/api/v1/myfeeds/" + id, null)
				.getJSONObject("data").getJSONObject("feed").getString("description"));
	}

	@Test
	public void refusedCreateShowsTheInfoAndBackAsksBeforeLeaving() throws Exception {
		CreateFeedActivity a = newFeedTitle();
		// A feed with the same title already exists, so the app's create is refused; the count of
		// one at the end shows the refusal added nothing.
		AppRun.call("POST", "/api/v1/myfeeds", new JSONObject().put("title", "Taken title"));
		type(a, R.id.feed_title_editable, "Taken title");
		tap(a, R.id.feed_title_btn_add);
		type(a, R.id.feed_desc_editable, "Another feed of mine");
		tap(a, R.id.feed_desc_btn_add);
		tap(a, R.id.feed_avatar_btn_add);
		// Adding with no picture asks first; the positive button goes on without one.
		dialog(a.getString(R.string.no_feed_img_msg), AlertDialog.BUTTON_POSITIVE);
		tap(a, R.id.feed_rcrd_btn_add);
		tap(a, R.id.create_feed_hub_finished_btn);

		dialog("You already have a feed called \"Taken title\".", AlertDialog.BUTTON_POSITIVE);
		assertFalse(shows(a, R.id.create_feed_uploading_overlay));
		assertEquals("Another feed of mine", text(a, R.id.create_feed_hub_description));
		assertFalse(a.isFinishing());

		a.onBackPressed();
		// The negative button keeps the screen; only the positive one at the second Back finishes
		// it.
		dialog(a.getString(R.string.feed_create_exit), AlertDialog.BUTTON_NEGATIVE);
		assertFalse(a.isFinishing());
		a.onBackPressed();
		dialog(a.getString(R.string.feed_create_exit), AlertDialog.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
		assertEquals(1, AppRun.call("GET", "/api/v1/myfeeds", null).getJSONObject("data").getJSONArray("feeds").length());
	}

	@Test
	public void pictureAndTakeWithoutFilesStillLeadToTheHub() throws Exception {
		OldMediaStore media = OldMediaStore.install();
		CreateFeedActivity a = newFeedTitle();
		type(a, R.id.feed_title_editable, "Far pictures");
		tap(a, R.id.feed_title_btn_add);
		type(a, R.id.feed_desc_editable, "Pictures from elsewhere");
		tap(a, R.id.feed_desc_btn_add);
		// a provider with no file for the picture: nothing to upload, so Cancel leaves without a warning
		tap(a, R.id.feed_avatar_choose_btn);
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		// A content Uri with no file behind it: Cancel then leaves the picture step with nothing
		// to upload.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://cloud.photos/1")));
		idle();
		tap(a, R.id.feed_avatar_btn_cancel);
		tap(a, R.id.feed_desc_btn_add);
		// a camera that answers without a Uri left the shot where it was asked to
		tap(a, R.id.feed_avatar_camera_btn);
		Intent shoot = shadowOf(a).getNextStartedActivityForResult().intent;
		media.shoot(shoot, png());
		// The answer has no Uri, so the app must read the shot from the place it asked for.
		shadowOf(a).receiveResult(shoot, Activity.RESULT_OK, new Intent());
		idle();
		tap(a, R.id.feed_avatar_btn_add);
		// a take that left no file: the hub shows no player
		tap(a, R.id.record_button);
		tap(a, R.id.record_button);
		tap(a, R.id.feed_rcrd_btn_add);
		assertEquals("Far pictures", text(a, R.id.create_feed_hub_title));
		assertFalse(shows(a, R.id.create_feed_hub_player_wrapper));
	}

	@Test
	public void rotationKeepsTheTakeAndLeavesNoUploadBehind() throws Exception {
		AppRun.signedIn("joy");
		AppRun.phone("Mine", AppRun.newNumber(), true, false);
		ActivityController<CreateFeedActivity> c = Robolectric.buildActivity(CreateFeedActivity.class).setup();
		AppRun.waitFor(() -> shows(c.get(), R.id.feed_title_editable));
		type(c.get(), R.id.feed_title_editable, "Turning owls");
		tap(c.get(), R.id.feed_title_btn_add);
		type(c.get(), R.id.feed_desc_editable, "Owls that turn around");
		tap(c.get(), R.id.feed_desc_btn_add);
		tap(c.get(), R.id.feed_avatar_btn_add);
		dialog(c.get().getString(R.string.no_feed_img_msg), AlertDialog.BUTTON_POSITIVE);
		tap(c.get(), R.id.record_button);
		tap(c.get(), R.id.record_button);
		String take = ((RecordFragment) c.get().getSupportFragmentManager().findFragmentById(R.id.rec_holder)).finalFile;
		AppRun.wav(take);
		c.recreate();
		// The new activity's recorder still holds the same take path after recreate.
		assertEquals(take, ((RecordFragment) c.get().getSupportFragmentManager().findFragmentById(R.id.rec_holder)).finalFile);
		tap(c.get(), R.id.feed_rcrd_btn_add);
		// turned while the upload runs: its answer opens no dialog on the destroyed screen
		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		// Clicked with no idle, so the upload is under way when the screen is recreated.
		c.get().findViewById(R.id.create_feed_hub_finished_btn).performClick();
		c.recreate();
		// Thirty rounds of 50 ms give the upload about 1.5 s to answer.
		for (int i = 0; i < 30; i++) {
			idle();
			Thread.sleep(50);
		}
		assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(shows(c.get(), R.id.create_feed_hub_finished_btn));
		assertFalse(shows(c.get(), R.id.create_feed_uploading_overlay));
	}

	@Test
	public void phoneGateSendsToAddPhoneOrManagePhones() throws Exception {
		AppRun.signedIn("hal");
		CreateFeedActivity a = Robolectric.buildActivity(CreateFeedActivity.class).setup().get();
		dialog(a.getString(R.string.verify_phone_add_msg), AlertDialog.BUTTON_POSITIVE);
		Intent add = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(AddPhoneActivity.class.getName(), add.getComponent().getClassName());
		// The phone is activated on the server before the add screen's answer arrives, so the app
		// finds an activated phone and says so.
		AppRun.phone("Mine", AppRun.newNumber(), true, false);
		shadowOf(a).receiveResult(add, Activity.RESULT_OK, new Intent().putExtra("isVoice", false));
		dialog(a.getString(R.string.sms_activated), AlertDialog.BUTTON_POSITIVE);
		AppRun.waitFor(() -> shows(a, R.id.feed_title_editable));

		AppRun.signedIn("ida");
		AppRun.phone("Mine", AppRun.newNumber(), false, false);
		CreateFeedActivity b = Robolectric.buildActivity(CreateFeedActivity.class).setup().get();
		dialog(b.getString(R.string.verify_phone_activate_msg), AlertDialog.BUTTON_POSITIVE);
		Intent manage = shadowOf(b).getNextStartedActivityForResult().intent;
		assertEquals(ManagePhonesActivity.class.getName(), manage.getComponent().getClassName());
		// The extra tells ManagePhonesActivity it was opened from here.
		assertTrue(manage.getBooleanExtra("fromCreateFeed", false));
		shadowOf(b).receiveResult(manage, Activity.RESULT_CANCELED, null);
		// A cancelled manage screen asks again; the negative button finishes the activity.
		dialog(b.getString(R.string.verify_phone_activate_msg), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(b.isFinishing());
	}

	@Test
	public void titleNeedsFiveCharactersAndDescriptionTen() throws Exception {
		CreateFeedActivity a = newFeedTitle();
		type(a, R.id.feed_title_editable, "Bird");
		tap(a, R.id.feed_title_btn_add);
		assertTrue(shows(a, R.id.feed_title_error));
		type(a, R.id.feed_title_editable, "x".repeat(50));
		// The counter shows 60 minus the length: 60 - 50 = 10, in red, and 60 - 5 = 55 below.
		assertEquals("10", text(a, R.id.feed_title_char_count));
		assertEquals(a.getResources().getColor(R.color.ys_red), ((TextView) a.findViewById(R.id.feed_title_char_count)).getCurrentTextColor());
		type(a, R.id.feed_title_editable, "Birds");
		// Typing a valid title hides the error without another tap.
		assertFalse(shows(a, R.id.feed_title_error));
		assertEquals("55", text(a, R.id.feed_title_char_count));
		tap(a, R.id.feed_title_btn_add);

		// Nine characters is one short of the description's ten; ten characters lead on to the
		// picture step.
		type(a, R.id.feed_desc_editable, "123456789");
		tap(a, R.id.feed_desc_btn_add);
		assertTrue(shows(a, R.id.feed_desc_error));
		type(a, R.id.feed_desc_editable, "1234567890");
		tap(a, R.id.feed_desc_btn_add);
		assertTrue(shows(a, R.id.feed_avatar_choose_btn));
	}
}
