/*
 * Checks where a launch of MainActivity ends up. It finishes and opens LoggedOutActivity; on a
 * first run that screen finishes too and opens IntroActivity. Once isFirstRun is false,
 * LoggedOutActivity stays open and shows its sign-in view.
 */
package com.peldatro.hootloop;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.priteno.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void firstRunLandsOnIntroLaterRunsOnLoggedOutScreen() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(main.isFinishing());
		LoggedOutActivity loggedOut = AppRun.next(LoggedOutActivity.class);
		assertTrue(loggedOut.isFinishing());
		AppRun.next(IntroActivity.class);

		// commit writes the preference synchronously, so the next MainActivity launch reads false.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.edit().putBoolean("isFirstRun", false).commit();
		Robolectric.buildActivity(MainActivity.class).setup();
		loggedOut = AppRun.next(LoggedOutActivity.class);
		assertFalse(loggedOut.isFinishing());
		assertNotNull(loggedOut.findViewById(R.id.logged_out_sign_in));
	}
}
