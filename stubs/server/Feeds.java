// Stand-in for the app's REST server (and the phone network), kept in memory: feeds with their
// uploaded avatar and audio header, their short URL pages, and subscriptions to them.
package server;

import static server.StubServer.fail;
import static server.StubServer.o;
import static server.StubServer.ok;

import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

class Feeds {

	static final class Feed {
		int id;
		StubServer.User owner;
		String title, description = "", shortTitle = "", avatar, blur;
		boolean published;
		StubServer.Audio audio;
		long updatedAt;
	}

	static final class Sub {
		int id;
		StubServer.User user;
		Feed feed;
		boolean voice, sms, email;
		Phones.Phone voicePhone, smsPhone;
		String start = "9:00:00", end = "21:00:00";
	}

	static final Map<Integer, Feed> feeds = new LinkedHashMap<>();
	static final Map<Integer, Sub> subs = new LinkedHashMap<>();

	static JSONObject handle(StubServer.Req r) {
		if (r.is("GET", "myfeeds")) {
			List<JSONObject> l = new ArrayList<>();
			for (Feed f : feeds.values()) {
				if (f.owner == r.user) {
					l.add(json(f, r.user));
				}
			}
			return ok("", "feeds", StubServer.list(l));
		}
		if (r.is("POST", "myfeeds")) {
			Feed f = new Feed();
			f.owner = r.user;
			if (r.str("title") == null) {
				throw fail("Please give your feed a title.");
			}
			apply(f, r);
			f.id = StubServer.nextId++;
			feeds.put(f.id, f);
			return ok("Your feed " + f.title + " has been created.", "feed", json(f, r.user));
		}
		if (r.is("GET", "myfeeds/*")) {
			Feed f = mine(r);
			JSONObject j = json(f, r.user);
			put(j, "packages", StubServer.list(Packages.ofFeed(f)));
			return ok("", "feed", j);
		}
		if (r.is("PUT", "myfeeds/*")) {
			Feed f = mine(r);
			apply(f, r);
			return ok("Your feed " + f.title + " has been updated.", "feed", json(f, r.user));
		}
		if (r.is("DELETE", "myfeeds/*/remove_audio")) {
			Feed f = mine(r);
			f.audio = null;
			f.updatedAt = System.currentTimeMillis();
			return ok("The audio header of " + f.title + " has been removed.", "feed", json(f, r.user));
		}
		if (r.is("GET", "feeds/subscribed") || r.is("GET", "feeds/search")) {
			boolean search = r.seg[1].equals("search");
			String[] words = StubServer.trim(r.query.get("query")).toLowerCase().split("\\s+");
			List<JSONObject> l = new ArrayList<>();
			for (Feed f : feeds.values()) {
				Sub s = subOf(r.user, f);
				if (search ? visible(f, r.user) && matches(f.title, words) : s != null) {
					l.add(o("subscription", s == null ? null : o("id", s.id), "feed", json(f, r.user)));
				}
			}
			return ok("", "feeds", StubServer.list(l));
		}
		if (r.is("GET", "feeds/*")) {
			Feed f = visible(r, r.id());
			List<Packages.Pack> sent = new ArrayList<>();
			for (Packages.Pack p : Packages.packs.values()) {
				if (p.feed == f && p.sent()) {
					sent.add(p);
				}
			}
			sent.sort(Comparator.comparingLong((Packages.Pack p) -> -p.publishedAt));
			List<JSONObject> l = new ArrayList<>();
			for (Packages.Pack p : sent) {
				l.add(o("package", Packages.json(p), "delivery", o("published_at", StubServer.iso(p.publishedAt))));
			}
			JSONObject j = json(f, r.user);
			put(j, "packages", StubServer.list(l));
			Sub s = subOf(r.user, f);
			return ok("", "subscription", s == null ? null : o("id", s.id), "feed", j);
		}
		if (r.is("POST", "subscriptions")) {
			String id = r.str("content_feed_id");
			Feed f = visible(r, id == null || !id.matches("\\d+") ? -1 : Integer.parseInt(id));
			if (subOf(r.user, f) != null) {
				throw fail("You already follow " + f.title + ".");
			}
			Sub s = new Sub();
			s.id = StubServer.nextId++;
			s.user = r.user;
			s.feed = f;
			subs.put(s.id, s);
			return ok("You now follow " + f.title + ".", "subscription", json(s));
		}
		if (r.is("GET", "subscriptions/*")) {
			return ok("", "subscription", json(sub(r)));
		}
		if (r.is("PUT", "subscriptions/*")) {
			Sub s = sub(r);
			settings(s, r);
			return ok("Your settings for " + s.feed.title + " are saved.", "subscription", json(s));
		}
		if (r.is("DELETE", "subscriptions/*")) {
			Sub s = sub(r);
			subs.remove(s.id);
			return ok("You no longer follow " + s.feed.title + ".");
		}
		if (r.is("DELETE", "myfeeds/*")) {
			Feed f = mine(r);
			feeds.remove(f.id);
			subs.values().removeIf(s -> s.feed == f);
			Packages.removeFeed(f);
			return ok("Your feed " + f.title + " has been deleted.");
		}
		return null;
	}

