package com.quanolin.petrescuers.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.quanolin.petrescuers.R;
import com.urbanairship.push.PushManager;

/** 
*	This activity is the third step of the setup wizard.
*	It lets the user enable push notification.
*	Clicking the next button takes the user to WizardStep4Email activity.
*	The back button goes to the second step WizardStep2Area activity.
*	
* 	@see com.quanolin.petrescuers.activities.WizardStep2Area
* 	@see com.quanolin.petrescuers.activities.WizardStep4Email
*/
public class WizardStep3Notifications extends TrackedActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wizardstep3);
	}

	/** On start of activity, sets up flurry agent */
	@Override
	protected void onStart() {
		super.onStart();

		FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
	}


	/** On stop, tells flurry agent to end session */
	@Override
	public void onStop() {
		super.onStop();

		FlurryAgent.onEndSession(this);
	}


	/**
	 * Handles button clicks
	 */
	public void btnStep3Click(View target) {
		switch (target.getId()) {
		case R.id.btnStep3Back: {
			// Finishing returns to WizardStep2Area, which is still below this step on the back
			// stack.
			finish();
			break;
		}
		case R.id.btnStep3Next: {
			CheckBox chkPushNotify = (CheckBox)findViewById(R.id.chkPushNotify);
			// The push service starts whichever way the box is set. WizardStep4Email stops it in
			// CompleteWizard.
			PushManager.startService();

			if (chkPushNotify.isChecked()) {
				// Enable push
				PushManager.enablePush();
			} else {
				// Disable push
				PushManager.disablePush();
			}

			// Get intent that started this step
			Intent step2Intent = getIntent();

			// Start step 4
			Intent wizardStep4Intent = new Intent(this, WizardStep4Email.class);
			// This carries the zip, lat, lon and AlertArea extras from the earlier steps.
			wizardStep4Intent.putExtras(step2Intent);
			// Step 4 reads this with a default of false if the extra is absent.
			wizardStep4Intent.putExtra("DoPushNotify", chkPushNotify.isChecked());
			startActivity(wizardStep4Intent);

			break;
		}
		}
	}
}
