/*
 * Stand-in for android.support.v4.preference.PreferenceFragment, a small outside library (not part
 * of Google's support library, not served) that shows an XML preference screen in a support
 * Fragment. Android's own PreferenceManager inflates and holds the screen (so that preferences
 * find the ones they depend on); its Activity constructor, inflateFromResource and setPreferences
 * are hidden, so they are reached by reflection. The screen binds itself to a ListView, which
 * hands each click to its preference: click listeners, check boxes with their change listeners
 * and stored values, and <intent> entries.
 */
package android.support.v4.preference;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Method;

public class PreferenceFragment extends Fragment {

	private static final int FIRST_REQUEST_CODE = 100;

	private PreferenceManager manager;
	private PreferenceScreen screen;
	private ListView list;

	public void addPreferencesFromResource(int preferencesResId) {
		try {
			if (manager == null) {
				manager = PreferenceManager.class.getConstructor(Activity.class, int.class)
						.newInstance(getActivity(), FIRST_REQUEST_CODE);
			}
			screen = (PreferenceScreen) PreferenceManager.class
					.getMethod("inflateFromResource", Context.class, int.class, PreferenceScreen.class)
					.invoke(manager, getActivity(), preferencesResId, screen);
			Method setPreferences = PreferenceManager.class.getDeclaredMethod("setPreferences", PreferenceScreen.class);
			setPreferences.setAccessible(true);
			setPreferences.invoke(manager, screen);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot inflate preferences", e);
		}
		bindPreferences();
	}

	public Preference findPreference(CharSequence key) {
		return screen == null ? null : screen.findPreference(key);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		list = new ListView(getActivity());
		list.setId(android.R.id.list);
		bindPreferences();
		return list;
	}

	@Override
	public void onDestroyView() {
		list = null;
		super.onDestroyView();
	}

	private void bindPreferences() {
		if (list != null && screen != null) {
			screen.bind(list);
		}
	}
}