	/** Takes the multipart (or JSON) fields of a create or update. */
	static void apply(Feed f, StubServer.Req r) {
		String title = r.str("title");
		if (title != null && title.trim().isEmpty()) {
			throw fail("Please give your feed a title.");
		}
		// the app tells its own feeds apart by title (CreateFeedActivity.feedCreated)
		for (Feed other : feeds.values()) {
			if (title != null && other != f && other.owner == r.user && other.title.equalsIgnoreCase(title.trim())) {
				throw fail("You already have a feed called \"" + other.title + "\".");
			}
		}
		if (title != null) {
			f.title = title.trim();
		}
		if (r.str("description") != null) {
			f.description = r.str("description").trim();
		}
		if (r.str("is_published") != null) {
			f.published = StubServer.bool(r.body, "is_published");
		}
		if (r.str("short_title") != null) {
			f.shortTitle = r.str("short_title").trim();
		}
		if (r.files.containsKey("avatar_image")) {
			f.avatar = StubServer.store(r.files.get("avatar_image"));
			f.blur = StubServer.store(blur(r.files.get("avatar_image")));
		}
		// after the slow blur, so that the audio's processing time starts with the answer
		if (r.files.containsKey("uploader")) {
			f.audio = StubServer.audio(r.files.get("uploader"));
		}
		f.updatedAt = System.currentTimeMillis();
	}

	static Feed mine(StubServer.Req r) {
		Feed f = feeds.get(r.id());
		if (f == null || f.owner != r.user) {
			throw fail("This feed was not found among your feeds.");
		}
		return f;
	}

	static Feed visible(StubServer.Req r, int id) {
		Feed f = feeds.get(id);
		if (!visible(f, r.user)) {
			throw fail("This feed is not available.");
		}
		return f;
	}

	static boolean visible(Feed f, StubServer.User me) {
		return f != null && f.owner.active && (f.published || f.owner == me);
	}

	/** Every word of the query starts a word of the title. */
	static boolean matches(String title, String[] words) {
		for (String w : words) {
			if (!(" " + title.toLowerCase().replaceAll("[^\\p{L}\\p{N}]+", " ")).contains(" " + w)) {
				return false;
			}
		}
		return true;
	}

	static Sub subOf(StubServer.User u, Feed f) {
		for (Sub s : subs.values()) {
			if (s.user == u && s.feed == f) {
				return s;
			}
		}
		return null;
	}

	static Sub sub(StubServer.Req r) {
		Sub s = subs.get(r.id());
		if (s == null || s.user != r.user) {
			throw fail("This subscription was not found.");
		}
		return s;
	}

	/** Takes the delivery settings of a PUT; a channel that is on needs an activated phone. */
	static void settings(Sub s, StubServer.Req r) {
		JSONObject b = r.body;
		boolean voice = b.has("has_voice_subscription") ? StubServer.bool(b, "has_voice_subscription") : s.voice;
		boolean sms = b.has("has_sms_subscription") ? StubServer.bool(b, "has_sms_subscription") : s.sms;
		Phones.Phone voicePhone = phone(r.user, r.str("phone_for_voice_id"), false, s.voicePhone);
		Phones.Phone smsPhone = phone(r.user, r.str("phone_for_sms_id"), true, s.smsPhone);
		if (voice && voicePhone == null) {
			throw fail("Please activate a phone for calls before you turn calls on.");
		}
		if (sms && smsPhone == null) {
			throw fail("Please activate a phone for text messages before you turn them on.");
		}
		JSONObject w = b.optJSONObject("call_window_attributes");
		String start = w == null ? s.start : clock(StubServer.str(w, "start_at")), end = w == null ? s.end : clock(StubServer.str(w, "end_at"));
		s.voice = voice;
		s.sms = sms;
		s.voicePhone = voicePhone;
		s.smsPhone = smsPhone;
		s.start = start;
		s.end = end;
		if (b.has("has_email_subscription")) {
			s.email = StubServer.bool(b, "has_email_subscription");
		}
	}

