// Stand-in for the app's REST server (and the phone network), kept in memory: packages ("yaks"),
// their scheduling and delivery to the subscribers' inboxes, listens and stats.
package server;

import static server.StubServer.fail;
import static server.StubServer.iso;
import static server.StubServer.o;
import static server.StubServer.ok;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class Packages {

	static final class Pack {
		int id;
		Feeds.Feed feed;
		String subject, text, state;
		StubServer.Audio audio;
		long startAt, publishedAt;
		int listens;
		Set<StubServer.User> listeners = new HashSet<>();

		boolean sent() {
			return "Delivered".equals(state);
		}
	}

	static final class Delivery {
		StubServer.User user;
		Pack pack;
		boolean opened;
	}

	static final Map<Integer, Pack> packs = new LinkedHashMap<>();
	static final List<Delivery> deliveries = new ArrayList<>();

	static JSONObject handle(StubServer.Req r) {
		StubServer.User me = r.user;
		if (r.is("GET", "packages/drafts") || r.is("GET", "packages/scheduled") || r.is("GET", "packages/sent")) {
			String kind = r.seg[1];
			List<Pack> l = new ArrayList<>();
			for (Pack p : packs.values()) {
				String list = p.sent() ? "sent" : "Scheduled".equals(p.state) ? "scheduled" : "drafts";
				if (p.feed.owner == me && list.equals(kind)) {
					l.add(p);
				}
			}
			l.sort(kind.equals("scheduled") ? Comparator.comparingLong((Pack p) -> p.startAt)
					: kind.equals("sent") ? Comparator.comparingLong((Pack p) -> -p.publishedAt) : Comparator.comparingInt((Pack p) -> -p.id));
			List<JSONObject> out = new ArrayList<>();
			for (Pack p : l) {
				out.add(o("package", json(p), "feed", Feeds.json(p.feed, me)));
			}
			return ok("", kind, StubServer.list(out));
		}
		if (r.is("GET", "inbox")) {
			List<JSONObject> out = new ArrayList<>();
			deliveries.sort(Comparator.comparingLong((Delivery d) -> -d.pack.publishedAt));
			for (Delivery d : deliveries) {
				if (d.user == me) {
					JSONObject pj = json(d.pack);
					Feeds.put(pj, "was_opened", d.opened);
					out.add(o("feed", Feeds.json(d.pack.feed, me), "package", pj, "delivery", o("published_at", iso(d.pack.publishedAt))));
				}
			}
			return ok("", "inbox", StubServer.list(out));
		}
		if (r.is("POST", "packages")) {
			String feedId = r.str("content_feed_id");
			Feeds.Feed f = feedId == null || !feedId.matches("\\d+") ? null : Feeds.feeds.get(Integer.parseInt(feedId));
			if (f == null || f.owner != me) {
				throw fail("Please choose one of your feeds for this yak.");
			}
			Pack p = new Pack();
			p.feed = f;
			edit(p, r);
			p.id = StubServer.nextId++;
			packs.put(p.id, p);
			return ok("Your yak has been saved.", "package", json(p));
		}
		if (r.is("GET", "packages/*")) {
			Pack p = packs.get(r.id());
			if (p == null || (p.feed.owner != me && !p.sent())) {
				throw fail("This yak was not found.");
			}
			opened(p, me);
			return ok("", "feed", Feeds.json(p.feed, me), "package", json(p),
					"delivery", p.state == null ? null : o("start_at", iso(p.startAt), "state", p.state));
		}
		if (r.is("PUT", "packages/*")) {
			Pack p = unsent(r);
			edit(p, r);
			return ok("Your yak has been saved.", "package", json(p));
		}
		if (r.is("DELETE", "packages/*")) {
			Pack p = mine(r);
			packs.remove(p.id);
			deliveries.removeIf(d -> d.pack == p);
			return ok(p.sent() ? "Your yak has been recalled." : "Your yak has been deleted.");
		}
		if (r.is("POST", "packages/*/schedule")) {
			Pack p = unsent(r);
			long at = StubServer.time(r.str("start_at"));
			if (p.text == null && p.audio == null) {
				throw fail("Please add audio or text to your yak before you send it.");
			}
			if (at < 0) {
				throw fail("Please choose when to send your yak.");
			}
			// "Send now" asks for the current minute, so a few minutes back still count as now.
			if (at < System.currentTimeMillis() - 3 * 60 * 1000) {
				throw fail("That time has already passed. Please choose a later one.");
			}
			p.state = "Scheduled";
			p.startAt = at;
			deliverDue();
			return ok(p.sent() ? "Your yak has been sent." : "Your yak has been scheduled.", "package", json(p));
		}
		if (r.is("DELETE", "packages/*/unschedule")) {
			Pack p = unsent(r);
			if (!"Scheduled".equals(p.state)) {
				throw fail("This yak is not scheduled.");
			}
			p.state = "Suspended";
			return ok("Your yak is no longer scheduled.", "package", json(p));
		}
		if (r.is("GET", "packages/*/played")) {
			Pack p = packs.get(r.id());
			if (p == null || !p.sent()) {
				throw fail("This yak was not found.");
			}
			p.listens++;
			p.listeners.add(me);
			opened(p, me);
			return ok("");
		}
		if (r.is("GET", "packages/*/stats")) {
			Pack p = mine(r);
			int followers = 0, opens = 0;
			for (Delivery d : deliveries) {
				if (d.pack == p) {
					followers++;
					opens += d.opened ? 1 : 0;
				}
			}
			return ok("", "package", o("id", p.id, "follower_count", followers, "unique_opens", opens,
					"total_listens", p.listens, "unique_listens", p.listeners.size()));
		}
		return null;
	}

	/** A recipient has opened (or played) the yak: it no longer counts as unread in their inbox. */
	static void opened(Pack p, StubServer.User me) {
		for (Delivery d : deliveries) {
			if (d.pack == p && d.user == me) {
				d.opened = true;
			}
		}
	}

	/** Takes the fields a create or update sends; "" clears one. */
	static void edit(Pack p, StubServer.Req r) {
		if (r.body.has("subject")) {
			p.subject = blank(r.str("subject"));
		}
		if (r.body.has("message")) {
			p.text = blank(r.str("message"));
		}
		if (r.body.has("uploader") && blank(r.str("uploader")) == null) {
			p.audio = null;
		}
		if (r.files.containsKey("uploader")) {
			p.audio = StubServer.audio(r.files.get("uploader"));
		}
	}

	static String blank(String s) {
		return s == null || s.trim().isEmpty() ? null : s;
	}

	static Pack mine(StubServer.Req r) {
		Pack p = packs.get(r.id());
		if (p == null || p.feed.owner != r.user) {
			throw fail("This yak was not found among your yaks.");
		}
		return p;
	}

	static Pack unsent(StubServer.Req r) {
		Pack p = mine(r);
		if (p.sent()) {
			throw fail("This yak has already been sent.");
		}
		return p;
	}

	/** A recording whose length can't be read counts as one that failed processing. */
	static JSONObject json(Pack p) {
		StubServer.Audio a = p.audio;
		return o("id", p.id, "subject", p.subject, "text", p.text, "mp3_url", a == null ? null : StubServer.url(a.path),
				"audio_duration", a == null ? null : a.ms, "has_audio_pending", StubServer.pending(a), "has_audio_error", a != null && (a.error || a.ms == null),
				"scheduled_for", "Scheduled".equals(p.state) ? iso(p.startAt) : null, "published_at", p.sent() ? iso(p.publishedAt) : null);
	}

	/** The feed's packages for its owner, newest first. */
	static List<JSONObject> ofFeed(Feeds.Feed f) {
		List<JSONObject> l = new ArrayList<>();
		for (Pack p : packs.values()) {
			if (p.feed == f) {
				l.add(0, o("package", json(p)));
			}
		}
		return l;
	}

	static int sentCount(Feeds.Feed f) {
		int n = 0;
		for (Pack p : packs.values()) {
			n += p.feed == f && p.sent() ? 1 : 0;
		}
		return n;
	}

	static void removeFeed(Feeds.Feed f) {
		packs.values().removeIf(p -> p.feed == f);
		deliveries.removeIf(d -> d.pack.feed == f);
	}

	/** Delivers every scheduled package whose time has come to the subscribers of its feed. */
	static void deliverDue() {
		long now = System.currentTimeMillis();
		for (Pack p : packs.values()) {
			if (!"Scheduled".equals(p.state) || p.startAt > now) {
				continue;
			}
			p.state = "Delivered";
			p.publishedAt = p.startAt;
			String about = "new yak on " + p.feed.title + (p.subject == null ? "" : ": " + p.subject);
			for (Feeds.Sub s : Feeds.subs.values()) {
				if (s.feed != p.feed || !s.user.active) {
					continue;
				}
				Delivery d = new Delivery();
				d.user = s.user;
				d.pack = p;
				deliveries.add(d);
				if (s.sms && s.smsPhone != null) {
					System.out.println("[stand-in phone network] SMS to " + s.smsPhone.number + ": " + about);
				}
				if (s.voice && s.voicePhone != null) {
					System.out.println("[stand-in phone network] Call to " + s.voicePhone.number + ": plays the " + about);
				}
			}
		}
	}
}
