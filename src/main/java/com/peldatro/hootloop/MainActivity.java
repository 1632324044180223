/*
 * Main screen for a signed-in user: without a stored auth token it sends the user to
 * LoggedOutActivity, otherwise it builds a seven-entry navigation drawer and swaps the
 * content_frame fragment to the chosen section. A drawer position indexes both navItems and
 * NavDrawerFragmentAdapter, so the order of the addNavItem calls must match the adapter's
 * positions and the NAV_ constants. Launch extras choose the first section; when the activity is
 * recreated from saved state without such extras, the fragment manager's restored fragment stays.
 */
package com.peldatro.hootloop;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.helpshift.Helpshift;
import com.peldatro.hootloop.adapters.NavDrawerFragmentAdapter;
import com.peldatro.hootloop.adapters.NavigationListAdapter;
import com.priteno.R;

import java.util.ArrayList;

/**
 * The main screen: a drawer of sections (inbox, my feeds, my yaks, following, search, help,
 * settings) beside the fragment of the chosen one.
 */
public class MainActivity extends ActionBarActivity {

	/**
	 * Drawer positions fixed by the order of the addNavItem calls in onCreate; changing that order
	 * means changing these too.
	 */
	private static final int NAV_INBOX = 0;
	private static final int NAV_MY_YAKS = 2;
	private static final int NAV_FOLLOWING = 3;
	private static final int NAV_HELP = 5;

	private DrawerLayout drawerLayout;
	private ListView drawerList;
	private ActionBarDrawerToggle drawerToggle;
	private NavDrawerFragmentAdapter fragmentAdapter;
	private ArrayList<NavItem> navItems = new ArrayList<NavItem>();
	/**
	 * Position of the section now in content_frame; Help re-checks it so the drawer highlight
	 * stays on the shown section instead of moving to Help.
	 */
	private int shownPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// An empty token means signed out; returning before setContentView leaves the drawer
		// fields null, which is why onPostCreate checks drawerToggle.
		if (PritenoApplication.getInstance().getAuthToken().length() == 0) {
			startActivity(new Intent(this, LoggedOutActivity.class));
			finish();
			return;
		}

		setContentView(R.layout.activity_main);

		addNavItem(R.string.main_nav_inbox, android.R.drawable.ic_dialog_email);
		addNavItem(R.string.main_nav_my_feeds, android.R.drawable.ic_menu_myplaces);
		addNavItem(R.string.main_nav_my_yaks, android.R.drawable.ic_menu_agenda);
		addNavItem(R.string.main_nav_following, android.R.drawable.ic_menu_recent_history);
		addNavItem(R.string.main_nav_search, android.R.drawable.ic_menu_search);
		addNavItem(R.string.main_nav_help, android.R.drawable.ic_menu_help);
		addNavItem(R.string.main_nav_settings, android.R.drawable.ic_menu_preferences);

		fragmentAdapter = new NavDrawerFragmentAdapter(getSupportFragmentManager());

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerList = (ListView) findViewById(R.id.left_drawer);
		drawerList.setAdapter(new NavigationListAdapter(this, 0, navItems));
		drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectItem(position, null);
			}
		});

		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.main_drawer_open,
				R.string.main_drawer_close);
		drawerLayout.addDrawerListener(drawerToggle);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// Extras pick the starting section: showSubs opens Following, and fromSched or fromSent
		// opens My Yaks with fromSched passed on (false when only fromSent is present). Otherwise
		// Inbox is shown only on a fresh start, because after recreation the fragment manager
		// restores the previous fragment.
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.getBoolean("showSubs")) {
			selectItem(NAV_FOLLOWING, null);
		} else if (extras != null && (extras.containsKey("fromSched") || extras.containsKey("fromSent"))) {
			Bundle args = new Bundle();
			args.putBoolean("fromSched", extras.getBoolean("fromSched"));
			selectItem(NAV_MY_YAKS, args);
		} else if (savedInstanceState == null) {
			selectItem(NAV_INBOX, null);
		}
	}

	private void addNavItem(int label, int icon) {
		navItems.add(new NavItem(getString(label), getResources().getDrawable(icon)));
	}

	/** Shows the section at a drawer position; Help opens the FAQs over the current section. */
	private void selectItem(int position, Bundle args) {
		drawerLayout.closeDrawer(drawerList);
		if (position == NAV_HELP) {
			drawerList.setItemChecked(shownPosition, true);
			Helpshift.showFAQs(this);
			return;
		}
		Fragment fragment = fragmentAdapter.getItem(position);
		// A null fragment from the adapter leaves the current section, highlight and title
		// unchanged.
		if (fragment == null) {
			return;
		}
		// The arguments, which may be null, are set before the transaction is committed.
		fragment.setArguments(args);
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
		shownPosition = position;
		drawerList.setItemChecked(position, true);
		// The title is read from the same navItems position, so the list and the adapter must stay
		// aligned.
		setTitle(navItems.get(position).getNavItem());
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (drawerToggle != null) {
			drawerToggle.syncState();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle consumes home-button taps to open or close the drawer; action_yak opens
		// YakActivity.
		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		if (item.getItemId() == R.id.action_yak) {
			startActivity(new Intent(this, YakActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Public with a single View parameter, the signature an android:onClick layout attribute
	 * needs; it opens CreateFeedActivity.
	 */
	public void createFeedClick(View v) {
		startActivity(new Intent(this, CreateFeedActivity.class));
	}
}
