/*
 * Maps a navigation drawer position to a new instance of the screen fragment shown there, creating
 * a fresh fragment on each call.
 */
package com.peldatro.hootloop.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.peldatro.hootloop.FollowingFragment;
import com.peldatro.hootloop.InboxFragment;
import com.peldatro.hootloop.MyFeedsFragment;
import com.peldatro.hootloop.MyYaksFragment;
import com.peldatro.hootloop.PreferencesFragment;
import com.peldatro.hootloop.SearchFragment;

public class NavDrawerFragmentAdapter {

    public NavDrawerFragmentAdapter(FragmentManager fm) {
    }

    /**
     * Positions 0 to 4 map to inbox, my feeds, my yaks, following and search, and 6 to
     * preferences; 5 and any other value return null, so callers must check for it.
     */
    public Fragment getItem(int position) {
        Fragment f;
        switch (position) {
            case 0: {
                f = new InboxFragment();
                break;
            }
            case 1: {
                f = new MyFeedsFragment();
                break;
            }
            case 2: {
                f = new MyYaksFragment();
                break;
            }
            case 3: {
                f = new FollowingFragment();
                break;
            }
            case 4: {
                f = new SearchFragment();
                break;
            }
            case 6: {
                f = new PreferencesFragment();
                break;
            }

            default: {
                f = null;
                break;
            }
        }
        return f;
    }
}
