package com.peldatro.hootloop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
			PritenoApplication app = PritenoApplication.getInstance();
			app.setUsername(data.getString("username"));
			app.setAuthToken(data.getString("auth_token"));
			app.setUserEmail(data.getString("email"));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return name;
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
