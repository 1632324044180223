package com.peldatro.hootloop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.volley.RequestQueue;
import com.priteno.ApiCipher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;

/** Test helper: runs the app as its screens join each other. */
public final class AppRun {

	private static final AtomicInteger counter = new AtomicInteger();

	private AppRun() {
	}

	/** Starts the stand-in server once and points the app at it; call before the app's screens load. */
	public static void server() {
		StubServer.ensureStarted();
	}

	/** A name no other test uses. */
	public static String unique(String prefix) {
		return prefix + System.nanoTime() % 100000000 + counter.incrementAndGet();
	}

	/** One server call: path after the server URL, Q added when signed in. Answers status and body. */
	public static JSONObject call(String method, String path, JSONObject body) {
		try {
			String q = PritenoApplication.getInstance().getAuthToken().length() > 0
					? ApiCipher.buildEncryptedAndEncodedQueryString() : "";
			HttpURLConnection c = (HttpURLConnection) new URL(PritenoApplication.getServerUrl() + path
					+ (path.contains("?") ? q.replace('?', '&') : q)).openConnection();
			c.setRequestMethod(method);
			if (body != null) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/json");
				try (OutputStream out = c.getOutputStream()) {
					out.write(body.toString().getBytes("UTF-8"));
				}
			}
			int status = c.getResponseCode();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
				in.transferTo(bytes);
			}
			return new JSONObject(bytes.toString("UTF-8")).put("status", status);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** What a recording leaves at path: 2 s of 8 kHz 8-bit mono WAV, whose length the server reads. */
	public static File wav(String path) throws IOException {
		int n = 16000;
		ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
				.putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
				.put("data".getBytes()).putInt(n);
		File f = new File(path);
		Files.write(f.toPath(), b.array());
		return f;
	}

	/** Signs up a new user through the server and signs the app in as them; answers the name. */
	public static String signedIn(String prefix) {
		String name = unique(prefix);
		try {
			call("POST", "/api/v1/users/registrations", new JSONObject().put("user", new JSONObject()
					.put("username", name).put("email", name + "@example.com").put("password", "secret1")
					.put("password_confirmation", "secret1").put("terms_of_service", "true")));
			JSONObject data = call("POST", "/api/v1/users/sessions", new JSONObject().put("user",
					new JSONObject().put("login", name).put("password", "secret1"))).getJSONObject("data");
			as(new String[] {data.getString("username"), data.getString("auth_token"), data.getString("email")});
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return name;
	}

	/** The signed-in user, to sign in as again with as(). */
	public static String[] me() {
		PritenoApplication app = PritenoApplication.getInstance();
		return new String[] {app.getUsername(), app.getAuthToken(), app.getUserEmail()};
	}

	public static void as(String[] user) {
		PritenoApplication app = PritenoApplication.getInstance();
		app.setUsername(user[0]);
		app.setAuthToken(user[1]);
		app.setUserEmail(user[2]);
	}

	/** The data of a server call's answer; path after /api/v1/. */
	public static JSONObject data(String method, String path, JSONObject body) throws Exception {
		return call(method, "/api/v1/" + path, body).getJSONObject("data");
	}

	/** A published feed of the signed-in user, made through the server; answers its id. */
	public static String feed(String title) throws Exception {
		return data("POST", "myfeeds", new JSONObject().put("title", title).put("description", "About " + title)
				.put("is_published", "true")).getJSONObject("feed").getString("id");
	}

	/** A text yak with a subject on the feed: scheduled (sent, for a time now) when at is given, else a draft. */
	public static String yak(String feed, String subject, Long at) throws Exception {
		String id = data("POST", "packages", new JSONObject().put("content_feed_id", feed).put("subject", subject)
				.put("message", "Text of " + subject)).getJSONObject("package").getString("id");
		if (at != null) {
			assertTrue(call("POST", "/api/v1/packages/" + id + "/schedule", new JSONObject()
					.put("start_at", Instant.ofEpochMilli(at).toString())).getBoolean("success"));
		}
		return id;
	}

	/** A phone number no other test uses. */
	public static String newNumber() {
		return String.format("555%07d", (System.nanoTime() / 1000 + counter.incrementAndGet()) % 10000000);
	}

	/** The last pin the stand-in phone network sent the number by SMS. */
	public static String smsPin(String number) throws Exception {
		return call("GET", "/stub/sms?phone_number=" + number, null).getString("pin");
	}

	/** A phone of the signed-in user, activated for SMS and for calls as asked; answers its id. */
	public static String phone(String name, String number, boolean sms, boolean voice) throws Exception {
		String id = data("POST", "phones", new JSONObject().put("name", name).put("phone_number", number)
				.put("phone_number_confirmation", number)).getJSONObject("phone").getString("id");
		if (sms) {
			call("GET", "/api/v1/phones/" + id + "/activate_sms", null);
			call("POST", "/api/v1/phones/" + id + "/validate_sms_activation",
					new JSONObject().put("activation_pin", smsPin(number)));
		}
		if (voice) {
			String pin = data("GET", "phones/" + id + "/activate_voice", null).getJSONObject("phone_activation").getString("pin");
			call("POST", "/stub/voice", new JSONObject().put("phone_number", number).put("pin", pin));
		}
		return id;
	}

	/** Takes the steps while the stand-in server holds back its answers (it answers under its class lock), as on a slow network. */
	public static void slowServer(Runnable steps) {
		synchronized (StubServer.class) {
			steps.run();
		}
	}

	/** Idles the main looper until cond holds, for at most ten seconds. */
	public static void waitFor(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out");
	}

	/** Runs the main looper's tasks one at a time until cond holds (at most ten seconds); what the app queued after that waits. */
	public static void stepUntil(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 10000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
	}

	/** Whether every request the app sent has had its answer delivered. */
	public static boolean answered() {
		try {
			Field current = RequestQueue.class.getDeclaredField("mCurrentRequests");
			current.setAccessible(true);
			Set<?> requests = (Set<?>) current.get(PritenoApplication.getInstance().getRequestQueue());
			synchronized (requests) {
				return requests.isEmpty();
			}
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** The intent of the next activity the app started. */
	public static Intent nextIntent() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Starts the next activity the app asked for, which must be of the given class. */
	public static <T extends Activity> T next(Class<T> expected) {
		Intent intent = nextIntent();
		assertNotNull("no activity started", intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}
}
