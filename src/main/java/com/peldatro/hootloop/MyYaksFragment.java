/*
 * A screen with three tabs: sent, scheduled and draft. It swaps the matching child fragment into
 * myYaksFragContainer. onCreateView defaults selectedId to the sent tab. onResume then looks up
 * the tab views, registers this class as their click listener, lets a "fromSched" argument
 * override the tab and calls toggleTab. toggleTab restyles all three headers and calls
 * showTabFragment, which replaces the child fragment. onDestroyView removes that child, kept in
 * nestedFragment.
 */
package com.peldatro.hootloop;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priteno.R;

public class MyYaksFragment extends Fragment implements
		View.OnClickListener {
	private RelativeLayout sentView;
	private RelativeLayout schedView;
	private RelativeLayout draftView;
	private TextView sentText;
	private TextView schedText;
	private TextView draftText;
	private ImageView sentShadow;
	private ImageView schedShadow;
	private ImageView draftShadow;
	private ImageView sentSelected;
	private ImageView schedSelected;
	private ImageView draftSelected;
	private Fragment nestedFragment;
	/**
	 * Holds the view id of one of the three tab headers (myYaksSent, myYaksScheduled or
	 * myYaksDraft) rather than an index.
	 */
	private int selectedId; //keep track of the current tab's id
	        
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_myyaks, container, false);
		// This is reset each time the view is created, so a new view starts on the sent tab unless
		// onResume's arguments say otherwise.
		selectedId = R.id.myYaksSent;
        			
		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public void onResume() {
		super.onResume();
		// Arguments persist across resumes, so when "fromSched" is present it picks the tab again
		// on every resume, overriding a tab chosen since.
		Bundle b = getArguments();
		// The lookups run on every resume, after the view exists, and refresh the fields each
		// time.
		sentView = (RelativeLayout) getView().findViewById(R.id.myYaksSent);
		sentText = (TextView) getView().findViewById(R.id.myYaksSentText);
		sentSelected = (ImageView) getView().findViewById(R.id.myYaksSentSelected);
		schedView = (RelativeLayout) getView().findViewById(R.id.myYaksScheduled);
		schedText = (TextView) getView().findViewById(R.id.myYaksSchedText);
		schedSelected = (ImageView) getView().findViewById(R.id.myYaksSchedSelected);
		draftView = (RelativeLayout) getView().findViewById(R.id.myYaksDraft);
		draftText = (TextView) getView().findViewById(R.id.myYaksDraftText);
		draftSelected = (ImageView) getView().findViewById(R.id.myYaksDraftSelected);
		sentShadow = (ImageView) getView().findViewById(R.id.shadowSent);
		schedShadow = (ImageView) getView().findViewById(R.id.shadowScheduled);
		draftShadow = (ImageView) getView().findViewById(R.id.shadowDraft);
		sentView.setClickable(true);
		sentView.setOnClickListener(this);
		schedView.setClickable(true);
		schedView.setOnClickListener(this);
		draftView.setClickable(true);
		draftView.setOnClickListener(this);
		
		//check to see if we're coming from scheduled deliveries
		if(b != null) {
			if(b.containsKey("fromSched")) {
				if(b.getBoolean("fromSched")){
					this.selectedId = R.id.myYaksScheduled;
				} else {
					this.selectedId = R.id.myYaksSent;
				}
					
			}
		}
		// toggleTab also replaces the child fragment, so each resume builds a new child instance,
		// which then refreshes its own data.
		toggleTab(this.selectedId);
		
	}
	
	/**
	 * Picks the child class from the header id and keeps it in nestedFragment so that
	 * onDestroyView can remove it later.
	 */
	private void showTabFragment(int viewId) {
		FragmentManager fmanager = this.getChildFragmentManager();
		Fragment sFrag = new Fragment();
		switch(viewId) {
		case R.id.myYaksSent:
			sFrag = new MySentYaksFragment();
			break;
		case R.id.myYaksScheduled:
			sFrag = new MyScheduledYaksFragment();
			break;
		case R.id.myYaksDraft:
			sFrag = new MyDraftYaksFragment();
			break;
		}
		FragmentTransaction trans = fmanager.beginTransaction();
		nestedFragment = sFrag;
	    trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
	    trans.setTransitionStyle(0);
	    // replace drops whatever child was in the container before adding the new one.
	    trans.replace(R.id.myYaksFragContainer, nestedFragment);
	    trans.commit();
		
	}

	@Override
	public void onClick(View v) {
		// The clicked view's id doubles as the tab id. toggleTab ignores any other id.
		//change colors and selected tab
		this.toggleTab(v.getId());
		
	}
	
	/**
	 * Every case follows one pattern. The chosen header gets the background color with orange
	 * text, its shadow hidden and its selected marker shown. The other two get an orange
	 * background, background-colored text and an orange drop shadow. Unknown ids fall through and
	 * change nothing.
	 */
	private void toggleTab(int tabId) {
		
		switch(tabId){
		case R.id.myYaksSent:
			selectedId = R.id.myYaksSent;
			sentView.setBackgroundColor(this.getResources().getColor(R.color.ys_background));
			sentShadow.setVisibility(View.INVISIBLE);
			sentText.setTextColor(this.getResources().getColor(R.color.orange));
			sentSelected.setVisibility(View.VISIBLE);
			
			schedView.setBackgroundColor(this.getResources().getColor(R.color.orange));
			schedText.setTextColor(this.getResources().getColor(R.color.ys_background));
			schedSelected.setVisibility(View.INVISIBLE);
			schedShadow.setImageDrawable(this.getResources().getDrawable(R.drawable.ys_dropshadow_orange));
			schedShadow.setVisibility(View.VISIBLE);
			
			draftView.setBackgroundColor(this.getResources().getColor(R.color.orange));
			draftText.setTextColor(this.getResources().getColor(R.color.ys_background));
			draftShadow.setImageDrawable(this.getResources().getDrawable(R.drawable.ys_dropshadow_orange));
			draftShadow.setVisibility(View.VISIBLE);
			draftSelected.setVisibility(View.INVISIBLE);
			
			// The current tab is made unclickable, so tapping it again does not rebuild its
			// fragment.
			sentView.setClickable(false);
			schedView.setClickable(true);
			draftView.setClickable(true);
			this.showTabFragment(tabId);
			break;
		case R.id.myYaksScheduled:
			selectedId = R.id.myYaksScheduled;
			schedView.setBackgroundColor(this.getResources().getColor(R.color.ys_background));
			schedShadow.setVisibility(View.INVISIBLE);
			schedText.setTextColor(this.getResources().getColor(R.color.orange));
			schedSelected.setVisibility(View.VISIBLE);
			
			sentView.setBackgroundColor(this.getResources().getColor(R.color.orange));
			sentText.setTextColor(this.getResources().getColor(R.color.ys_background));
			sentSelected.setVisibility(View.INVISIBLE);
			sentShadow.setImageDrawable(this.getResources().getDrawable(R.drawable.ys_dropshadow_orange));
			sentShadow.setVisibility(View.VISIBLE);
			
			draftView.setBackgroundColor(this.getResources().getColor(R.color.orange));
			draftText.setTextColor(this.getResources().getColor(R.color.ys_background));
			draftShadow.setImageDrawable(this.getResources().getDrawable(R.drawable.ys_dropshadow_orange));
			draftShadow.setVisibility(View.VISIBLE);
			draftSelected.setVisibility(View.INVISIBLE);
			
			sentView.setClickable(true);
			schedView.setClickable(false);
			draftView.setClickable(true);
			this.showTabFragment(tabId);
			break;
		case R.id.myYaksDraft:
			selectedId = R.id.myYaksDraft;
			draftView.setBackgroundColor(this.getResources().getColor(R.color.ys_background));
			draftShadow.setVisibility(View.INVISIBLE);
			draftText.setTextColor(this.getResources().getColor(R.color.orange));
			draftSelected.setVisibility(View.VISIBLE);
			
			schedView.setBackgroundColor(this.getResources().getColor(R.color.orange));
			schedText.setTextColor(this.getResources().getColor(R.color.ys_background));
			schedSelected.setVisibility(View.INVISIBLE);
			schedShadow.setImageDrawable(this.getResources().getDrawable(R.drawable.ys_dropshadow_orange));
			schedShadow.setVisibility(View.VISIBLE);
			
			sentView.setBackgroundColor(this.getResources().getColor(R.color.orange));
			sentText.setTextColor(this.getResources().getColor(R.color.ys_background));
			sentShadow.setImageDrawable(this.getResources().getDrawable(R.drawable.ys_dropshadow_orange));
			sentShadow.setVisibility(View.VISIBLE);
			sentSelected.setVisibility(View.INVISIBLE);
			
			sentView.setClickable(true);
			schedView.setClickable(true);
			draftView.setClickable(false);
			this.showTabFragment(tabId);
			break;
		}
		
	}
	
	@Override
	public void onDestroyView() {
		
        // The child is removed before super.onDestroyView. Any exception is swallowed, for example
        // when nestedFragment is still null.
        try {
            FragmentTransaction transaction = this.getChildFragmentManager().beginTransaction();
            transaction.remove(nestedFragment);
            transaction.commit();
        } catch (Exception e) { } 
        
        super.onDestroyView();
    }
	
}
