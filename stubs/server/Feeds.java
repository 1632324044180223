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
		if (r.files.containsKey("uploader")) {
			f.audio = StubServer.audio(r.files.get("uploader"));
		}
		if (r.files.containsKey("avatar_image")) {
			f.avatar = StubServer.store(r.files.get("avatar_image"));
			f.blur = StubServer.store(blur(r.files.get("avatar_image")));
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
