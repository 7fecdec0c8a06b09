package com.quanolin.petrescuers.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.quanolin.petrescuers.R;
import com.quanolin.petrescuers.classes.LocationHelper;
import com.quanolin.petrescuers.classes.LostPet;

/**
	This activity is the first step of the setup wizard.
	It lets the user set an initial default location.
	Clicking the next button takes the user to WizardStep2Area activity.
	The back button exits from the wizard activity.
	
	@see com.quanolin.petrescuers.activities.WizardStep2Area
*/
public class WizardStep1Location extends TrackedActivity 
{
	/**
	 * Both lat and lon at 0 means no location is known yet. The Next button checks this to decide
	 * whether the zip must be geocoded.
	 */
	private double lat = 0;
	private double lon = 0;
	/**
	 * The zip is kept as a number, so leading zeros are lost and must be padded back before
	 * display or hand-off. For example, 2134 becomes "02134".
	 */
	private int zipCode = 0;
	
	private LocationHelper myLocation = new LocationHelper();
	private ProgressDialog dialog = null;
	/**
	 * The Handler is created with the activity on the UI thread, so runnables posted to it run
	 * there.
	 */
	private Handler handler = new Handler();
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wizardstep1);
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
    	Handles button clicks 
    */
    public void btnStep1Click(View target)
    {
    	switch (target.getId())
    	{
	    	case R.id.btnMyLocation:
	    	{
	    		// The last argument makes the dialog cancelable. It is dismissed by handleError or
	    		// handleZipUpdate.
	    		dialog = ProgressDialog.show(this, "", "Finding location", true, true);
	    		
				// False means the lookup could not start. Otherwise the result arrives later
				// through locationResult.
				boolean result = myLocation.GetLocation(this, locationResult);
				if (!result)
				{
					// handle error
					handleError("Sorry, location cannot be determined. Make sure you have network access or GPS turned on.");
				}
				
				break;
	    	}
	    	case R.id.btnStep1Next:
	    	{	    		
	    		EditText zipText = (EditText)findViewById(R.id.zipText);
	    		
	    		// Make sure entry is not empty
	    		if (zipText.length() == 0)
	    		{
	    			handleError("Please set a default location.");
	    			break;
	    		}
	    		
	    		// This counts characters only. Non-digit input is caught when parseInt fails
	    		// below.
	    		if (zipText.length() != 5)
	    		{
	    			handleError("Zip must be 5 numbers.");
	    			break;
	    		}
	    		
	    		try
	    		{
		    		final int zip = Integer.parseInt(zipText.getText().toString());
		    			    		
		    		// Geocoding is skipped when a location is already known and the entered zip is
		    		// the one it came from, for example after My Location.
		    		if ((lat != 0 || lon != 0) && zip == zipCode)
		    		{
		    			// Current lat long matches, go directly to next activity
		    			GoToNextActivity();
		    		}
		    		else
		    		{
		    			// Show progress bar while getting lat long for zip
		    			dialog = ProgressDialog.show(this, "", "Getting location info", true, true);
		    			final ProgressDialog lookupDialog = dialog;
		    		    
		    			// Do work on background thread
		    			new Thread(new Runnable() 
						{
		    		        public void run() 
		    		        {
		    		        	// Restore leading zeros lost when the zip was parsed as a number
		    		        	String zipEntered = String.valueOf(zip);
		    		        	// For example, 501 becomes "00501" before the lookup.
		    		        	if (zipEntered.length() == 3)
		    		        		zipEntered = "00" + zip;
		    		        	else if (zipEntered.length() == 4)
		    		        		zipEntered = "0" + zip;
		    		        		
		    		        	// The geocoder lookup does network work, so it runs on this
		    		        	// background thread.
		    		        	final Address myAddress = LocationHelper.GetAddressFromZipCode(WizardStep1Location.this, zipEntered);
		    		        	
		    		        	if (myAddress != null)
		    		        	{
		    		        		// Needs to run on ui thread
			    		        	runOnUiThread(new Runnable() {
									
									public void run() 
									{
										// Cancelling the dialog abandons this lookup.
										if (!lookupDialog.isShowing())
											return;
										// The fields are assigned on the UI thread, the same
										// thread btnStep1Click reads them on.
										zipCode = zip;
										
										lat = myAddress.getLatitude();
										lon = myAddress.getLongitude();
										
										GoToNextActivity();
									}
								});
		    		        	}
		    		        	else
		    		        	{		    		        		
		    		        		// Toast and dialog calls must happen on the UI thread, so the
		    		        		// error is posted to the handler.
		    		        		handler.post(new Runnable()
		    		        		{
										public void run() 
										{
											handleError("Oops!  We can't find your location. Please enter a valid zip code.");
										}
		    		        		});
		    		        	}
		    		        }
						}).start();
		    		}
	    		}
	    		catch (NumberFormatException e)
	    		{
	    			// Could not convert zip
	    			handleError("Oops!  We can't find your location. Please enter a valid zip code.");
	    		}
	    		
	    		break;
	    	}
    	}
    }
    
    /** Dismisses the progress dialog and shows an error message */
    private void handleError(String errorMessage) 
    {	    			
		if (dialog != null && dialog.isShowing()) 
		{
			dialog.dismiss();
		}
		
		Toast msg = Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT);
		msg.show();
    }
    
    /** Handles gps lookup results - sets zip to gps location */
    private void handleZipUpdate(String location, double latitude, double longitude)
    {
		if (dialog != null && dialog.isShowing()) 
		{
			dialog.dismiss();
		}
		
		// The location string must hold only digits, or this throws NumberFormatException.
		zipCode = Integer.valueOf(location);
		lat = latitude;
		lon = longitude;
		
		EditText zipText = (EditText)findViewById(R.id.zipText);
		if (location.length() == 3)
    		location = "00" + location;
    	else if (location.length() == 4)
    		location = "0" + location;
		zipText.setText(location);
    }
    
    /** Goes to next activity - sets params to pass automatically to next activity */
    private void GoToNextActivity()
    {
    	if (dialog != null && dialog.isShowing()) 
		{
			dialog.dismiss();
		}
    	
		// The zip is padded back to five digits. Later steps read every extra here as a String,
		// including lat and lon.
		String currentZip = String.valueOf(zipCode);
		if (currentZip.length() == 3)
			currentZip = "00" + currentZip;
		else if (currentZip.length() == 4)
			currentZip = "0" + currentZip;
		
		Intent wizardStep2Intent = new Intent(this, WizardStep2Area.class);
		// These keys are copied forward by steps 2 and 3 and read by name in WizardStep4Email.
		wizardStep2Intent.putExtra("ZipLocation", currentZip);
		wizardStep2Intent.putExtra("Latitude", Double.toString(lat));
		wizardStep2Intent.putExtra("Longitude", Double.toString(lon));
		startActivity(wizardStep2Intent);
    }

    
    /** Listens for gps results - handles them on the UI thread */
    public LocationHelper.LocationResult locationResult = new LocationHelper.LocationResult()
    {
        @Override
        public void gotLocation(final String location, final double latitude, final double longitude)
        {
        	// The handler moves the callback onto the UI thread before touching the dialog or
        	// views.
        	handler.post(new Runnable() 
        	{
   		       public void run() 
   		       {
   		    	   if (LostPet.IsNullOrEmpty(location))
   		    	   {
   		    		   // handle error
   		    		   handleError("Sorry, location cannot be determined. Make sure you have network access or GPS turned on.");
       			   }
       			   else
       			   {
       				   handleZipUpdate(location, latitude, longitude);
       			   }
   		       }
        	});
        }
    };
    
    
    /** on back button press */
    @Override
    public void onBackPressed()
    {
    	if (dialog != null && dialog.isShowing()) 
		{
			dialog.dismiss();
		}
    	
    	// Return canceled result
		Intent in = new Intent();
        // RESULT_CANCELED tells a caller that started this for a result that the wizard was
        // abandoned.
        setResult(RESULT_CANCELED, in);
        
    	finish();
    }
}
