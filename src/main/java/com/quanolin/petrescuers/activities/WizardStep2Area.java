package com.quanolin.petrescuers.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.quanolin.petrescuers.R;

/**
	This activity is the second step of the setup wizard.
	It lets the user set an initial default alert area.
	Clicking the next button takes the user to WizardStep3Notifications activity.
	The back button goes to the first step WizardStep1Location activity.
	
	@see com.quanolin.petrescuers.activities.WizardStep1Location
	@see com.quanolin.petrescuers.activities.WizardStep3Notifications
*/
public class WizardStep2Area extends TrackedActivity
{
	/**
	 * The default is 10 miles, the same fallback WizardStep4Email uses for a missing AlertArea.
	 */
	private int areaDistance = 10;
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wizardstep2);
    }
	
	/** On start of activity, sets up flurry agent */
	@Override
	protected void onStart() 
    {
      super.onStart();

      FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
    }

	
	/** On stop, tells flurry agent to end session */
    @Override
    public void onStop() 
    {
      super.onStop();

      FlurryAgent.onEndSession(this);
    }
	
		
	/** 
	*	Handles button clicks
	*/
	public void btnStep2Click(View target)
	{
	    // The three buttons act as one choice group. Each case resets all three images so only one
	    // shows "on".
	    ImageButton btn5Mile = (ImageButton)findViewById(R.id.btnStep2Mile5);
	    ImageButton btn10Mile = (ImageButton)findViewById(R.id.btnStep2Mile10);
	    ImageButton btn25Mile = (ImageButton)findViewById(R.id.btnStep2Mile25);
		
		switch (target.getId())
		{
			case R.id.btnStep2Back:
			{
				// Finishing returns to WizardStep1Location, which is still below this step on the
				// back stack.
				finish();
				break;
			}
	    	case R.id.btnStep2Mile5:
	    	{
	    		btn5Mile.setImageResource(R.drawable.wizard_5mile_on);
	    		btn10Mile.setImageResource(R.drawable.wizard_10mile_off);
	    		btn25Mile.setImageResource(R.drawable.wizard_25mile_off);
	    		areaDistance = 5;
	    		break;
	    	}
	    	case R.id.btnStep2Mile10:
	    	{
	    		btn5Mile.setImageResource(R.drawable.wizard_5mile_off);
	    		btn10Mile.setImageResource(R.drawable.wizard_10mile_on);
	    		btn25Mile.setImageResource(R.drawable.wizard_25mile_off);
	    		areaDistance = 10;
	    		break;
	    	}
	    	case R.id.btnStep2Mile25:
	    	{
	    		btn5Mile.setImageResource(R.drawable.wizard_5mile_off);
	    		btn10Mile.setImageResource(R.drawable.wizard_10mile_off);
	    		btn25Mile.setImageResource(R.drawable.wizard_25mile_on);
	    		areaDistance = 25;
	    		break;
	    	}
	    	case R.id.btnStep2Next:
	    	{
	    		// Get intent that started this step
				Intent step1Intent = getIntent();
	    		
	    		Intent wizardStep3Intent = new Intent(this, WizardStep3Notifications.class);
	    		// This copies ZipLocation, Latitude and Longitude from step 1, so step 4 gets
	    		// every setting in one intent.
	    		wizardStep3Intent.putExtras(step1Intent);
	    		// This is stored as an int, and step 4 reads it with getIntExtra, so the type must
	    		// stay int.
	    		wizardStep3Intent.putExtra("AlertArea", areaDistance);
	    		
	    		startActivity(wizardStep3Intent);
	    		
	    		break;
	    	}
    	}
	}
}