	/** The phone asked for if it is the user's and activated; else the one kept. */
	static Phones.Phone phone(StubServer.User u, String id, boolean text, Phones.Phone kept) {
		Phones.Phone p = Phones.enabled(u, id, text);
		if (p == null && kept != null && Phones.phones.containsKey(kept.id)) {
			p = kept;
		}
		return p;
	}

	/** A call window time as "H:MM:SS", 24 h. */
	static String clock(String t) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d{1,2}):(\\d{2})(?::(\\d{2}))?").matcher(StubServer.trim(t));
		if (!m.matches() || Integer.parseInt(m.group(1)) > 23 || Integer.parseInt(m.group(2)) > 59) {
			throw fail("Please choose a valid time for the call window.");
		}
		return Integer.parseInt(m.group(1)) + ":" + m.group(2) + ":" + (m.group(3) == null ? "00" : m.group(3));
	}

	static JSONObject json(Sub s) {
		return o("id", s.id, "account_id", s.user.id, "content_feed_id", s.feed.id,
				"has_voice_subscription", s.voice, "phone_for_voice_id", s.voicePhone == null ? 0 : s.voicePhone.id,
				"has_sms_subscription", s.sms, "phone_for_sms_id", s.smsPhone == null ? 0 : s.smsPhone.id,
				"has_email_subscription", s.email, "call_window", o("start_at", s.start, "end_at", s.end));
	}

	/** Everything the calls read of a feed; each caller takes the fields it knows. */
	static JSONObject json(Feed f, StubServer.User me) {
		StubServer.Audio a = f.audio;
		int packs = Packages.sentCount(f), subscribers = 0;
		for (Sub s : subs.values()) {
			subscribers += s.feed == f ? 1 : 0;
		}
		return o("id", f.id, "title", f.title, "description", f.description, "short_title", f.shortTitle,
				"is_published", f.published, "is_owner", f.owner == me,
				"package_count", packs, "number_of_packages", packs, "subscription_count", subscribers, "number_of_subscribers", subscribers,
				"avatar_image", o("mobile2x_url", StubServer.url(f.avatar), "blur_bg_url", StubServer.url(f.blur)),
				"short_url", StubServer.base + "/f/" + f.id, "mp3_url", a == null ? null : StubServer.url(a.path),
				"has_audio_pending", StubServer.pending(a), "has_audio_error", a != null && a.error,
				"audio_header_duration", a == null || a.ms == null ? null : Math.round(a.ms / 1000f),
				"updated_at", StubServer.iso(f.updatedAt));
	}

	static void put(JSONObject j, String k, Object v) {
		try {
			j.put(k, v == null ? JSONObject.NULL : v);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The page a feed's short URL opens in a browser. */
	static String page(String id) {
		Feed f = id.matches("\\d+") ? feeds.get(Integer.parseInt(id)) : null;
		if (f == null) {
			return null;
		}
		return StubServer.html(f.title, (f.avatar == null ? "" : "<img src=\"" + StubServer.esc(f.avatar) + "\" width=\"160\">")
				+ "<p>" + StubServer.esc(f.description) + "</p><p>Follow this feed in the Priteno app.</p>");
	}

	/** A small blurred copy of the avatar for the feed's background; the image itself if unreadable. */
	static StubServer.Part blur(StubServer.Part img) {
		StubServer.Part out = new StubServer.Part();
		out.filename = "blur_" + img.filename;
		out.type = img.type;
		out.data = img.data;
		try {
			BufferedImage in = ImageIO.read(new ByteArrayInputStream(img.data));
			if (in != null) {
				int w = Math.min(in.getWidth(), 240), h = Math.max(1, in.getHeight() * w / in.getWidth());
				BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
				small.createGraphics().drawImage(in, 0, 0, w, h, null);
				float[] k = new float[81];
				Arrays.fill(k, 1f / k.length);
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				ImageIO.write(new ConvolveOp(new Kernel(9, 9, k), ConvolveOp.EDGE_NO_OP, null).filter(small, null), "png", png);
				out.filename = "blur_bg.png";
				out.type = "image/png";
				out.data = png.toByteArray();
			}
		} catch (Exception e) {
			// Not an image ImageIO reads: served unblurred.
		}
		return out;
	}
}
