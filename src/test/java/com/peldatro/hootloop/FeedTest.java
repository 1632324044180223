/*
 * Drives the feed detail screen under Robolectric against the server started by AppRun and checks
 * what it shows and what it stores. Most tests sign in as "own" to create a feed and its yaks,
 * switch to another account, open the screen, then compare its views with the server's records
 * read back through AppRun.data. The covered flows are following and unfollowing, delivery
 * settings and the call window, sharing, deleting, the yak menu, back navigation and a missing
 * feed. Click and pick helpers call settle afterwards, so assertions run only once the app's
 * requests are answered.
 */
package com.peldatro.hootloop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.parse.entity.mime.HttpMultipartMode;
import com.parse.entity.mime.MultipartEntity;
import com.parse.entity.mime.content.FileBody;
import com.priteno.ApiCipher;
import com.priteno.FeedActivity;
import com.priteno.R;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedTest {

	/**
	 * JUnit runs this once, before any test in the class.
	 */
	@BeforeClass
	public static void startServer() {
		AppRun.server();
	}

	/**
	 * Subscribes the signed-in account through the API rather than the screen, so a test can open
	 * the feed already followed; the returned subscription id is what settings reads.
	 */
	private static String follow(String feedId) throws Exception {
		return AppRun.data("POST", "subscriptions", new JSONObject().put("content_feed_id", feedId))
				.getJSONObject("subscription").getString("id");
	}

	/**
	 * Reads the subscription as the server stored it, so tests check what the screen sent, not
	 * just what it displays.
	 */
	private static JSONObject settings(String subId) throws Exception {
		return AppRun.data("GET", "subscriptions/" + subId, null).getJSONObject("subscription");
	}

	/** Opens the feed screen as the lists do and waits until all its calls have been answered. */
	private static FeedActivity open(String feedId, boolean owner) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), FeedActivity.class).putExtra("feedId", feedId);
		// Owner opens are also drill-downs. yakMenuAndBack shows that back from such a screen
		// starts no activity, while back from a plain open goes to MainActivity.
		if (owner) {
			i.putExtra("isOwner", true).putExtra("isDrillDown", true);
		}
		// setup drives the activity through create, start and resume, so the screen's first
		// requests are already sent when settle runs.
		FeedActivity a = Robolectric.buildActivity(FeedActivity.class, i).setup().get();
		settle();
		return a;
	}

	/** Idles the app until every request it made has been answered. */
	private static void settle() {
		AppRun.waitFor(AppRun::answered);
	}

	/**
	 * Used for any view whose click sends a request; settle lets that request and the screen's
	 * response to it finish before the caller asserts.
	 */
	private static void tap(FeedActivity a, int id) {
		a.findViewById(id).performClick();
		settle();
	}

	private static String text(FeedActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static boolean shown(FeedActivity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * Robolectric's shadow reports the resource id a drawable was loaded from. A downloaded image
	 * does not report the launcher icon's id, which is how the follower test tells that the
	 * uploaded avatar replaced the default.
	 */
	private static int image(FeedActivity a, int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static void pick(FeedActivity a, int spinner, int position) {
		((Spinner) a.findViewById(spinner)).setSelection(position);
		// A selection change saves the call window, so settle waits for that save before the
		// caller reads settings back.
		settle();
	}

	/**
	 * Joins each spinner's selected item with one space and trims the trailing one. For example,
	 * start "9", "00", "AM" and end "5", "00", "PM" give "9 00 AM 5 00 PM".
	 */
	private static String shows(FeedActivity a, int... spinners) {
		String s = "";
		for (int id : spinners) {
			s += ((Spinner) a.findViewById(id)).getSelectedItem() + " ";
		}
		return s.trim();
	}

	private static void confirm(boolean yes) {
		// Presses a button on the most recently shown dialog, so it must follow the tap that
		// opened that dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
		settle();
	}

	@Test
	public void followerSeesFeedAndItsDeliveredYaks() throws Exception {
		AppRun.signedIn("own");
		String id = AppRun.feed("Birds");
		// Writes an 8x8 PNG and uploads it as the feed's avatar with a multipart PUT, giving the
		// screen a real image to show and to blur.
		File png = File.createTempFile("avatar", ".png");
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
		MultipartEntity avatar = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		avatar.addPart("avatar_image", new FileBody(png));
		PritenoUtilities.multiPartPost(PritenoApplication.getServerUrl() + "/api/v1/myfeeds/" + id
				+ ApiCipher.buildEncryptedAndEncodedQueryString(), avatar, "PUT");
		AppRun.yak(id, "", System.currentTimeMillis());
		AppRun.yak(id, "Dawn chorus", System.currentTimeMillis());
		// A yak with no time is not counted or listed for a follower, so the screen shows 2 yaks
		// of the 3 posted.
		AppRun.yak(id, "Not yet", null);
		AppRun.signedIn("sub");
		follow(id);

		FeedActivity a = open(id, false);
		assertEquals("Birds", text(a, R.id.feedDetailTitle));
		assertEquals("About Birds", text(a, R.id.feedDetailDesc));
		assertEquals("2", text(a, R.id.feedDetailYaks));
		assertEquals("1", text(a, R.id.feedDetailSubs));
		assertTrue(image(a, R.id.feedDetailAvatar) != R.drawable.ic_launcher);
		assertTrue(((ImageView) a.findViewById(R.id.feedDetailBlur)).getDrawable() instanceof BitmapDrawable);
		assertTrue(shown(a, R.id.feedDetailSubscribed));
		assertFalse(shown(a, R.id.feedDetailDelete));

		ListView list = (ListView) a.findViewById(R.id.feedDetailYakList);
		assertEquals(2, list.getCount());
		assertEquals("Dawn chorus", ((PackageItem) list.getItemAtPosition(0)).getSubject());
		// The yak posted with an empty subject is listed under the no_subject string.
		assertEquals(a.getString(R.string.no_subject), ((PackageItem) list.getItemAtPosition(1)).getSubject());
		assertTrue(((PackageItem) list.getItemAtPosition(0)).getTimeStamp().endsWith("ago"));
		// Peeking leaves the started intent in place, so AppRun.next can still bring up the
		// DeliveryActivity it names.
		list.performItemClick(null, 0, 0);
		assertTrue(shadowOf(a).peekNextStartedActivity().getBooleanExtra("isDrillDownView", false));
		DeliveryActivity d = AppRun.next(DeliveryActivity.class);
		settle();
		assertEquals("Dawn chorus", ((TextView) d.findViewById(R.id.textViewSubject)).getText().toString());
	}

	@Test
	@Config(qualifiers = "land")
	public void ownerWhoDoesNotFollowSeesOwnListInLandscape() throws Exception {
		AppRun.signedIn("own");
		String id = AppRun.feed("Owls");
		AppRun.yak(id, "Hoot", System.currentTimeMillis());
		AppRun.yak(id, "Draft", null);

		FeedActivity a = open(id, true);
		assertEquals(a.getString(R.string.my_feed_detail), a.getSupportActionBar().getTitle());
		// No avatar was uploaded for this feed, so the launcher icon stays.
		assertEquals(R.drawable.ic_launcher, image(a, R.id.feedDetailAvatar));
		assertTrue(shown(a, R.id.feedDetailSubscribe));
		assertTrue(shown(a, R.id.feedDetailDelete));
		assertTrue(shown(a, R.id.feedDetailBottom));
		ListView list = (ListView) a.findViewById(R.id.feedDetailYakList);
		assertEquals(2, list.getCount());
		// Unlike a follower, the owner also sees the undelivered "Draft", listed first and with an
		// empty timestamp.
		assertEquals("Draft", ((PackageItem) list.getItemAtPosition(0)).getSubject());
		assertEquals("", ((PackageItem) list.getItemAtPosition(1)).getTimeStamp());
	}

	@Test
	public void followOpensSettingsAndUnfollowAsksFirst() throws Exception {
		AppRun.signedIn("own");
		String id = AppRun.feed("Larks");
		AppRun.yak(id, "Song", System.currentTimeMillis());
		AppRun.signedIn("sub");

		FeedActivity a = open(id, false);
		assertTrue(shown(a, R.id.feedDetailSubscribe));
		// Until the account follows, both the yak list and the settings header stay hidden.
		assertFalse(shown(a, R.id.feedDetailYakList));
		assertFalse(shown(a, R.id.subSettingsHeader));
		// The click is not settled here, so stepUntil can stop while the subscribe request is
		// still in flight.
		a.findViewById(R.id.feedDetailSubscribe).performClick();
		AppRun.stepUntil(() -> shown(a, R.id.subSettingsOptions));
		// the panel opens before the subscription's settings have come: a switch does nothing yet
		a.findViewById(R.id.subSettingsEmailSwitch).performClick();
		settle();
		// The success toast ends with the feed's name.
		assertEquals(a.getString(R.string.subscribe_success) + " Larks", ShadowToast.getTextOfLatestToast());
		assertTrue(shown(a, R.id.feedDetailSubscribed));
		assertTrue(shown(a, R.id.subSettingsOptions));
		assertEquals(1, ((ListView) a.findViewById(R.id.feedDetailYakList)).getCount());
		assertEquals("1", text(a, R.id.feedDetailSubs));
		// The subscription id is found through the feed record, since this follow came from the
		// screen.
		String subId = AppRun.data("GET", "feeds/" + id, null).getJSONObject("subscription").getString("id");
		assertEquals(id, settings(subId).getString("content_feed_id"));

		tap(a, R.id.feedDetailSubscribed);
		// Declining the confirmation leaves the subscription and the Subscribed button in place.
		confirm(false);
		assertTrue(shown(a, R.id.feedDetailSubscribed));
		tap(a, R.id.feedDetailSubscribed);
		confirm(true);
		assertEquals(a.getString(R.string.unsub_success) + " Larks", ShadowToast.getTextOfLatestToast());
		assertTrue(shown(a, R.id.feedDetailSubscribe));
		assertFalse(shown(a, R.id.subSettingsHeader));
		// After the confirmed unfollow, the feed record carries no subscription.
		assertTrue(AppRun.data("GET", "feeds/" + id, null).isNull("subscription"));
	}

	@Test
	public void deliverySettingsArePutAndKept() throws Exception {
		AppRun.signedIn("own");
		String id = AppRun.feed("Wrens");
		AppRun.signedIn("sub");
		String phoneId = AppRun.phone("Home", AppRun.newNumber(), true, true);
		String subId = follow(id);

		FeedActivity a = open(id, false);
		// Tapping the header opens the delivery settings panel.
		tap(a, R.id.subSettingsHeader);
		tap(a, R.id.subSettingsEmailSwitch);
		assertEquals(R.drawable.switch_checked, image(a, R.id.subSettingsEmailSwitch));
		tap(a, R.id.subSettingsTextSwitch);
		tap(a, R.id.subSettingsCallSwitch);
		// The voice panel and its time spinners only become usable once calls are on.
		assertTrue(shown(a, R.id.voiceSettings));
		assertTrue(a.findViewById(R.id.subSettingsEndHour).isEnabled());
		// Hour positions start at "12", so position 5 is "5". With the end meridian at PM, the
		// stored end is 17:00:00, while the start keeps its 9:00 default.
		pick(a, R.id.subSettingsEndHour, 5);
		JSONObject s = settings(subId);
		assertTrue(s.getBoolean("has_email_subscription"));
		assertTrue(s.getBoolean("has_sms_subscription"));
		assertEquals(phoneId, s.getString("phone_for_sms_id"));
		assertTrue(s.getBoolean("has_voice_subscription"));
		assertEquals(phoneId, s.getString("phone_for_voice_id"));
		assertEquals("9:00:00 17:00:00", s.getJSONObject("call_window").getString("start_at") + " "
				+ s.getJSONObject("call_window").getString("end_at"));

		// Finishing and reopening proves the switches, phone and window are read back from the
		// server, not just kept in the views.
		a.finish();
		FeedActivity again = open(id, false);
		assertEquals(R.drawable.switch_checked, image(again, R.id.subSettingsTextSwitch));
		assertEquals(R.drawable.switch_checked, image(again, R.id.subSettingsCallSwitch));
		assertTrue(shown(again, R.id.smsSettings));
		// The text phone spinner selects the stored phone by its id.
		assertEquals(phoneId, ((PhoneDetailItem) ((Spinner) again.findViewById(R.id.subSettingsTextPhoneSpinner))
				.getSelectedItem()).getPhoneId());
		assertEquals("9 00 AM 5 00 PM", shows(again, R.id.subSettingsStartHour, R.id.subSettingsStartMinute,
				R.id.subSettingsStartMeridian, R.id.subSettingsEndHour, R.id.subSettingsEndMinute, R.id.subSettingsEndMeridian));
	}

	@Test
	public void textAndCallsNeedAnActivatedPhoneAndServerRefusalsShow() throws Exception {
		AppRun.signedIn("own");
		String id = AppRun.feed("Crows");
		AppRun.signedIn("sub");
		// This phone's last flag is false, and the call switch is refused for it.
		String phoneId = AppRun.phone("Home", AppRun.newNumber(), true, false);
		String subId = follow(id);

		FeedActivity a = open(id, false);
		tap(a, R.id.subSettingsHeader);
		tap(a, R.id.subSettingsCallSwitch);
		assertEquals(a.getString(R.string.must_enable_voice), ShadowToast.getTextOfLatestToast());
		// The refusal stores nothing and keeps the voice panel hidden.
		assertFalse(settings(subId).getBoolean("has_voice_subscription"));
		assertFalse(shown(a, R.id.voiceSettings));

		tap(a, R.id.subSettingsTextSwitch);
		// Turning text on picks the account's phone for text without a choice being made.
		assertEquals(phoneId, settings(subId).getString("phone_for_sms_id"));
		tap(a, R.id.subSettingsTextSwitch);
		assertFalse(settings(subId).getBoolean("has_sms_subscription"));
		AppRun.call("DELETE", "/api/v1/phones/" + phoneId, null);
		// The screen still holds the phone it loaded, so it sends the request. The toast then
		// carries the refusal text instead of a string resource, and nothing is turned on.
		tap(a, R.id.subSettingsTextSwitch);
		assertEquals("Please activate a phone for text messages before you turn them on.", ShadowToast.getTextOfLatestToast());
		assertFalse(settings(subId).getBoolean("has_sms_subscription"));

		// The new account has no phone, so the screen itself refuses text with must_enable_sms.
		AppRun.signedIn("new");
		String other = follow(id);
		FeedActivity b = open(id, false);
		tap(b, R.id.subSettingsHeader);
		tap(b, R.id.subSettingsTextSwitch);
		assertEquals(b.getString(R.string.must_enable_sms), ShadowToast.getTextOfLatestToast());
		assertFalse(settings(other).getBoolean("has_sms_subscription"));
	}

	@Test
	public void callWindowIsSentAsTheSpinnersShowIt() throws Exception {
		AppRun.signedIn("own");
		String id = AppRun.feed("Gulls");
		AppRun.signedIn("sub");
		String phoneId = AppRun.phone("Home", AppRun.newNumber(), true, true);
		String subId = follow(id);
		// calls turned on elsewhere: showing the settings here puts nothing back on its own
		AppRun.data("PUT", "subscriptions/" + subId, new JSONObject().put("has_voice_subscription", true)
				.put("phone_for_voice_id", phoneId));

		FeedActivity a = open(id, false);
		tap(a, R.id.subSettingsHeader);
		// The unset text phone is still "0" after the panel opens, so opening it wrote nothing
		// back.
		assertEquals("0", settings(subId).getString("phone_for_sms_id"));
		pick(a, R.id.subSettingsStartHour, 0);
		pick(a, R.id.subSettingsStartMinute, 1);
		pick(a, R.id.subSettingsEndHour, 0);
		pick(a, R.id.subSettingsEndMinute, 3);
		// Position 0 of an hour spinner is "12", and minute positions 1 and 3 are "15" and "45".
		// With the default AM start and PM end, this reads 12:15 AM to 12:45 PM.
		assertEquals("12 15 AM 12 45 PM", shows(a, R.id.subSettingsStartHour, R.id.subSettingsStartMinute,
				R.id.subSettingsStartMeridian, R.id.subSettingsEndHour, R.id.subSettingsEndMinute, R.id.subSettingsEndMeridian));
		JSONObject window = settings(subId).getJSONObject("call_window");
		// 12:15 AM is stored as 0:15:00 and 12:45 PM as 12:45:00, with no leading zero on the
		// hour.
		assertEquals("0:15:00", window.getString("start_at"));
		assertEquals("12:45:00", window.getString("end_at"));
		pick(a, R.id.subSettingsEndMeridian, 0);
		pick(a, R.id.subSettingsStartHour, 11);
		pick(a, R.id.subSettingsStartMeridian, 1);
		window = settings(subId).getJSONObject("call_window");
		// End meridian position 0 is AM, so the end becomes 0:45:00. Start hour 11 with meridian
		// position 1 (PM) gives 23:15:00, a window that crosses midnight and is stored as shown.
		assertEquals("23:15:00", window.getString("start_at"));
		assertEquals("0:45:00", window.getString("end_at"));
	}

	@Test
	public void shareAndOwnerDeletesAfterConfirming() throws Exception {
		AppRun.signedIn("own");
		String id = AppRun.feed("Terns");

		FeedActivity a = open(id, true);
		tap(a, R.id.feedDetailShare);
		Intent chooser = AppRun.nextIntent();
		// Sharing wraps a SEND intent in a chooser; the text is the feed's public link and the
		// subject starts with the feed name.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(PritenoApplication.getServerUrl() + "/f/" + id, share.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("Terns " + a.getString(R.string.feed_on_priteno), share.getStringExtra(Intent.EXTRA_SUBJECT));

		tap(a, R.id.feedDetailDelete);
		confirm(false);
		// Declining keeps the screen open and the feed stored.
		assertFalse(a.isFinishing());
		tap(a, R.id.feedDetailDelete);
		confirm(true);
		assertEquals("Your feed Terns has been deleted.", ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
		// Confirming removes the owner's only feed, so the myfeeds list comes back empty.
		assertEquals(0, AppRun.data("GET", "myfeeds", null).getJSONArray("feeds").length());
	}

	@Test
	public void yakMenuAndBack() throws Exception {
		AppRun.signedIn("own");
		String id = AppRun.feed("Kites");

		FeedActivity a = open(id, false);
		// The yak menu item opens YakActivity.
		shadowOf(a).clickMenuItem(R.id.action_yak);
		AppRun.next(YakActivity.class);
		a.onBackPressed();
		Intent main = AppRun.nextIntent();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		// Back from a plain open starts MainActivity with showSubs set and finishes this screen.
		assertTrue(main.getBooleanExtra("showSubs", false));
		assertTrue(a.isFinishing());

		FeedActivity drill = open(id, true);
		drill.onBackPressed();
		assertNull(AppRun.nextIntent());
		assertTrue(drill.isFinishing());
	}

	@Test
	public void aFeedThatNoLongerExistsLeadsToMain() throws Exception {
		AppRun.signedIn("own");
		String id = AppRun.feed("Gone");
		// The feed is deleted before the screen opens, so its first load fails.
		AppRun.call("DELETE", "/api/v1/myfeeds/" + id, null);

		FeedActivity a = open(id, false);
		assertEquals("This feed is not available.", ShadowToast.getTextOfLatestToast());
		AppRun.next(MainActivity.class);
		assertTrue(a.isFinishing());

		// An intent with no feedId also sends the user to MainActivity.
		FeedActivity none = Robolectric.buildActivity(FeedActivity.class).setup().get();
		settle();
		AppRun.next(MainActivity.class);
		assertTrue(none.isFinishing());
	}
}
