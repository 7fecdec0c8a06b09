/*
 * Edits the user's alert settings: zip code, alert radius, push opt-in and newsletter email.
 * Radius, zip and newsletter changes are committed to the "PetRescuerPreferences"
 * SharedPreferences, then the full set is sent through PreferencesHelper.UpdateSettings. The push
 * checkbox is stored locally and toggles PushManager. A zip can be typed, checked for five
 * characters and geocoded on a background thread, or found from device location through
 * LocationHelper's callback. Both routes end in handleZipUpdate on the UI thread. The isUpdating
 * flag spans each change, and onBackPressed will not leave while it is set or while the zip field
 * is not five characters long.
 */
package com.quanolin.petrescuers.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.os.Bundle;
import android.os.Handler;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.quanolin.petrescuers.PetRescuerApp;
import com.quanolin.petrescuers.R;
import com.quanolin.petrescuers.classes.LocationHelper;
import com.quanolin.petrescuers.classes.LostPet;
import com.quanolin.petrescuers.classes.PreferencesHelper;
import com.urbanairship.push.PushManager;

public class SettingsActivity extends TrackedActivity {

	/**
	 * Ids passed to showDialog and resolved in onCreateDialog.
	 */
	private static final int DIALOG_PET_AREA  = 1;
	private static final int DIALOG_NEWSLETTER = 2;
	
	/**
	 * Index into the pet_alert_area_items choices. The OK handler maps index 0 to 5 miles, 2 to 25
	 * miles and anything else to 10 miles. The constructor starts it at 1.
	 */
	private int selectedAreaOption;
	
	LocationHelper myLocation = new LocationHelper();
	SharedPreferences prefs;
	EditText txtSettingsNewsletterEmail;
    PetRescuerApp appState;	
    /**
     * Progress dialog shared by the location lookup and the zip update. handleError and
     * handleZipUpdate dismiss it.
     */
    private ProgressDialog dialog = null;
    
    /**
     * True while a settings change is in progress. onBackPressed waits for it to clear before
     * leaving.
     */
    private boolean isUpdating = false;
    
