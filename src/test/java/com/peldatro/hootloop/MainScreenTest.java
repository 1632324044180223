/*
 * Drives the main screen against the server that AppRun starts once for the class, under
 * Robolectric. Each test signs users in and seeds feeds, yaks and subscriptions through the
 * server's JSON API, then builds MainActivity and acts on it as taps would. The helpers have
 * separate jobs: call and AppRun shape server state, main builds the activity, row and click make
 * adapter rows and fire item clicks, list waits for an expected row count, and started checks
 * which activity the app launched next. AppRun.as and user switch which signed-in user the
 * following requests act for.
 */
package com.peldatro.hootloop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.PushService;
import com.priteno.FeedActivity;
import com.priteno.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@BeforeClass
	public static void startServer() {
		// Every test in the class shares this one server, and each signs in its own user under a
		// distinct prefix.
		AppRun.server();
	}

	// ---- helpers: users, feeds and yaks made through the server; rows and picks as a tap makes them

	private static JSONObject call(String method, String path, Object... kv) {
		// kv holds alternating keys and values. For example, call("POST", "/api/v1/subscriptions",
		// "content_feed_id", feed) sends {"content_feed_id": feed}. With no pairs the body passed
		// is null, not an empty object. An odd-length kv makes kv[i + 1] throw, and that is
		// wrapped like any other failure.
		try {
			JSONObject body = new JSONObject();
			for (int i = 0; i < kv.length; i += 2) {
				body.put((String) kv[i], kv[i + 1]);
			}
			return AppRun.call(method, path, kv.length == 0 ? null : body);
		} catch (Exception e) {
			// Rethrown unchecked so that call can run inside waitFor lambdas without throws
			// clauses.
			throw new RuntimeException(e);
		}
	}

	/** Signs a new user in; answers what signs them in again. */
	private static String[] user(String prefix) {
		// Tests pass the returned array to AppRun.as to switch back, and read element 0 as the
		// user name.
		AppRun.signedIn(prefix);
		return AppRun.me();
	}

	private static int count(String list) throws Exception {
		// The list path doubles as the JSON key after its last slash. For example,
		// "packages/drafts" fetches /api/v1/packages/drafts and counts data.drafts.
		return call("GET", "/api/v1/" + list).getJSONObject("data").getJSONArray(list.replaceAll(".*/", "")).length();
	}

	/**
	 * setup() runs the activity to the resumed state. extra is put only when non-null, so
	 * main(null, false) is a plain launch and main("fromSent", true) passes fromSent=true.
	 */
	private static ActivityController<MainActivity> main(String extra, boolean value) {
		Intent i = new Intent(PritenoApplication.getInstance(), MainActivity.class);
		if (extra != null) {
			i.putExtra(extra, value);
		}
		return Robolectric.buildActivity(MainActivity.class, i).setup();
	}

	private static void idle() {
		// Runs the main looper's pending tasks, so posted UI work such as a dialog button's effect
		// has happened before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Fragment shown(MainActivity main) {
		// The fragment in content_frame is the section that is currently shown.
		return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** Picks a drawer entry as a tap on its row does, and waits for the section to load. */
	private static Fragment pick(MainActivity main, int position) {
		ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
		click(drawer, position);
		AppRun.waitFor(AppRun::answered);
		return shown(main);
	}

	private static View row(AdapterView<?> list, int position) {
		// Asks the adapter for a new row with no view to reuse. The test sees what the adapter
		// binds for that position without relying on the list's laid-out children. Clicks on the
		// row's subviews run whatever listeners the adapter attached.
		return list.getAdapter().getView(position, null, (ViewGroup) list);
	}

	private static void click(AdapterView<?> list, int position) {
		// performItemClick hands the row, its position and its adapter id to the list's item-click
		// listener, as a tap on that row would.
		list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
	}

	private static ListView list(MainActivity main, int id, int rows) {
		ListView list = (ListView) main.findViewById(id);
		// Waits for both an adapter and an exact count, so callers pass the number of rows they
		// expect. A different count keeps the wait from ending.
		AppRun.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
		return list;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Answers the dialog now showing with its positive or negative button. */
	private static void answer(boolean yes) {
		// Only the most recently created AlertDialog is reached. A test with two dialogs open must
		// keep the earlier one itself.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
	}

	private static Intent started(Class<?> c) {
		// Waits until a started activity is queued, then AppRun.nextIntent takes it. Intents must
		// therefore be consumed in the order the app started them, since the class name is
		// compared.
		AppRun.waitFor(() -> shadowOf(PritenoApplication.getInstance()).peekNextStartedActivity() != null);
		Intent i = AppRun.nextIntent();
		assertEquals(c.getName(), i.getComponent().getClassName());
		return i;
	}

	// ---- 1. drawer

	@Test
	public void launcherLandsOnInboxAndDrawerReachesEverySection() {
		user("dee");
		MainActivity main = main(null, false).get();
		assertTrue(shown(main) instanceof InboxFragment);
		assertEquals("Inbox", main.getTitle().toString());
		// The arrays are indexed by drawer position. Position 5 holds null in both because it
		// opens the FAQ dialog instead of replacing the fragment.
		Class<?>[] sections = {InboxFragment.class, MyFeedsFragment.class, MyYaksFragment.class,
				FollowingFragment.class, SearchFragment.class, null, PreferencesFragment.class};
		String[] titles = {"Inbox", "My Feeds", "My Yaks", "Following", "Search", null, "Settings"};
		// Visits 1 to 4 and 6, and 0 last, so going back to Inbox from another section is checked
		// as well.
		for (int p : new int[] {1, 2, 3, 4, 6, 0}) {
			assertEquals(sections[p], pick(main, p).getClass());
			assertEquals(titles[p], main.getTitle().toString());
		}
		// Picking FAQ leaves the Inbox shown, because the loop ended on position 0.
		assertTrue(pick(main, 5) instanceof InboxFragment);
		assertEquals("FAQ", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		shadowOf(main).clickMenuItem(R.id.action_yak);
		started(YakActivity.class);
		// Each launch extra picks a starting section. showSubs opens Following, while fromSched
		// and fromSent open My Yaks with the matching child fragment in myYaksFragContainer.
		assertTrue(shown(main("showSubs", true).get()) instanceof FollowingFragment);
		MainActivity sched = main("fromSched", true).get();
		assertTrue(shown(sched).getChildFragmentManager().findFragmentById(R.id.myYaksFragContainer) instanceof MyScheduledYaksFragment);
		MainActivity sent = main("fromSent", true).get();
		assertTrue(shown(sent).getChildFragmentManager().findFragmentById(R.id.myYaksFragContainer) instanceof MySentYaksFragment);
	}

	// ---- 2. inbox

	@Test
	public void inboxNewestAndUnreadTabsOpenADeliveryAndA401SignsOut() throws Exception {
		String[] owner = user("ola");
		String feed = AppRun.feed("Dawn Chorus");
		String[] reader = user("rea");
		call("POST", "/api/v1/subscriptions", "content_feed_id", feed);
		AppRun.as(owner);
		long now = System.currentTimeMillis();
		// The sent times are one minute apart, and the inbox lists newest first, so row 0 is
		// "newer".
		AppRun.yak(feed, "older", now - 60000);
		String newer = AppRun.yak(feed, "newer", now);
		AppRun.as(reader);
		ActivityController<MainActivity> c = main(null, false);
		ListView list = list(c.get(), R.id.listV_main, 2);
		assertEquals("newer", text(row(list, 0), R.id.subject));
		// The unread tab also shows both yaks before either one is opened.
		c.get().findViewById(R.id.unreadButton).performClick();
		list(c.get(), R.id.listV_main, 2);

		// Tapping row 0 hands the delivery id on. Once DeliveryActivity has loaded that delivery's
		// text, the inbox reloads on resume and the unread tab drops to the one unopened yak.
		click(list, 0);
		assertEquals(newer, started(DeliveryActivity.class).getStringExtra("delId"));
		DeliveryActivity d = Robolectric.buildActivity(DeliveryActivity.class,
				new Intent().putExtra("delId", newer)).setup().get();
		AppRun.waitFor(() -> "Text of newer".equals(((TextView) d.findViewById(R.id.textViewText)).getText().toString()));
		c.pause().resume();
		list(c.get(), R.id.listV_main, 1);
		assertEquals("older", text(row(list, 0), R.id.subject));
		// Newest shows both yaks again. The unread marker is hidden on the opened newer row and
		// still visible on the older row.
		c.get().findViewById(R.id.newestButton).performClick();
		list(c.get(), R.id.listV_main, 2);
		assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.unread).getVisibility());
		assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.unread).getVisibility());

		// With a bad token, the reload on resume must send the app to LoggedOutActivity and leave
		// the stored token empty.
		PritenoApplication.getInstance().setAuthToken("expired");
		c.pause().resume();
		started(LoggedOutActivity.class);
		assertEquals("", PritenoApplication.getInstance().getAuthToken());
	}

	// ---- 3. my feeds

	/** The views of a row that carry the given id, in layout order. */
	private static List<View> withId(View v, int id, List<View> found) {
		// Walks depth first with the parent before its children, so found keeps layout order. The
		// row gives several views the feed's numeric id, which is why the caller parses the feed
		// id as an int.
		if (v.getId() == id) {
			found.add(v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			withId(((ViewGroup) v).getChildAt(i), id, found);
		}
		return found;
	}

	@Test
	public void myFeedsRowsCreateAYakEditShareAndOpenAndTheCreateButton() throws Exception {
		user("fen");
		String feed = AppRun.feed("Harbour Bells");
		MainActivity main = main(null, false).get();
		assertTrue(pick(main, 1) instanceof MyFeedsFragment);
		ListView list = list(main, R.id.listOwners, 1);
		View row = row(list, 0);
		assertEquals("Harbour Bells", text(row, R.id.meFeedTitle));
		// Index 0 is the header image, 1 starts a yak for the feed, and 2 edits the feed. The
		// clicks below depend on this order.
		List<View> parts = withId(row, Integer.parseInt(feed), new ArrayList<View>());
		ImageView header = (ImageView) parts.get(0);
		// The header shows the launcher icon resource.
		assertEquals(R.drawable.ic_launcher, shadowOf(header.getDrawable()).getCreatedFromResId());

		parts.get(1).performClick();
		Intent yak = started(YakActivity.class);
		assertEquals(feed, yak.getStringExtra("feedId"));
		assertEquals("Harbour Bells", yak.getStringExtra("feedTitle"));
		parts.get(2).performClick();
		CreateFeedItem edited = (CreateFeedItem) started(CreateFeedActivity.class).getSerializableExtra("feed");
		assertEquals(feed, edited.getFeedId());
		assertEquals("Harbour Bells", edited.getTitle());
		row.findViewById(R.id.meFeedShareFeed).performClick();
		// Share is checked without started(). The launched intent carries the share intent under
		// EXTRA_INTENT, as a chooser does, and its text ends in the feed's /f/ path.
		Intent share = AppRun.nextIntent().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/f/" + feed));
		header.performClick();
		Intent open = started(FeedActivity.class);
		assertEquals(feed, open.getStringExtra("feedId"));
		// isOwner is true because the signed-in user made this feed.
		assertTrue(open.getBooleanExtra("isOwner", false));

		main.findViewById(R.id.myfeeds_create).performClick();
		started(CreateFeedActivity.class);
	}

	// ---- 4. my yaks

	@Test
	public void sentYaksOpenAndRecallTheChosenOneAfterConfirmation() throws Exception {
		String[] owner = user("sam");
		String feed = AppRun.feed("Night Trains");
		user("sid");
		call("POST", "/api/v1/subscriptions", "content_feed_id", feed);
		AppRun.as(owner);
		long now = System.currentTimeMillis();
		// Sent one minute apart, so the sent list shows newer in row 0 and older in row 1.
		String older = AppRun.yak(feed, "older", now - 60000), newer = AppRun.yak(feed, "newer", now);
		MainActivity main = main("fromSent", true).get();
		ListView list = list(main, R.id.sentYakList, 2);
		click(list, 0);
		Intent open = started(DeliveryActivity.class);
		assertEquals(newer, open.getStringExtra("delId"));
		assertTrue(open.getBooleanExtra("isSent", false));

		// This is the recall button of row 1, the older yak. Declining its question changes
		// nothing, and clicking it again leaves a second question open.
		View recall = row(list, 1).findViewById(R.id.sentYakRecall);
		recall.performClick();
		answer(false);
		// the older yak's question stays open while the newer one is recalled
		recall.performClick();
		// Kept aside because answer() only reaches the latest dialog, which is about to be the
		// newer yak's.
		AlertDialog olderAsked = ShadowAlertDialog.getLatestAlertDialog();
		row(list, 0).findViewById(R.id.sentYakRecall).performClick();
		answer(true);
		list(main, R.id.sentYakList, 1);
		assertEquals("older", text(row(list, 0), R.id.sentYakSubject));
		// A recalled yak's package no longer loads from the server.
		assertFalse(call("GET", "/api/v1/packages/" + newer).getBoolean("success"));
		// Confirming the older yak's question after the list has shrunk still recalls the older
		// yak. The recall is tied to the yak chosen, not to a list position.
		olderAsked.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		list(main, R.id.sentYakList, 0);
		assertFalse(call("GET", "/api/v1/packages/" + older).getBoolean("success"));

		// signed out elsewhere, the user leaves My Yaks before the server answers
		PritenoApplication.getInstance().setAuthToken("expired");
		// The screen is destroyed while the server is slowed, and the test then waits for the late
		// answer. The test passes as long as an answer arriving after destroy raises nothing.
		AppRun.slowServer(() -> main("fromSent", true).pause().stop().destroy());
		AppRun.waitFor(AppRun::answered);
	}

	@Test
	public void scheduledYaksFallIntoTodayTomorrowAcrossAMonthEndAndLaterThenOpenAndEdit() throws Exception {
		user("tia");
		String feed = AppRun.feed("Tide Tables");
		// The dates are a year ahead, so each yak is still scheduled when it is created, and the
		// clock is pinned to 10:00 on that December 31.
		int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
		Calendar today = new GregorianCalendar(year, Calendar.DECEMBER, 31, 10, 0);
		AppRun.yak(feed, "dusk", new GregorianCalendar(year, Calendar.DECEMBER, 31, 18, 0).getTimeInMillis());
		String dawn = AppRun.yak(feed, "dawn", new GregorianCalendar(year + 1, Calendar.JANUARY, 1, 9, 0).getTimeInMillis());
		String later = AppRun.yak(feed, "later", new GregorianCalendar(year + 1, Calendar.JANUARY, 2, 9, 0).getTimeInMillis());
		// the device's clock reads the last day of a month (and year); the fragment asks Calendar.getInstance()
		try (MockedStatic<Calendar> clock = Mockito.mockStatic(Calendar.class, Mockito.CALLS_REAL_METHODS)) {
			// Each call gets its own clone, so the fragment cannot move the shared today.
			// CALLS_REAL_METHODS keeps the other Calendar statics real.
			clock.when(Calendar::getInstance).thenAnswer(i -> today.clone());
			MainActivity main = main("fromSched", true).get();
			// Six rows: a header for Today, Tomorrow and Future, each followed by its one yak.
			// Dawn, on January 1 of the following year, counts as Tomorrow across both the month
			// end and the year end.
			ListView list = list(main, R.id.schedYakTodayList, 6);
			String[] shown = {"Today", "dusk", "Tomorrow", "dawn", "Future", "later"};
			for (int i = 0; i < 6; i++) {
				Object item = list.getItemAtPosition(i);
				assertEquals(shown[i], item instanceof YakItem ? ((YakItem) item).getSubject() : item);
				// Headers are plain strings and disabled; yaks are YakItem and enabled, so exactly
				// the odd positions are enabled.
				assertEquals(i % 2 == 1, list.getAdapter().isEnabled(i));
			}
			// The 9:00 dawn yak's time is shown in 12-hour form.
			assertEquals("9:00 AM", text(row(list, 3), R.id.schedYakTime));
			click(list, 3);
			Intent open = started(DeliveryActivity.class);
			assertEquals(dawn, open.getStringExtra("delId"));
			assertTrue(open.getBooleanExtra("fromSched", false));

			// Editing a scheduled yak asks first. Confirming opens YakActivity with the whole
			// YakItem, including its text.
			row(list, 5).findViewById(R.id.schedYakEdit).performClick();
			answer(true);
			YakItem edited = (YakItem) started(YakActivity.class).getSerializableExtra("yak");
			assertEquals(later, edited.getPackageId());
			assertEquals("Text of later", edited.getText());
		}
		// Outside the mocked clock, a bad token must still leave the progress bar hidden once the
		// server has answered.
		PritenoApplication.getInstance().setAuthToken("expired");
		MainActivity out = main("fromSched", true).get();
		AppRun.waitFor(AppRun::answered);
		assertEquals(View.GONE, out.findViewById(R.id.progressBarSchedYaks).getVisibility());
	}

	@Test
	public void draftsEditAndDeleteAfterConfirmationUntilNoneAreLeft() throws Exception {
		user("dot");
		String feed = AppRun.feed("Garden Notes");
		// Created with a null time, these yaks appear in the drafts list.
		String first = AppRun.yak(feed, "first", null), second = AppRun.yak(feed, "second", null);
		MainActivity main = main(null, false).get();
		pick(main, 2);
		main.findViewById(R.id.myYaksDraft).performClick();
		idle();
		// Row 0 is "second", the draft made last.
		ListView list = list(main, R.id.draftYakList, 2);
		row(list, 0).findViewById(R.id.draftYakEditAction).performClick();
		YakItem edited = (YakItem) started(YakActivity.class).getSerializableExtra("yak");
		assertEquals(second, edited.getPackageId());
		assertEquals("Text of second", edited.getText());

		View delete = row(list, 1).findViewById(R.id.draftYakDeleteAction);
		delete.performClick();
		answer(false);
		// Declining leaves both rows in place.
		assertEquals(2, list.getAdapter().getCount());
		delete.performClick();
		answer(true);
		// The row leaves the adapter right after confirming, while the server-side delete is
		// waited for separately below.
		assertEquals("second", text(row(list, 0), R.id.draftYakSubject));
		AppRun.waitFor(() -> !call("GET", "/api/v1/packages/" + first).optBoolean("success"));
		assertEquals(1, count("packages/drafts"));
		row(list, 0).findViewById(R.id.draftYakDeleteAction).performClick();
		answer(true);
		// Deleting the last draft shows the no_drafts view.
		assertEquals(View.VISIBLE, main.findViewById(R.id.no_drafts).getVisibility());
		AppRun.waitFor(() -> !call("GET", "/api/v1/packages/" + second).optBoolean("success"));
	}

	// ---- 5. following and search

	private static boolean follows(String feed) throws Exception {
		// Matches the title as it appears in the serialized JSON of the subscribed feeds, so the
		// check goes by title rather than id.
		return call("GET", "/api/v1/feeds/subscribed").toString().contains("\"title\":\"" + feed + "\"");
	}

	/** Taps a row's follow toggle (answering the unfollow question) and waits for the row to turn. */
	private static void toggle(ListView list, boolean confirm, String becomes) {
		// Only row 0 is tapped. Unfollowing asks for confirmation and following does not, so
		// confirm is true only when the row shows subscribed.
		TextView t = (TextView) row(list, 0).findViewById(R.id.followingToggle);
		t.performClick();
		if (confirm) {
			answer(true);
		}
		// Waits on the very TextView that was clicked, so the click handler must change that view
		// itself.
		AppRun.waitFor(() -> t.getText().toString().equals(becomes));
	}

	@Test
	public void followingListTogglesTheSubscriptionAndTheGearOpensTheFeed() throws Exception {
		user("gil");
		String feed = AppRun.feed("Canal Walks");
		user("gus");
		call("POST", "/api/v1/subscriptions", "content_feed_id", feed);
		MainActivity main = main(null, false).get();
		assertTrue(pick(main, 3) instanceof FollowingFragment);
		ListView list = list(main, R.id.followingList, 1);
		View row = row(list, 0);
		assertEquals("Canal Walks", text(row, R.id.followingTitle));
		String following = main.getString(R.string.subscribed), follow = main.getString(R.string.subscribe);
		assertEquals(following, text(row, R.id.followingToggle));
		toggle(list, true, follow);
		assertFalse(follows("Canal Walks"));
		// While unfollowed, the settings gear is hidden.
		assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.followingSettings).getVisibility());
		toggle(list, false, following);
		assertTrue(follows("Canal Walks"));

		// After following again, the gear opens FeedActivity for the feed.
		row(list, 0).findViewById(R.id.followingSettings).performClick();
		assertEquals(feed, started(FeedActivity.class).getStringExtra("feedId"));
	}

	/**
	 * Types the words, starts the search, and returns the result list only after search_progress
	 * is gone.
	 */
	private static ListView search(MainActivity main, String words) {
		((EditText) main.findViewById(R.id.search_query)).setText(words);
		main.findViewById(R.id.search_button).performClick();
		AppRun.waitFor(() -> main.findViewById(R.id.search_progress).getVisibility() == View.GONE);
		return (ListView) main.findViewById(R.id.search_results);
	}

	@Test
	public void searchFindsFeedsByWordsOfTheirTitleAndFollowsThem() throws Exception {
		user("hal");
		String feed = AppRun.feed("Quiet Harbour Mornings");
		AppRun.feed("Loud City Nights");
		user("hay");
		ActivityController<MainActivity> c = main(null, false);
		MainActivity main = c.get();
		assertTrue(pick(main, 4) instanceof SearchFragment);
		// The partial words "harbour morn" match Quiet Harbour Mornings and not Loud City Nights.
		ListView list = search(main, "harbour morn");
		assertEquals(1, list.getCount());
		assertEquals("Quiet Harbour Mornings", text(row(list, 0), R.id.followingTitle));
		toggle(list, false, main.getString(R.string.subscribed));
		assertTrue(follows("Quiet Harbour Mornings"));
		click(list, 0);
		assertEquals(feed, started(FeedActivity.class).getStringExtra("feedId"));
		// unfollowed on the feed's screen: back on the results, the row shows it
		c.pause().stop();
		// Takes the subscription id of the first followed feed, the one just followed.
		String sub = call("GET", "/api/v1/feeds/subscribed").getJSONObject("data").getJSONArray("feeds")
				.getJSONObject(0).getJSONObject("subscription").getString("id");
		call("DELETE", "/api/v1/subscriptions/" + sub);
		c.restart().resume();
		AppRun.waitFor(() -> text(row(list, 0), R.id.followingToggle).equals(main.getString(R.string.subscribe)));
		toggle(list, false, main.getString(R.string.subscribed));

		// A new search shows the followed state the server now holds.
		assertEquals(main.getString(R.string.subscribed), text(row(search(main, "mornings"), 0), R.id.followingToggle));
		// With no match the list is empty and search_none is shown.
		assertEquals(0, search(main, "nothing like it").getCount());
		assertEquals(View.VISIBLE, main.findViewById(R.id.search_none).getVisibility());
	}

	// ---- 6. settings

	/** Taps a preference's row in the settings list. */
	private static void tap(Fragment settings, String key) {
		// The fragment's view is its ListView. The row is found by the identity of the Preference
		// object, and an absent key fails with the key as the message.
		ListView list = (ListView) settings.getView();
		Preference p = ((PreferencesFragment) settings).findPreference(key);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == p) {
				click(list, i);
				idle();
				return;
			}
		}
		throw new AssertionError(key);
	}

	@Test
	public void settingsShowTheAccountAndLeadToEachPlaceThePushToggleAndLogOut() throws Exception {
		String name = user("ivy")[0];
		MainActivity main = main(null, false).get();
		PreferencesFragment settings = (PreferencesFragment) pick(main, 6);
		// The summaries fill in after the account loads. The email is the user's name at
		// example.com, and the time zone is whatever the server's account reports.
		AppRun.waitFor(() -> name.equals(String.valueOf(settings.findPreference("user_name").getSummary())));
		assertEquals(name + "@example.com", settings.findPreference("user_email").getSummary().toString());
		assertEquals(call("GET", "/api/v1/account").getJSONObject("data").getJSONObject("account")
				.getString("time_zone"), settings.findPreference("user_time_zone").getSummary().toString());

		// Each key opens its own activity. tos and privacy both open WebViewActivity and are told
		// apart by the url extra.
		Object[][] places = {{"change_username", ChangeUsernameActivity.class}, {"change_email", ChangeEmailActivity.class},
				{"change_password", ChangePasswordActivity.class}, {"manage_phones", ManagePhonesActivity.class},
				{"tos", WebViewActivity.class}, {"privacy", WebViewActivity.class}};
		for (Object[] place : places) {
			tap(settings, (String) place[0]);
			Intent i = started((Class<?>) place[1]);
			if (place[1] == WebViewActivity.class) {
				assertTrue(i.getStringExtra("url").contains(place[0].equals("tos") ? "terms" : "privacy"));
			}
		}

		// Subscribing to user_ plus the name first lets the toggle be seen turning the channel off
		// and then on again.
		String channel = "user_" + name;
		PushService.subscribe(main, channel, MainActivity.class);
		tap(settings, "push_notification");
		assertFalse(PushService.getSubscriptions(main).contains(channel));
		tap(settings, "push_notification");
		assertTrue(PushService.getSubscriptions(main).contains(channel));

		tap(settings, "log_out");
		// log_out sets CLEAR_TASK on the LoggedOutActivity intent, empties the token, drops the
		// push channel and finishes MainActivity.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, started(LoggedOutActivity.class).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
		assertEquals("", PritenoApplication.getInstance().getAuthToken());
		assertFalse(PushService.getSubscriptions(main).contains(channel));
		assertTrue(main.isFinishing());
	}

	@Test
	public void deactivationAfterConfirmationClosesTheAccountForGood() throws Exception {
		String name = user("jon")[0];
		MainActivity main = main(null, false).get();
		Fragment settings = pick(main, 6);
		tap(settings, "deactivate_account");
		// Declining keeps the account, and a status of 200 shows it still answers.
		answer(false);
		assertEquals(200, call("GET", "/api/v1/account").getInt("status"));
		tap(settings, "deactivate_account");
		answer(true);
		// Confirming finishes the screen, shows the acct_deactivated toast and signs out. Logging
		// in again with the password secret1 must then fail.
		AppRun.waitFor(() -> main.isFinishing());
		assertEquals(main.getString(R.string.acct_deactivated), ShadowToast.getTextOfLatestToast());
		started(LoggedOutActivity.class);
		assertEquals("", PritenoApplication.getInstance().getAuthToken());
		JSONObject session = call("POST", "/api/v1/users/sessions", "user",
				new JSONObject().put("login", name).put("password", "secret1"));
		assertFalse(session.getBoolean("success"));
	}
}
