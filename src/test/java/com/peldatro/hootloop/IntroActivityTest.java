/*
 * Checks the intro slideshow. Next and prev page through five slides, and the skip label becomes
 * finish on the last one. Finishing or skipping sets isFirstRun to false in the default shared
 * preferences and hands over to LoggedOutActivity. A slide image must also be shown again as a
 * live bitmap after a pause and resume.
 */
package com.peldatro.hootloop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.priteno.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

	@Test
	public void nextPrevAndFinishOnLastSlide() {
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
		ViewFlipper flipper = intro.findViewById(R.id.intro_flipper);
		TextView skip = intro.findViewById(R.id.intro_skip);
		View prev = intro.findViewById(R.id.intro_prev);
		View next = intro.findViewById(R.id.intro_next);

		// On the first slide prev is INVISIBLE, so it keeps its space in the layout.
		assertEquals(View.INVISIBLE, prev.getVisibility());
		next.performClick();
		assertEquals(1, flipper.getDisplayedChild());
		assertEquals(View.VISIBLE, prev.getVisibility());
		prev.performClick();
		assertEquals(0, flipper.getDisplayedChild());

		// Four clicks from slide 0 reach child 4, the last slide. One more next there ends the
		// intro instead of paging.
		for (int i = 0; i < 4; i++) {
			next.performClick();
		}
		assertEquals(4, flipper.getDisplayedChild());
		assertEquals(intro.getString(R.string.finish), skip.getText().toString());
		next.performClick();

		assertTrue(intro.isFinishing());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(intro).getBoolean("isFirstRun", true));
		AppRun.next(LoggedOutActivity.class);
	}

	@Test
	public void skipEndsTheIntro() {
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
		intro.findViewById(R.id.intro_skip).performClick();
		assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getBoolean("isFirstRun", true));
		AppRun.next(LoggedOutActivity.class);
	}

	@Test
	public void slidesShowAgainAfterPauseAndResume() {
		ActivityController<IntroActivity> controller = Robolectric.buildActivity(IntroActivity.class).setup();
		ImageView slide = controller.get().findViewById(R.id.flipImg0);
		// The slide bitmap is not there right after setup, so the test polls until one is shown.
		AppRun.waitFor(() -> shownBitmap(slide) != null);

		controller.pause().resume();
		AppRun.waitFor(() -> shownBitmap(slide) != null);
		// The bitmap shown after resume must not be recycled, since drawing a recycled bitmap
		// throws.
		assertFalse(shownBitmap(slide).isRecycled());
	}

	private static Bitmap shownBitmap(ImageView view) {
		// Returns null until a BitmapDrawable is set, which keeps waitFor polling.
		return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
	}
}
