package com.quanolin.petrescuers.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.quanolin.petrescuers.PetRescuerApp;
import com.quanolin.petrescuers.R;
import com.quanolin.petrescuers.classes.PreferencesHelper;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushPreferences;

/** 
*	This activity is the fourth step of the setup wizard.
*	It lets the user enter an email address they can be contacted at.
*	Clicking the next button takes the user to HomeActivity.
*	The back button goes to the third step WizardStep3Notifications activity.
*	
* 	@see com.quanolin.petrescuers.activities.WizardStep3Notifications
* 	@see com.quanolin.petrescuers.activities.HomeActivity
*/
public class WizardStep4Email extends TrackedActivity
{
	private SharedPreferences prefs;
	private ProgressDialog dialog;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wizardstep4);
		// Code reading these keys must use the same file name.
		prefs = getSharedPreferences("PetRescuerPreferences", MODE_PRIVATE);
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
	
	
	public void privacyLinkClick(View target)
	{
		Intent privacyIntent = new Intent(this, PrivacyActivity.class);
		startActivity(privacyIntent);
	}
	
	
	/** 
	*	Handles button clicks
	*/
	public void btnStep4Click(View target)
	{
		switch (target.getId())
		{
			case R.id.btnStep4Back:
			{
				finish();
				break;
			}
			case R.id.btnStep4Next:
			{
				EditText emailText = (EditText)findViewById(R.id.emailText);
				
				//set a new Editor
				SharedPreferences.Editor prefEditor = prefs.edit();
				
				final PetRescuerApp appState = ((PetRescuerApp) getApplication());
				
				// Get intent that started this step
				Intent step3Intent = getIntent();
				
				// Get params sent to intent
				final String email = emailText.getText().toString();
				// If extras are missing, the defaults are a 10 mile area and push off.
				final int area = step3Intent.getIntExtra("AlertArea", 10);
				final String zip = appState.FormatZip(step3Intent.getStringExtra("ZipLocation"));
				final String latitude = step3Intent.getStringExtra("Latitude");
				final String longitude = step3Intent.getStringExtra("Longitude");
				final String phoneId = appState.GetPhoneId();
				final boolean doPushNotify = step3Intent.getBooleanExtra("DoPushNotify", false);
				
				// Save custom prefs
				prefEditor.putString("ZipLocation", zip);
				prefEditor.putString("Latitude", latitude);
				prefEditor.putString("Longitude", longitude);
				prefEditor.putInt("AlertArea", area);
				prefEditor.putBoolean("DoPushNotify", doPushNotify);
				prefEditor.putString("NewsletterEmail", email);
				
				if (doPushNotify)
				{
					// This local prefs hides the SharedPreferences field inside this block only.
					PushPreferences prefs = PushManager.shared().getPreferences();
					String deviceId = prefs.getPushId();
					
					// An empty push id or the literal "null" triggers one more read.
					if (deviceId == null || deviceId.equals("") || deviceId.equals("null"))
						deviceId = prefs.getPushId();
					
					// String.valueOf turns a null id into the text "null".
					prefEditor.putString("DeviceToken", String.valueOf(deviceId));
				}
				
				//commit to storage
				prefEditor.commit();
				
				//update app
				appState.SearchParams.distanceInMiles = area;
				appState.SearchParams.zipCode = zip;
				appState.SearchParams.latitude = latitude;
				appState.SearchParams.longitude = longitude;
				
				// Not cancelable, so the user cannot leave while the server update is running.
				dialog = ProgressDialog.show(this, "", "Updating preferences", true, false);
				
				// Do work on background thread
	    		new Thread(new Runnable() 
				{
	    	        public void run() 
	    	        {
	    	        	// Update server with new preference data
	    	        	PreferencesHelper.UpdateSettings(WizardStep4Email.this, email, String.valueOf(area), zip, phoneId);
	    			    if (doPushNotify)
						{
	    			    	PreferencesHelper.UpdatePushSettings(WizardStep4Email.this, phoneId);
						}
	    	        	
	    	        	// This sets flag that server and device are syncd
	    	        	// this flag should only be set when both the device and server are updated
	    	        	appState.UpdateHasPreferences(true);
	    	        	
	    	        	// Return to home page
	    	        	CompleteWizard();
	    	        }
				}).start();
				
				break;
			}
		}
	}
	
	
	/** Return to home page ... or finish first time install wizard */
	private void CompleteWizard()
	{
		// This stops the push service started in WizardStep3Notifications.
		PushManager.stopService();
		if (dialog != null && dialog.isShowing()) 
        {
			dialog.dismiss();
        }

		Intent homeIntent = new Intent(this, HomeActivity.class);
		
		// Clear activities above the home page from the stack
		homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(homeIntent);
	}
}
