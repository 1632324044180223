package com.priteno.base;

import android.support.v4.app.Fragment;

/**
 * A screen whose content comes from the server and can be fetched again on request.
 */
public abstract class YsRefreshableFragment extends Fragment {

	public abstract void doRefresh();
}
