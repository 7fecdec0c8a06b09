/*
 * Walks a finder through a flipper of pages: child 0 is the start, and the two buttons wired to
 * btnFoundPetClick show child 1 or 2. Back from either of those returns to child 0, and back from
 * child 0 leaves the screen. The options menu links home and to settings, and Flurry sessions
 * bracket each visible period.
 */
package com.quanolin.petrescuers.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ViewFlipper;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.quanolin.petrescuers.R;

public class FoundPetActivity extends TrackedActivity {

	ViewFlipper viewFlipper;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.foundpet);
		viewFlipper = (ViewFlipper) findViewById(R.id.foundPetViewFlipper);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
	}
	
	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	public void btnFoundPetClick(View v) {

	    // Any other view id matches neither case and leaves the shown page unchanged.
	    switch (v.getId()) {
	    case R.id.btnFoundPetSafe:
	      viewFlipper.setDisplayedChild(1);
	      break;
	    case R.id.btnFoundPetUnsafe:
		      viewFlipper.setDisplayedChild(2);
	        break;
	    }	
	}

	// handle the home click
	public void homeClick(View v) {
		Intent intent = new Intent(this, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	@Override
	public void onBackPressed(){
		if(viewFlipper.getDisplayedChild() > 0) {
			viewFlipper.setDisplayedChild(0); 
		} else {
			super.onBackPressed();
		}
	}

	@Override
	  public boolean onCreateOptionsMenu(Menu menu) {
	    super.onCreateOptionsMenu(menu);
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.menu, menu);
	    Intent homeAction = new Intent(this, HomeActivity.class);
	    homeAction.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    // Items are set by position, so the inflated menu must have home at index 0 and settings
	    // at index 1; CLEAR_TOP reuses an existing home screen instead of stacking another.
	    menu.getItem(0).setIntent(homeAction);
	    menu.getItem(1).setIntent(new Intent(this, SettingsActivity.class));
	    return true;
	  }	
}
