/*
 * Keeps process-wide state that the app's screens share through the Application object: search
 * parameters, the lost-pet and reunion lists, a device id, the screen width and two preference
 * flags. onCreate builds the device id, starts Urban Airship with its default options, creates any
 * missing collections and asks LocationHelper for a location. SetSearchParameters needs phoneId
 * and SearchParams, so it must run after onCreate. isConnected and FormatZip are standalone
 * helpers.
 */
package com.quanolin.petrescuers;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.quanolin.petrescuers.classes.LocationHelper;
import com.quanolin.petrescuers.classes.LostPet;
import com.quanolin.petrescuers.classes.PreferencesHelper;
import com.quanolin.petrescuers.classes.Reunion;
import com.quanolin.petrescuers.classes.SearchParameters;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;

import java.util.ArrayList;

public class PetRescuerApp extends Application {
	
	public SearchParameters SearchParams;
	
	private String phoneId = "";
	private int screenWidth = 0;
	private boolean hasPreferences = false;
	private boolean usingDefaultLocation = true;
	
	public ArrayList<LostPet> LostPetList;	
	public ArrayList<Reunion> ReunionList;
	
	public String GetPhoneId()
	{
		return this.phoneId;
	}

	public int GetScreenWidth()
	{
		return this.screenWidth;
	}
	
	public void SetScreenWidth(int width)
	{
		this.screenWidth = width;
	}
	
	public boolean HasPreferences()
	{
		return this.hasPreferences;
	}
	
	public void UpdateHasPreferences(boolean setPref)
	{
		this.hasPreferences = setPref;
	}
	
	public boolean GetUsingDefaultLocation()
	{
		return this.usingDefaultLocation;
	}
	
	public void SetUsingDefaultLocation(boolean usingDefaultLoc)
	{
		this.usingDefaultLocation = usingDefaultLoc;
	}
	
	@Override
    public void onCreate() {
		 // The id is "and-" followed by the platform ANDROID_ID. SetSearchParameters uses it as
		 // the key for the stored user preferences.
		 this.phoneId = "and-" + Settings.Secure.getString(getApplicationContext().getContentResolver(),
                 Settings.Secure.ANDROID_ID);
		 
	     AirshipConfigOptions options = AirshipConfigOptions.loadDefaultOptions(this);

	   
	     UAirship.takeOff(this, options);
	     
		 // The null checks keep any objects that already exist and only create ones that are
		 // missing.
		 if(SearchParams == null)
		 {
			 this.SearchParams = new SearchParameters();			 
		 }
		 
		 if(LostPetList == null)
		 {
			this.LostPetList = new ArrayList<LostPet>();
		 }
		 
		 if(ReunionList == null)
		 {
			this.ReunionList = new ArrayList<Reunion>();
		 }
		 
		 LocationHelper locHelp = new LocationHelper();
		 locHelp.GetLocation(getApplicationContext(), null);
	    }

	public void SetSearchParameters()
	{
		// If this runs before onCreate, SearchParams is null and the next line throws.
		SharedPreferences userPrefs = PreferencesHelper.GetUserPreferences(getApplicationContext(), this.phoneId);
		
		this.SearchParams.phoneId = this.phoneId;
		// With no stored preferences, only phoneId is filled in. Every other field keeps its
		// current value.
		if(userPrefs == null)
		{
			//just use defaults
		}
		else
		{
			// The flag is set only when all four keys exist. This method never sets it back to
			// false.
			if(userPrefs.contains("ZipLocation") &&
				userPrefs.contains("AlertArea") &&
				userPrefs.contains("Latitude") &&
				userPrefs.contains("Longitude")
					)			
			{
				this.hasPreferences = true;
			}			
			
			this.SearchParams.startIndex = 1; 
			try
			{
				// If the resource lookup throws, the page size falls back to 10.
				this.SearchParams.maxResults = getResources().getInteger(R.integer.story_load_number);
			}
			catch(Exception e)
			{
				this.SearchParams.maxResults = 10;
			}
			// With no stored area, the search radius defaults to 10 miles.
			this.SearchParams.distanceInMiles = userPrefs.getInt("AlertArea", 10);
			this.SearchParams.sortBy = "lostdate";
			
			String passedZip = userPrefs.getString("ZipLocation", "");		
			// Short stored codes are padded with leading zeros, for example "501" becomes "00501".
			passedZip = FormatZip(passedZip);
			this.SearchParams.zipCode = passedZip;
			this.SearchParams.latitude = userPrefs.getString("Latitude", "");
			this.SearchParams.longitude = userPrefs.getString("Longitude", "");
			this.SearchParams.foundStatus = "0";				
			// isLoaded is set only on this branch, that is, only when preferences were found.
			this.SearchParams.isLoaded = true;
		}
	}   
    
	// Wifi counts when connected; mobile/WiMAX only with a known subtype and not roaming
	public boolean isConnected(){
	    ConnectivityManager connectivity = 
	            (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	    TelephonyManager telephonyManager =
	    		(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	    NetworkInfo info = connectivity.getActiveNetworkInfo();
	    // No active network, or background data turned off, means the result is false.
	    if (info != null && connectivity.getBackgroundDataSetting())
	    {
	        int netType = info.getType();
	        int netSubtype = info.getSubtype();
	        if (netType == ConnectivityManager.TYPE_WIFI)
	            return info.isConnected();
	        else if ((netType == ConnectivityManager.TYPE_MOBILE || netType == ConnectivityManager.TYPE_WIMAX)
	                && netSubtype != 0 && !telephonyManager.isNetworkRoaming())
	            return info.isConnected();
	    }
	    return false;
	}
	

	public String FormatZip(String modZip)
	{
		// Only 3- and 4-character codes are padded to five, for example "2134" becomes "02134".
		// Codes of any other length are returned unchanged, and a null argument throws
		// NullPointerException.
		if(modZip.length() == 3)
			modZip = "00" + modZip;
		else if(modZip.length() == 4)
			modZip = "0" + modZip;
		
		return modZip;
	}
}