    public SettingsActivity() {
    	selectedAreaOption = 1;
    }
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.settings);
	    
	    // Push is started here and stopped in onDestroy, so the enable and disable calls in
	    // settingsButtonClick run while the service is up.
	    PushManager.startService();
	    
	    appState = ((PetRescuerApp)getApplication());
	    prefs = getSharedPreferences("PetRescuerPreferences", Context.MODE_PRIVATE);	    
	    
	    TextView txtArea = (TextView)findViewById(R.id.petAreaTextView);
	    // A radius that was never saved shows the 10-mile default.
	    txtArea.setText(prefs.getInt("AlertArea", 10) + " mi");
	    CheckBox pushBox = (CheckBox)findViewById(R.id.chkSettingsPushNotify);
	    pushBox.setChecked(prefs.getBoolean("DoPushNotify", false));
	    EditText zipTextView = (EditText)findViewById(R.id.zipTextView);
	    zipTextView.setText(appState.FormatZip(prefs.getString("ZipLocation", "")));
	    
	    zipTextView.clearFocus();
	    // The zip field loses focus and the keyboard stays hidden on entry. The keyboard opens
	    // only on request through enterZipCode.
	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	    
	    zipTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

		        int eventKeyCode = 0;
		        int eventAction = 0;
		    	boolean isShiftPressed = false;
		    	boolean hasHandled = false;
		    	
		    	// IME actions can arrive with a null event. In that case the zero defaults above
		    	// are kept.
		    	if (event != null) {
			        eventKeyCode = event.getKeyCode();
			        eventAction = event.getAction();
			        isShiftPressed = event.isShiftPressed();
		    	}
		    	
		        // KeyEvent.ACTION_DOWN is 0, so the default eventAction of 0 also passes this test
		        // when event is null. As a result, any editor action without a key event starts
		        // the zip update unless Shift is held.
		        if ((eventKeyCode == KeyEvent.KEYCODE_ENTER || eventAction == KeyEvent.ACTION_DOWN ||
		            actionId == EditorInfo.IME_ACTION_GO || 
		            actionId == EditorInfo.IME_ACTION_DONE || 
		            actionId == EditorInfo.IME_ACTION_SEARCH ||
		            actionId == EditorInfo.IME_ACTION_UNSPECIFIED) && !isShiftPressed) {

		        	isUpdating = true;
		        	hasHandled = NewZipEntered((EditText)findViewById(R.id.zipTextView));
		        }

		        // False when NewZipEntered rejects the zip, which leaves the action to the
		        // editor's default handling.
		        return hasHandled;
		    }
		});

	    
	    zipTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Leaving the field also submits the zip, so an edit is checked even without
				// pressing an editor action.
				if (!hasFocus) {
					isUpdating = true;
					NewZipEntered((EditText)findViewById(R.id.zipTextView));
				}
			}
		});
	    
	    
	    
    }
	

	@Override
	protected void onStart() {
		   super.onStart();	    
		   FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
	}
	
    @Override
    public void onStop()
    {
       super.onStop();
       FlurryAgent.onEndSession(this);
    }	
    
    @Override
    protected void onDestroy() {
	   PushManager.stopService();
       super.onDestroy();	
    }   
    
    public void enterZipCode(View target) {
	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	    EditText t = (EditText)findViewById(R.id.zipTextView);
	    InputMethodManager keyboard = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(t, 0);
    }    
    
    public void settingsButtonClick(View target) {

    	CheckBox chkSettingsPushNotify;
    	SharedPreferences.Editor editor;
    	
	    // One click handler serves several views and dispatches on the id of the view that was
	    // clicked.
	    switch (target.getId()) {
	    	case R.id.btnSettingsZipCode:
	    		locationClick();
	    		break;
	    	case R.id.btnSettingsPetArea:
	    		showDialog(DIALOG_PET_AREA);
	    		break;
	    	case R.id.chkSettingsPushNotify:
	    		// By the time the click arrives the checkbox has already toggled, so isChecked is
	    		// the new choice. It is committed locally and applied to PushManager but not sent
	    		// through UpdateSettings.
	    		isUpdating = true;
	    		chkSettingsPushNotify  = (CheckBox)findViewById(R.id.chkSettingsPushNotify);
	    		editor = prefs.edit();
	    		editor.putBoolean("DoPushNotify", chkSettingsPushNotify.isChecked());
	    		if (chkSettingsPushNotify.isChecked()) {    			
	    			PushManager.enablePush();
	    		} else {
	    				PushManager.disablePush();
	    		}
	    		editor.commit();
	    		isUpdating = false;
	    		break;
	    	case R.id.btnSettingsNewsletter:
	    		showDialog(DIALOG_NEWSLETTER);
	    		break;
	    	case R.id.feedbackView:
    			// Feedback goes through a chooser of apps that handle ACTION_SEND, with the
    			// address and subject taken from string resources.
    			Intent emailIntent = new Intent(Intent.ACTION_SEND);

    		    emailIntent.setType("text/plain");
    		    String[] recipients = {getResources().getText(R.string.settings_feedback_email).toString()}; 
    		    emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients); 
    		    emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getText(R.string.settings_feedback_subject).toString());

    		    startActivity(Intent.createChooser(emailIntent, "Choose your email client"));	    	    
	    	    break;
	    	case R.id.aboutUsView:
	    		Intent aboutUsIntent = new Intent(this, AboutActivity.class);
	    		startActivity(aboutUsIntent);
	    		break;
	    	case R.id.privacyPolicyView:
	    		Intent privacyIntent = new Intent(this, PrivacyActivity.class);
	    		startActivity(privacyIntent);
	    		break;
	    	default:
	    		break;
	    }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are built once per id and then reused. The preselected radius below is
        // therefore worked out only on the first show, and later shows keep the last tapped
        // option.
        Dialog dialog;

        switch(id) {
        case DIALOG_PET_AREA:
        	int alertArea = prefs.getInt("AlertArea", 10);
        	// Maps the stored miles to a choice index: 5 gives 0 and 25 gives 2. Any other value
        	// keeps the current index, which is 1 (10 miles) by default.
        	if (alertArea == 5) {
        		selectedAreaOption = 0;
        	} else if (alertArea == 25) {
        		selectedAreaOption = 2;
        	}
            dialog = new AlertDialog.Builder(this)
                .setIcon(R.drawable.icon_settings_dialog)
                .setTitle(R.string.alert_dialog_pet_area)
                .setSingleChoiceItems(R.array.pet_alert_area_items, selectedAreaOption, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Tapping a choice only records its index. Nothing is saved until OK.
                        selectedAreaOption = whichButton;
                    }
                })
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	isUpdating = true;

                		// Reverse mapping back to miles. For example, index 2 stores 25 and the
                		// label shows "25 mi".
                		int alertArea = 10;
			        	if (selectedAreaOption == 0)
			        		alertArea = 5;
			        	else if (selectedAreaOption == 2)
			        		alertArea = 25;
			        	
                    	SharedPreferences.Editor prefEditor = prefs.edit();
                		prefEditor.putInt("AlertArea", alertArea);
                		prefEditor.commit();
                		// The server always receives the full settings: the stored email and zip,
                		// the new radius as a string, and the phone id.
                		PreferencesHelper.UpdateSettings(SettingsActivity.this, prefs.getString("NewsletterEmail", ""), 
                				String.valueOf(alertArea), prefs.getString("ZipLocation", ""), appState.GetPhoneId());	    
                		TextView txtArea = (TextView)findViewById(R.id.petAreaTextView);
                		txtArea.setText(alertArea + " mi");
                		isUpdating = false;
                    }
                })
                .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .create();
        	break;
        case DIALOG_NEWSLETTER:
        	dialog = new Dialog(this);
 
    	    dialog.setContentView(R.layout.settings_notification);
    	    dialog.setTitle(R.string.alert_dialog_newsletter);
    	    
    	    // Kept in a field so both button listeners below read the same text box.
    	    txtSettingsNewsletterEmail = (EditText)dialog.findViewById(R.id.txtSettingsNewsletterEmail);
    	    txtSettingsNewsletterEmail.setText(prefs.getString("NewsletterEmail",""));
    	    
    	    Button btnSettingsSignUp = (Button)dialog.findViewById(R.id.btnSettingsSignUp);
    	    btnSettingsSignUp.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// An empty entry and a malformed one get different messages. The format is
					// checked with the platform's Patterns.EMAIL_ADDRESS.
					if (!LostPet.IsNullOrEmpty(txtSettingsNewsletterEmail.getText().toString())) {
						if(Patterns.EMAIL_ADDRESS.matcher(txtSettingsNewsletterEmail.getText().toString()).matches()) {
		    	    		isUpdating = true;
							UpdateNewsletterSettings(txtSettingsNewsletterEmail.getText().toString());
							EasyTracker.getTracker().trackEvent("Newsletter", "Subscribe", null, 1);
		    	    		isUpdating = false;
						} else {
							Toast msg = Toast.makeText(SettingsActivity.this, "Please provide a valid email address." ,Toast.LENGTH_SHORT);
				    		msg.show();
						}
					} else {
						Toast msg = Toast.makeText(SettingsActivity.this, "Please provide an email address." ,Toast.LENGTH_SHORT);
			    		msg.show();
					}			
				}
		    });
    	    Button btnSettingsUnsubscribe = (Button)dialog.findViewById(R.id.btnSettingsUnsubscribe);
    	    btnSettingsUnsubscribe.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
		    		isUpdating = true;
					// Unsubscribing clears the box and saves an empty email, which
					// UpdateNewsletterSettings then reports as an unsubscribe.
					txtSettingsNewsletterEmail.setText("");
					UpdateNewsletterSettings("");
					EasyTracker.getTracker().trackEvent("Newsletter", "Unsubscribe", null, 1);
		    		isUpdating = false;
				}
		    });

    	    break;
        default:
            dialog = null;
            break;
        }
        return dialog;

    }    
    
    /**
     * Saves locally first, then syncs all settings. dismissDialog(DIALOG_NEWSLETTER) needs the newsletter dialog
     * to have been shown through showDialog.
     */
    public void UpdateNewsletterSettings(String email) {
		
		isUpdating = true;
		SharedPreferences.Editor prefEditor = prefs.edit();
		prefEditor.putString("NewsletterEmail", email);
		prefEditor.commit();
		
		PreferencesHelper.UpdateSettings(this, email, String.valueOf(prefs.getInt("AlertArea", 10)), 
				prefs.getString("ZipLocation", ""), appState.GetPhoneId());		
		
		dismissDialog(DIALOG_NEWSLETTER);
		Toast msg = Toast.makeText(this, "Thanks for subscribing to our newsletter." ,Toast.LENGTH_SHORT);
		
		// The same toast carries the subscribe message unless the email is empty, in which case
		// its text becomes the unsubscribe message.
		if (LostPet.IsNullOrEmpty(email))
			msg.setText("You have been unsubscribed.");
		
		isUpdating = false;

		msg.show();	    	
    }
    
    /**
     * Formats the typed text with FormatZip and requires a length of exactly 5. A wrong length
     * shows a toast, reopens the keyboard and returns false. A zip equal to the stored one just
     * clears isUpdating. A new zip is geocoded on a background thread, and the result is posted to
     * handleZipUpdate or handleError, which end the update. Returns true without doing anything
     * while the activity is finishing.
     */
    private boolean NewZipEntered(EditText t) {
    	
    	boolean hasHandled = false;
    	
		if (!isFinishing()) {	
			String oldZip = prefs.getString("ZipLocation", "");
			final String newZip = appState.FormatZip(t.getText().toString());
			
			InputMethodManager keyboard = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			
			// For example, "1234" formats to length 4 and is rejected here before any lookup.
			if (newZip.length() != 5) {
	         	Toast msg = Toast.makeText(SettingsActivity.this, "Zip Code must be 5 characters long." ,Toast.LENGTH_SHORT);
	          	msg.show(); 
	          	keyboard.showSoftInput(t, 0);
	          	
	          	hasHandled = false;
	          	isUpdating = false;
			} else {
				
				// Compared with the stored, already formatted zip, so re-submitting the same value
				// skips the geocoder. isUpdating stays true until the posted callback runs.
				if (!oldZip.equals(newZip)) {
					
					new Thread(new Runnable() {
						@Override
						public void run() {
							Address address = LocationHelper.GetAddressFromZipCode(SettingsActivity.this, newZip);
							
							if (address != null) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										handleZipUpdate(newZip, address.getLatitude(), address.getLongitude());							
									}
								});
							} else {
								runOnUiThread(new Runnable() {
									public void run() 
									{
										handleError("Oops!  We can't find your location. Please enter a valid zip code.");
									} 
								});
							}						
						}
					}).start();					
				} else
					isUpdating = false;
				// After a valid entry the keyboard is hidden, whether or not a lookup started.
				if (keyboard.isActive(t) || keyboard.isActive())
	        		keyboard.hideSoftInputFromWindow(t.getWindowToken(), 0);	        	
				
				// Returning true tells the editor the action was consumed.
				hasHandled = true;
			}			
			return hasHandled;
		}
		return true;
    }
    
    private void locationClick() {		
		// Non-cancelable progress dialog shown while the location is found. It is dismissed by
		// handleError or handleZipUpdate.
		dialog = ProgressDialog.show(this, "", "Finding location", true, false);   
		
		// A false result means the lookup could not start. Otherwise the answer arrives later
		// through locationResult.
		boolean result = myLocation.GetLocation(this, locationResult);
		if (!result)
		{
			handleError("Sorry, location cannot be determined. Make sure you have network access or GPS turned on.");
		}
	}
    
	/**
	 * The callback is marshalled to the UI thread before any dialog or view is touched. An empty
	 * location string is treated as a failure.
	 */
	public LocationHelper.LocationResult locationResult = new LocationHelper.LocationResult() {		
		@Override
		public void gotLocation(final String location, final double latitude, final double longitude){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!LostPet.IsNullOrEmpty(location))
						handleZipUpdate(location, latitude, longitude);
					else
						handleError("Sorry, location cannot be determined. Make sure you have network access or GPS turned on.");
				}
			});				
		}
	};
    
	/**
	 * Common failure exit: closes the progress dialog, clears isUpdating so Back works again, and
	 * shows the message.
	 */
	private void handleError(String errorMessage) {	
		//close dialog
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
		isUpdating = false;
		
		Toast msg = Toast.makeText(SettingsActivity.this, errorMessage ,Toast.LENGTH_SHORT);
      	msg.show();	  	
	}
	
   	 /**
   	  * Replaces the lookup dialog with an "Updating Preferences" one. A failure to show that
   	  * dialog is swallowed so the save still runs. Updates the field, then prefs and server, and
   	  * then closes the dialog and clears isUpdating.
   	  */
   	 private void handleZipUpdate(String location, double latitude, double longitude) {
   		isUpdating = true;
   		
   		//close dialog
   		if (dialog != null && dialog.isShowing())
   			dialog.dismiss();
   		
   		try
		{
   			dialog = ProgressDialog.show(this, "", "Updating Preferences", true, false);   
		}
		catch (Exception ex)
		{
			// Ignore failures showing the progress dialog.
		}
   		
   		 // The location may be unformatted, so it is formatted before display.
   		 // UpdateZipPreferences formats it again for storage and for the server.
   		 UpdateZipText(appState.FormatZip(location));
   		UpdateZipPreferences(location, latitude, longitude);
   		if (dialog != null && dialog.isShowing())
   			dialog.dismiss();
		isUpdating = false;
	}
	 
	private void UpdateZipText(String zip) {
 		TextView zipTextView = (TextView)findViewById(R.id.zipTextView);
 		zipTextView.setText(zip);
	}	 

	/**
	 * Stores the formatted zip and the coordinates as strings. It then sends the zip with the
	 * stored email and radius to the server.
	 */
	private void UpdateZipPreferences(String zip, double latitude, double longitude) {

		SharedPreferences.Editor prefEditor = prefs.edit();
		prefEditor.putString("ZipLocation", appState.FormatZip(zip));
	    prefEditor.putString("Latitude", String.valueOf(latitude));
	    prefEditor.putString("Longitude", String.valueOf(longitude));
	    prefEditor.commit();
	    
		PreferencesHelper.UpdateSettings(this, prefs.getString("NewsletterEmail", ""), 
				String.valueOf(prefs.getInt("AlertArea", 10)), appState.FormatZip(zip), appState.GetPhoneId());	     
	}
    
    public void onPetsLoaded() {
    }
    
    @Override
    public void onBackPressed() {
    	// Back first closes any progress dialog.
    	if (dialog != null && dialog.isShowing())
   			dialog.dismiss();
    	
    	EditText t = (EditText)findViewById(R.id.zipTextView);
		String newZip = t.getText().toString();
		
		//if zip code is not valid, they wont be able to go back to the home screen.
		if (newZip.length() != 5) {
         	Toast msg = Toast.makeText(this,"Zip Code must be 5 characters long." ,Toast.LENGTH_SHORT);
          	msg.show(); 
		} else {
			
			//don't allow the back button to be pressed unless finished updating the setting prefs
			if (!isUpdating) {	    		
				super.onBackPressed();
			} else {
				// While an update is running, Back re-posts itself every 500 ms until isUpdating
				// clears, and then leaves normally.
				new Handler().postDelayed(new Runnable() {
			        public void run() {
			        	onBackPressed();
			        }
			    }, 500);
			}			
		}
    }
	
}
