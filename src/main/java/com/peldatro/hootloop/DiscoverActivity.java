/*
 * Empty activity on the support action-bar base, with no behavior of its own.
 */
package com.peldatro.hootloop;

import android.support.v7.app.ActionBarActivity;

public class DiscoverActivity extends ActionBarActivity {
}
