// Stand-in for the app's REST server (and the phone network), kept in memory: the calls of
// API.md, answered from in-memory users, feeds, subscriptions, packages, phones and files.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Serves, on the loopback address and from in-memory maps, JSON calls under /api/v1/, /stub/
 * network calls, three fixed HTML pages, /f/ feed pages and uploaded files. serve reads the body,
 * then under the class lock sets base from the Host header, runs Packages.deliverDue and
 * dispatches; a null answer becomes 404, an Integer becomes that status code, and a Part is sent
 * with its own type. api lets sign-up and sign-in through without a token, answers 401 unless q
 * decrypts to an active user's token, and turns a thrown Fail into a reply with success false.
 * User ids and file paths share nextId.
 */
public class StubServer {

	static final class User {
		int id;
		String username, email, salt, hash, token, timeZone;
		boolean active = true;
	}

	static final class Part {
		String filename, type;
		byte[] data;
	}

	/** An uploaded recording: served at path; counts as processing until readyAt. */
	static final class Audio {
		String path;
		Integer ms;
		long readyAt;
		boolean error;
	}

	/** One API call: its method, path segments after /api/v1/, query, body and caller. */
	static final class Req {
		String method, id;
		String[] seg;
		Map<String, String> query;
		JSONObject body = new JSONObject();
		Map<String, Part> files = new HashMap<>();
		User user;

		/** Matches "phones/x/activate_sms"-like patterns; "*" takes any segment as the id. */
		boolean is(String m, String pattern) {
			String[] p = pattern.split("/");
			if (!method.equals(m) || p.length != seg.length) {
				return false;
			}
			String found = null;
			for (int i = 0; i < p.length; i++) {
				if (p[i].equals("*")) {
					found = seg[i];
				} else if (!p[i].equals(seg[i])) {
					return false;
				}
			}
			id = found;
			return true;
		}

		int id() {
			try {
				return Integer.parseInt(id);
			} catch (Exception e) {
				return -1;
			}
		}

		String str(String k) {
			return StubServer.str(body, k);
		}
	}

	/** A business failure: HTTP 200 with success false and the text. */
	static final class Fail extends RuntimeException {
		final JSONObject data;

		Fail(String info, JSONObject data) {
			super(info);
			this.data = data;
		}
	}

	static final byte[] KEY = "priteno-api-key!".getBytes(StandardCharsets.US_ASCII);
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
	static final SecureRandom RANDOM = new SecureRandom();

	static int nextId = 1;
	static String base = "";
	static final Map<Integer, User> users = new LinkedHashMap<>();
	static final Map<String, Part> files = new HashMap<>();

	public static synchronized String ensureStarted() {
		String url = System.getProperty("priteno.server");
		if (url == null) {
			url = "http://localhost:" + start(0, true);
			System.setProperty("priteno.server", url);
		}
		return url;
	}

	public static void main(String[] args) {
		System.out.println("Stand-in server on http://localhost:" + start(Integer.parseInt(args[0]), false));
	}

