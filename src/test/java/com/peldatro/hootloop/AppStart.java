package com.peldatro.hootloop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.priteno.RecordFragment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start: the stand-in server and the launcher activity under Robolectric. Prints the screen it lands on, then
 * takes one step a line from standard input ("tap <text or id>", "type <id>=<text>" (either with "#n" for the
 * n-th view of that text or id on screen), "menu <title>"
 * or "menu up" for the action bar's Up / drawer button, "back", "pick <image file>" and "photo <image file>" for the
 * gallery's or the camera's answer) and
 * prints the screen after each, on a tall screen so that lists show whole. What the app asks of another app (a
 * browser, a share, the gallery, the camera) is printed in one line, and the screen stays. The preferences are kept in
 * target/start-prefs.xml between runs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class AppStart {

	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	/** The device's gallery and camera app. */
	private OldMediaStore media;
	/** What the app last asked of another app, and the screen that asked: a pick or a photo answers it. */
	private Intent asked;
	private Activity askedBy;
	/** Whether a frame is being drawn: what the main thread prints then is left out. */
	private volatile boolean drawing;

	@Test
	public void start() throws Exception {
		AppRun.server();
		// the host's media, as a device's: every source plays for 3 s
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		System.out.println("stand-in server: " + System.getProperty("priteno.server"));
		media = OldMediaStore.install();
		PrintStream screen = System.out;
		Thread main = Thread.currentThread();
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				if (!drawing || Thread.currentThread() != main) {
					screen.write(b);
				}
			}

			public void write(byte[] b, int off, int len) {
				if (!drawing || Thread.currentThread() != main) {
					screen.write(b, off, len);
				}
			}
		}, true));
		File saved = new File("target/start-prefs.xml");
		File prefs = new File(RuntimeEnvironment.getApplication().getDataDir(),
				"shared_prefs/com.priteno_preferences.xml");
		if (saved.exists()) {
			prefs.getParentFile().mkdirs();
			Files.copy(saved.toPath(), prefs.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// the device's clock runs on with the host's, also while a step runs (Robolectric's own stands
		// still, from 1970)
		Thread clock = new Thread(() -> {
			while (true) {
				SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		clock.setDaemon(true);
		clock.start();
		stack.add(Robolectric.buildActivity(MainActivity.class).setup());
		// a device has the framework's classes loaded before the app starts; here a date picker's first
		// inflation takes seconds, longer than the app's date dialog allows between the picker's today
		// and its own
		new DatePicker(stack.get(0).get());
		settle();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null && !stack.isEmpty();) {
			System.out.println("> " + line);
			step(line.trim());
			settle();
		}
		if (prefs.exists()) {
			Files.copy(prefs.toPath(), saved.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	private void step(String line) throws IOException {
		View root = topWindow();
		Activity top = stack.get(stack.size() - 1).get();
		if (line.startsWith("pick ") || line.startsWith("photo ")) {
			// the gallery or the camera app answers the app's open request with the image file
			boolean pick = line.startsWith("pick ");
			File image = new File(line.substring(line.indexOf(' ') + 1).trim());
			if (asked == null || askedBy != top
					|| !inner(asked).getAction().equals(pick ? Intent.ACTION_GET_CONTENT : MediaStore.ACTION_IMAGE_CAPTURE)) {
				System.out.println("(no app is asked for " + (pick ? "a picture" : "a photo") + ")");
			} else if (!image.isFile()) {
				System.out.println("(no file " + image + ")");
			} else {
				Intent answer = pick ? media.picked(image) : null;
				if (!pick) {
					media.shoot(inner(asked), image);
				}
				shadowOf(top).receiveResult(asked, Activity.RESULT_OK, answer);
				asked = null;
			}
		} else if (line.equals("back")) {
			top.onBackPressed();
		} else if (line.startsWith("menu ")) {
			RoboMenu menu = optionsMenu(top);
			menu.add(0, android.R.id.home, 0, "up");
			for (int i = 0; i < menu.size(); i++) {
				if (menu.getItem(i).getTitle().toString().equalsIgnoreCase(line.substring(5))) {
					top.onOptionsItemSelected(menu.getItem(i));
				}
			}
		} else if (line.startsWith("type ")) {
			String[] kv = line.substring(5).split("=", 2);
			View field = find(root, kv[0], true);
			if (field instanceof EditText) {
				// a number picker (date, time) takes typed text when its field loses focus, as on a device
				boolean picker = field.getParent() instanceof NumberPicker && field.requestFocus();
				((EditText) field).setText(kv[1]);
				if (picker) {
					field.clearFocus();
				}
			} else {
				System.out.println("(no field " + kv[0] + ")");
			}
		} else if (line.startsWith("tap ")) {
			View v = find(root, line.substring(4), false);
			if (v == null) {
				System.out.println("(nothing shows " + line.substring(4) + ")");
				return;
			}
			View row = v;
			while (!row.isClickable() && row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) {
				row = (View) row.getParent();
			}
			if (!row.isClickable() && row.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) row.getParent();
				int pos = list.getPositionForView(row);
				list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
			} else {
				row.performClick();
			}
		}
	}

	/** Idles the app, draws its frames, follows the activities it starts and finishes, and prints the screen. */
	private void settle() {
		Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (!stack.isEmpty()) {
				// drawing runs the views' animations on, such as the drawer's sliding; what views
				// print while they draw is left out
				drawing = true;
				stack.get(stack.size() - 1).get().getWindow().getDecorView().draw(canvas);
				drawing = false;
			}
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null && next.getComponent() == null) {
				// another app (a browser, a share's target, the gallery, the camera): the app's screen stays
				asked = next;
				askedBy = stack.get(stack.size() - 1).get();
				System.out.println("(the app asks another app: " + other(next) + ")");
			} else if (next != null) {
				if (!stack.isEmpty()) {
					stack.get(stack.size() - 1).pause().stop();
				}
				Class<? extends Activity> c = classOf(next);
				if ((next.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK)) != 0) {
					for (int j = 0; j < stack.size(); j++) {
						if (stack.get(j).get().getClass() == c || (next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
							while (stack.size() > j) {
								stack.remove(j).destroy();
							}
						}
					}
				}
				stack.add(Robolectric.buildActivity(c, next).setup());
			}
			for (int j = stack.size() - 1; j >= 0; j--) {
				Activity done = stack.get(j).get();
				if (done.isFinishing()) {
					if (j > 0 && shadowOf(done).getResultIntent() != null) {
						shadowOf(stack.get(j - 1).get()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
					}
					stack.remove(j).pause().stop().destroy();
					if (j == stack.size() && j > 0) {
						stack.get(j - 1).restart().resume();
					}
				}
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		if (stack.isEmpty()) {
			System.out.println("(the app has closed)");
			return;
		}
		if (stack.get(stack.size() - 1).get() instanceof FragmentActivity) {
			leaveRecordings(((FragmentActivity) stack.get(stack.size() - 1).get()).getSupportFragmentManager());
		}
		System.out.println("== " + stack.get(stack.size() - 1).get().getClass().getSimpleName());
		print(topWindow());
		RoboMenu menu = optionsMenu(stack.get(stack.size() - 1).get());
		for (int i = 0; i < menu.size(); i++) {
			System.out.println("  menu: " + menu.getItem(i).getTitle());
		}
		if (ShadowToast.getLatestToast() != null) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
			ShadowToast.reset();
		}
	}

	/** Writes the file a device's recorder would have left for each take the recorders hold. */
	private static void leaveRecordings(FragmentManager fragments) {
		if (fragments.getFragments() == null) {
			return;
		}
		for (Fragment f : fragments.getFragments()) {
			if (f instanceof RecordFragment) {
				String take = ((RecordFragment) f).finalFile;
				if (take != null && take.startsWith("/") && !new File(take).exists()) {
					try {
						AppRun.wav(take);
					} catch (IOException e) {
						throw new RuntimeException(e);
					}
				}
			}
			if (f != null) {
				leaveRecordings(f.getChildFragmentManager());
			}
		}
	}

	private static RoboMenu optionsMenu(Activity activity) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		return menu;
	}

	/** A chooser's inner intent, else the intent. */
	private static Intent inner(Intent intent) {
		return Intent.ACTION_CHOOSER.equals(intent.getAction()) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
	}

	/** What an intent asks of another app: its action, its URL or type, where a photo goes, a share's subject and text. */
	private static String other(Intent intent) {
		Intent i = inner(intent);
		String s = i.getAction();
		Object[] parts = {i.getData(), i.getType(), i.getParcelableExtra(MediaStore.EXTRA_OUTPUT),
				i.getStringExtra(Intent.EXTRA_SUBJECT), i.getStringExtra(Intent.EXTRA_TEXT)};
		String[] labels = {"", "", "output: ", "subject: ", "text: "};
		for (int j = 0; j < parts.length; j++) {
			s += parts[j] == null ? "" : ", " + labels[j] + parts[j];
		}
		return s;
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> classOf(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The top window: the top activity's newest dialog if one shows, else the activity. A window that takes no
	 * focus, such as a field's error popup, is no screen of its own.
	 */
	private View topWindow() {
		Activity top = stack.get(stack.size() - 1).get();
		try {
			Class<?> global = Class.forName("android.view.WindowManagerGlobal");
			Field views = global.getDeclaredField("mViews");
			views.setAccessible(true);
			List<?> roots = (List<?>) views.get(global.getMethod("getInstance").invoke(null));
			for (int i = roots.size() - 1; i >= 0; i--) {
				View v = (View) roots.get(i);
				Context c = v.getContext();
				while (c instanceof ContextWrapper && !(c instanceof Activity)) {
					c = ((ContextWrapper) c).getBaseContext();
				}
				if (v.isShown() && c == top && v != top.getWindow().getDecorView()
						&& (((WindowManager.LayoutParams) v.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) {
					return v;
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
		return top.getWindow().getDecorView();
	}

	private static void print(View v) {
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			String text = t.getText().length() > 0 ? t.getText().toString() : t.getHint() == null ? "" : "(" + t.getHint() + ")";
			String mark = v instanceof Checkable ? (((Checkable) v).isChecked() ? "[x] " : "[ ] ") : "";
			String id = idName(v).length() > 0 ? idName(v) + ": " : "";
			if (text.length() > 0 || v instanceof EditText || v instanceof Checkable) {
				System.out.println("  " + mark + id + text + (t.getError() != null ? "  !" + t.getError() : ""));
			}
		}
		if (!(v instanceof TextView) && v.hasOnClickListeners() && name(v).length() > 0) {
			System.out.println("  [" + name(v) + "]");
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}

	private static String idName(View v) {
		try {
			// an id the app set itself (a number, no resource) has no name
			return v.getId() != View.NO_ID && v.getId() >>> 24 != 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
		} catch (RuntimeException e) {
			return "";
		}
	}

	/** A view's id name, or where it has none its content description (the word a control without text shows). */
	private static String name(View v) {
		return idName(v).length() > 0 || v.getContentDescription() == null ? idName(v) : v.getContentDescription().toString();
	}

	/**
	 * The shown view (a field, where fields) whose text, hint or name is the given one; "<key>#n"
	 * picks the n-th of them on screen.
	 */
	private static View find(View root, String key, boolean fields) {
		Matcher m = Pattern.compile("(.*)#(\\d+)").matcher(key);
		boolean nth = m.matches();
		List<View> found = new ArrayList<>();
		collect(root, nth ? m.group(1) : key, found);
		found.removeIf(v -> fields && !(v instanceof EditText));
		int n = nth ? Integer.parseInt(m.group(2)) : 1;
		return n >= 1 && found.size() >= n ? found.get(n - 1) : null;
	}

	private static void collect(View v, String key, List<View> found) {
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView && (((TextView) v).getText().toString().equalsIgnoreCase(key)
				|| ("" + ((TextView) v).getHint()).equalsIgnoreCase(key)) || name(v).equals(key)) {
			found.add(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), key, found);
			}
		}
	}
}