	static int start(int port, boolean daemon) {
		try {
			HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
			server.createContext("/", StubServer::serve);
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stand-in-server");
				t.setDaemon(daemon);
				return t;
			}));
			// The dispatcher thread takes its daemon flag from the thread that starts it.
			Thread starter = new Thread(server::start);
			starter.setDaemon(daemon);
			starter.start();
			starter.join();
			return server.getAddress().getPort();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static void serve(HttpExchange x) {
		int code = 200;
		String type = "application/json; charset=utf-8";
		byte[] out;
		try {
			byte[] in = x.getRequestBody().readAllBytes();
			synchronized (StubServer.class) {
				String host = x.getRequestHeaders().getFirst("Host");
				base = "http://" + (host != null ? host : "localhost:" + x.getLocalAddress().getPort());
				Packages.deliverDue();
				String path = x.getRequestURI().getRawPath();
				Map<String, String> query = params(x.getRequestURI().getRawQuery());
				Object answer = null;
				if (path.startsWith("/api/v1/")) {
					Req r = new Req();
					r.method = x.getRequestMethod();
					r.query = query;
					r.seg = path.substring(8).replaceAll("/+$", "").replaceAll("\\.json$", "").split("/");
					readBody(r, in, x.getRequestHeaders().getFirst("Content-Type"));
					answer = api(r, query.get("q"));
				} else if (path.startsWith("/stub/")) {
					answer = Phones.network(x.getRequestMethod(), path, query, readBody(new Req(), in, "application/json").body);
				} else if (PAGES.containsKey(path)) {
					answer = PAGES.get(path);
				} else if (path.startsWith("/f/")) {
					answer = Feeds.page(path.substring(3));
				} else if (files.containsKey(path)) {
					answer = files.get(path);
				}
				if (answer == null) {
					code = 404;
					answer = o("success", false, "info", "Not found.");
				} else if (answer instanceof Integer) {
					code = (Integer) answer;
					answer = o("success", false, "info", "Please sign in again.");
				}
				if (answer instanceof Part) {
					type = ((Part) answer).type;
					out = ((Part) answer).data;
				} else if (answer instanceof String) {
					type = "text/html; charset=utf-8";
					out = ((String) answer).getBytes(StandardCharsets.UTF_8);
				} else {
					out = answer.toString().getBytes(StandardCharsets.UTF_8);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			code = 500;
			out = o("success", false, "info", "The server failed: " + e).toString().getBytes(StandardCharsets.UTF_8);
		}
		try {
			x.getResponseHeaders().set("Content-Type", type);
			x.getResponseHeaders().set("Cache-Control", "no-cache");
			x.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
			x.getResponseBody().write(out);
		} catch (Exception e) {
			// The client went away.
		}
		x.close();
	}

	/** The answer of one API call: a JSONObject, or 401 for a bad Q, or null for an unknown call. */
	static Object api(Req r, String q) {
		try {
			if (r.is("POST", "users/registrations")) {
				return signUp(r);
			}
			if (r.is("POST", "users/sessions")) {
				return signIn(r);
			}
			r.user = auth(q);
			if (r.user == null) {
				return 401;
			}
			switch (r.seg[0]) {
				case "users":
				case "account":
					return account(r);
				case "phones":
					return Phones.handle(r);
				case "myfeeds":
				case "feeds":
				case "subscriptions":
					return Feeds.handle(r);
				case "packages":
				case "inbox":
					return Packages.handle(r);
				default:
					return null;
			}
		} catch (Fail f) {
			return o("success", false, "info", f.getMessage(), "data", f.data == null ? new JSONObject() : f.data);
		}
	}

	// ---- account

	static JSONObject signUp(Req r) {
		JSONObject u = r.body.optJSONObject("user");
		u = u == null ? new JSONObject() : u;
		String name = trim(str(u, "username")), email = trim(str(u, "email"));
		String pass = str(u, "password"), conf = str(u, "password_confirmation");
		List<String> errors = new ArrayList<>();
		if (name.isEmpty() || email.isEmpty() || pass == null || pass.isEmpty() || conf == null) {
			throw fail("Please fill in your username, email, password and password confirmation.");
		}
		checkUsername(name, null, errors);
		checkEmail(email, null, errors);
		if (pass.length() < 4) {
			errors.add("A password needs at least 4 characters.");
		}
		if (!pass.equals(conf)) {
			errors.add("The password and its confirmation don't match.");
		}
		if (!bool(u, "terms_of_service")) {
			errors.add("You need to accept the terms of service.");
		}
		if (!errors.isEmpty()) {
			throw fail(String.join("\n", errors));
		}
		User user = new User();
		user.id = nextId++;
		user.username = name;
		user.email = email;
		setPassword(user, pass);
		user.token = hex(20);
		String zone = str(r.body, "time_zone");
		user.timeZone = zone == null || zone.isEmpty() ? "UTC" : zone;
		users.put(user.id, user);
		return ok("Welcome to Priteno, " + name + "! Your account is ready; sign in to start.");
	}

	static JSONObject signIn(Req r) {
		JSONObject u = r.body.optJSONObject("user");
		String login = trim(u == null ? null : str(u, "login")), pass = u == null ? null : str(u, "password");
		for (User user : users.values()) {
			if ((user.username.equalsIgnoreCase(login) || user.email.equalsIgnoreCase(login)) && pass != null
					&& user.hash.equals(digest(user.salt, pass))) {
				if (!user.active) {
					throw fail("This account has been closed.");
				}
				return ok("Signed in.", "username", user.username, "auth_token", user.token, "email", user.email);
			}
		}
		throw fail("Invalid login or password.");
	}

	static JSONObject account(Req r) {
		User me = r.user;
		if (r.is("GET", "account")) {
			return ok("", "account", o("username", me.username, "email", me.email, "time_zone", me.timeZone));
		}
		if (r.is("DELETE", "users/registrations")) {
			me.active = false;
			me.token = null;
			return ok("Your account has been closed. We're sorry to see you go.");
		}
		JSONObject u = r.body.optJSONObject("user");
		u = u == null ? new JSONObject() : u;
		String current = str(u, "current_password");
		if (!r.is("PUT", "users/registrations") && !r.is("PUT", "users/registrations/update_email")
				&& !r.is("PUT", "users/registrations/update_username")) {
			return null;
		}
		if (current == null || !me.hash.equals(digest(me.salt, current))) {
			throw fail("Your current password is not correct.");
		}
		List<String> errors = new ArrayList<>();
		if (r.is("PUT", "users/registrations/update_email")) {
			String email = trim(str(u, "email"));
			if (!email.equals(trim(str(u, "email_confirmation")))) {
				errors.add("The email addresses don't match.");
			}
			checkEmail(email, me, errors);
			if (errors.isEmpty()) {
				me.email = email;
				return ok("Your email address is now " + email + ". Please sign in again.");
			}
		} else if (r.is("PUT", "users/registrations/update_username")) {
			String name = trim(str(u, "username"));
			if (!name.equals(trim(str(u, "username_confirmation")))) {
				errors.add("The usernames don't match.");
			}
			checkUsername(name, me, errors);
			if (errors.isEmpty()) {
				me.username = name;
				return ok("Your username is now " + name + ". Please sign in again.");
			}
		} else {
			String pass = str(u, "password");
			if (pass == null || pass.length() < 4) {
				errors.add("A password needs at least 4 characters.");
			} else if (!pass.equals(str(u, "password_confirmation"))) {
				errors.add("The password and its confirmation don't match.");
			}
			if (errors.isEmpty()) {
				setPassword(me, pass);
				return ok("Your password has been changed.");
			}
		}
		throw fail(String.join("\n", errors));
	}

	static void checkUsername(String name, User me, List<String> errors) {
		if (name.length() < 4) {
			errors.add("A username needs at least 4 characters.");
		}
		for (User other : users.values()) {
			if (other != me && other.username.equalsIgnoreCase(name)) {
				errors.add("The username " + name + " is already taken.");
			}
		}
	}

	static void checkEmail(String email, User me, List<String> errors) {
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			errors.add("Please enter a valid email address.");
		}
		for (User other : users.values()) {
			if (other != me && other.email.equalsIgnoreCase(email)) {
				errors.add("The email address " + email + " is already registered.");
			}
		}
	}

	static void setPassword(User u, String pass) {
		u.salt = hex(8);
		u.hash = digest(u.salt, pass);
	}

	static String digest(String salt, String pass) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-256").digest((salt + pass).getBytes(StandardCharsets.UTF_8));
			return new java.math.BigInteger(1, d).toString(16);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The user whose token Q carries (AES/CBC of "auth_token=...&time=...", IV in front). */
	static User auth(String q) {
		try {
			byte[] all = java.util.Base64.getDecoder().decode(q.replace(' ', '+'));
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(all, 0, 16));
			String token = params(new String(c.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8)).get("auth_token");
			for (User u : users.values()) {
				if (u.active && u.token != null && u.token.equals(token)) {
					return u;
				}
			}
		} catch (Exception e) {
			// Not a Q this server made.
		}
		return null;
	}

	static final Map<String, String> PAGES = Map.of(
			"/users/password/new", html("Forgot your password?", "<p>This server sends no email, so it can't send password"
					+ " reset instructions. Sign in with your current password, or create a new account in the app.</p>"),
			"/users/confirmation/new", html("Didn't receive confirmation instructions?", "<p>Accounts on this server are"
					+ " ready as soon as they are created; there is nothing to confirm. Sign in in the app.</p>"),
			"/users/unlock/new", html("Didn't receive unlock instructions?", "<p>Accounts on this server are never locked."
					+ " Sign in in the app; if you forgot your password, create a new account.</p>"));

	// ---- helpers

	static String html(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
				+ esc(title) + "</h1>" + body + "</body></html>";
	}

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** A JSON object of key/value pairs; a null value is JSON null. */
	static JSONObject o(Object... kv) {
		JSONObject j = new JSONObject();
		try {
			for (int i = 0; i < kv.length; i += 2) {
				j.put((String) kv[i], kv[i + 1] == null ? JSONObject.NULL : kv[i + 1]);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return j;
	}

	static JSONObject ok(String info, Object... data) {
		return o("success", true, "info", info, "data", o(data));
	}

	static Fail fail(String info) {
		return new Fail(info, null);
	}

	static JSONArray list(List<?> items) {
		return new JSONArray(items);
	}

	/** A body value as text; null when absent or JSON null. */
	static String str(JSONObject j, String k) {
		Object v = j.opt(k);
		return v == null || v == JSONObject.NULL ? null : v.toString();
	}

	static boolean bool(JSONObject j, String k) {
		String v = str(j, k);
		return "true".equalsIgnoreCase(v) || "1".equals(v);
	}

	static String trim(String s) {
		return s == null ? "" : s.trim();
	}

	static String hex(int bytes) {
		byte[] b = new byte[bytes];
		RANDOM.nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			s.append(String.format("%02x", x));
		}
		return s.toString();
	}

	static String iso(long ms) {
		return TIME.format(Instant.ofEpochMilli(ms));
	}

	/** A time the client sent, such as "2015-03-04T17:05:00.000Z"; -1 if unreadable. */
	static long time(String s) {
		try {
			return Instant.parse(s).toEpochMilli();
		} catch (Exception e) {
			try {
				return OffsetDateTime.parse(s).toInstant().toEpochMilli();
			} catch (Exception e2) {
				return -1;
			}
		}
	}

	/** The absolute URL of a stored file, or null. */
	static String url(String path) {
		return path == null ? null : base + path;
	}

	static Map<String, String> params(String raw) {
		Map<String, String> m = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				String k = eq < 0 ? pair : pair.substring(0, eq);
				m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return m;
	}

	/** Keeps an uploaded file and answers the path it is served at. */
	static String store(Part p) {
		String name = p.filename.replaceAll(".*[/\\\\]", "").replaceAll("[^A-Za-z0-9._-]", "_");
		String path = "/files/" + (nextId++) + "/" + (name.isEmpty() ? "file" : name);
		if (p.type == null || p.type.startsWith("application/octet-stream")) {
			String guess = URLConnection.guessContentTypeFromName(name);
			p.type = guess != null ? guess : name.matches(".*\\.(m4a|aac|3gp)$") ? "audio/mp4" : "application/octet-stream";
		}
		files.put(path, p);
		return path;
	}

	static Audio audio(Part p) {
		Audio a = new Audio();
		a.path = store(p);
		a.ms = durationMs(p.data);
		a.error = p.data.length == 0;
		a.readyAt = System.currentTimeMillis() + 2000;
		return a;
	}

	static boolean pending(Audio a) {
		return a != null && System.currentTimeMillis() < a.readyAt;
	}

	/** The length of an MPEG-4 (m4a, 3gp) or WAV recording, from its header; null for other data. */
	static Integer durationMs(byte[] b) {
		int i = indexOf(b, "mvhd".getBytes(StandardCharsets.ISO_8859_1), 0);
		if (i >= 4 && i + 36 <= b.length) {
			boolean v1 = b[i + 4] == 1;
			int p = i + (v1 ? 24 : 16);
			long scale = number(b, p, 4, true), d = number(b, p + 4, v1 ? 8 : 4, true);
			return scale > 0 ? (int) (d * 1000 / scale) : null;
		}
		int data = indexOf(b, "data".getBytes(StandardCharsets.ISO_8859_1), 12);
		if (b.length >= 44 && new String(b, 0, 12, StandardCharsets.ISO_8859_1).matches("(?s)RIFF....WAVE") && data > 0
				&& data + 8 <= b.length && number(b, 28, 4, false) > 0) {
			return (int) (number(b, data + 4, 4, false) * 1000 / number(b, 28, 4, false));
		}
		return null;
	}

	static long number(byte[] b, int p, int n, boolean bigEndian) {
		long v = 0;
		for (int i = 0; i < n; i++) {
			v = v << 8 | (b[p + (bigEndian ? i : n - 1 - i)] & 0xff);
		}
		return v;
	}

	static Req readBody(Req r, byte[] in, String type) {
		if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
			Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
			if (b.find()) {
				multipart(r, in, ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1));
			}
		} else if (in.length > 0) {
			try {
				r.body = new JSONObject(new String(in, StandardCharsets.UTF_8));
			} catch (Exception e) {
				// Not JSON: an empty body.
			}
		}
		return r;
	}

	/** Text fields go to r.body, file parts to r.files. */
	static void multipart(Req r, byte[] b, byte[] delim) {
		int pos = indexOf(b, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 >= b.length || (b[start] == '-' && b[start + 1] == '-')) {
				return;
			}
			int headEnd = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = headEnd < 0 ? -1 : indexOf(b, delim, headEnd);
			if (next < 0) {
				return;
			}
			String head = new String(b, start, headEnd - start, StandardCharsets.ISO_8859_1);
			byte[] data = Arrays.copyOfRange(b, headEnd + 4, Math.max(headEnd + 4, next - 2));
			String name = match(head, "(?i);\\s*name=\"([^\"]*)\""), filename = match(head, "(?i);\\s*filename=\"([^\"]*)\"");
			String type = match(head, "(?im)^content-type:\\s*(.+)$");
			if (filename != null) {
				Part p = new Part();
				p.filename = filename;
				p.type = type == null ? null : type.trim();
				p.data = data;
				r.files.put(name, p);
			} else if (name != null) {
				String charset = type == null ? null : match(type, "(?i)charset=\"?([^\";\\s]+)");
				try {
					r.body.put(name, charset != null ? new String(data, Charset.forName(charset)) : text(data));
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
			pos = next;
		}
	}

	/** UTF-8 when the bytes are UTF-8, else ISO-8859-1 (httpmime's StringBody default). */
	static String text(byte[] data) {
		try {
			return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(data)).toString();
		} catch (CharacterCodingException e) {
			return new String(data, StandardCharsets.ISO_8859_1);
		}
	}

	static String match(String s, String regex) {
		Matcher m = Pattern.compile(regex).matcher(s);
		return m.find() ? m.group(1) : null;
	}

	static int indexOf(byte[] b, byte[] what, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= b.length - what.length; i++) {
			for (int j = 0; j < what.length; j++) {
				if (b[i + j] != what[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
