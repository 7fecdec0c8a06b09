/*
 * Shows lost and found pets on a map around the search location kept in the shared application
 * state, and lets the user change the location, distance, sort order and found-status filter.
 * onCreate works out the map centre from saved preferences or the app's search parameters, and
 * geocodes the zip on a worker thread when no coordinates are known. onStart centres and zooms the
 * map, then either starts a LostPetHelper fetch or draws the pet list already held. onResume
 * re-reads preferences and refreshes when the default zip or alert distance has changed. Most
 * searches go through DoPetSearch, and onPetsLoaded redraws through SetMapPoints. The centre
 * coordinates, currentZip, the progress dialog and petHelperTask are shared by all these paths.
 */
package com.quanolin.petrescuers.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.quanolin.petrescuers.PetRescuerApp;
import com.quanolin.petrescuers.R;
import com.quanolin.petrescuers.classes.LocationHelper;
import com.quanolin.petrescuers.classes.LostPet;
import com.quanolin.petrescuers.classes.LostPetHelper;
import com.quanolin.petrescuers.classes.PetsItemizedOverlay;

import java.util.List;

public class PetMapActivity extends MapActivity {
	static final String TAG = "PetMapActivity";
	PetRescuerApp appState;
	/**
	 * Cancels the running pet fetch when the user backs out of a search dialog. It is created in
	 * onCreate, so DoPetSearch relies on onCreate having run first.
	 */
	DialogInterface.OnCancelListener onCancelListener;
	/**
	 * The single progress dialog in use. Each search or location lookup replaces it, and
	 * gotLocation or SetMapPoints dismisses whichever one is current.
	 */
	private ProgressDialog dialog;
	SharedPreferences prefs;
	/**
	 * Formatted zip shown in the summary line. onResume compares it with the saved ZipLocation to
	 * detect a changed default.
	 */
	private String currentZip = "";
	/**
	 * Last alert distance in miles applied to the search; onResume compares it with the AlertArea
	 * preference.
	 */
	private int searchDistance = 10;
	/**
	 * The pet fetch in progress, or null once onPetsLoaded has run. Most paths that start a new
	 * fetch cancel this one first when it is still RUNNING.
	 */
	private LostPetHelper petHelperTask = null;
	LocationHelper locationHelper = new LocationHelper();
	/**
	 * Device-location overlay. It is enabled in onStart and onResume, disabled in onPause and
	 * onDestroy, and added to the map overlays at most once by SetMapPoints.
	 */
	MyLocationOverlay whereAmI = null;
	PetsItemizedOverlay itemizedOverlay;
	MapView mapView;
	List<Overlay> mapOverlays;
	/**
	 * Centre in degrees. The pair 0.0, 0.0 means no coordinates are known yet, which is also what
	 * a missing preference parses to.
	 */
	private double centerLatitude;
	private double centerLongitude;
	/**
	 * Receives the result of the current-location lookup started from the location dialog. The
	 * work is posted to the UI thread because it touches views and the map.
	 */
	public LocationHelper.LocationResult locationResult = new LocationHelper.LocationResult(){
		@Override
		public void gotLocation(final String zip, double latitude, double longitude) {
			//Got the location!
			runOnUiThread(new Runnable() {
		         public void run() {
		        	if (dialog != null && dialog.isShowing())
     	 	        	dialog.dismiss();
		        	// An empty zip means the lookup failed, so only a toast is shown. The search
		        	// parameters and the default-location flag are left as they were.
		        	if (LostPet.IsNullOrEmpty(zip)) {
		        		Toast msg = Toast.makeText(PetMapActivity.this, "Sorry, location cannot be determined. Make sure you have network access or GPS turned on.", Toast.LENGTH_SHORT);
		        		msg.show();			
		        	} else {
			        	if (petHelperTask != null && petHelperTask.getStatus() == AsyncTask.Status.RUNNING)
	        	 	 		petHelperTask.cancel(true);
			        	// Clearing the flag keeps onResume from swapping this position for the
			        	// saved default zip.
			        	appState.SetUsingDefaultLocation(false);
			        	currentZip = appState.FormatZip(zip);
			        	centerLatitude = latitude;
			        	centerLongitude = longitude;
			 			appState.SearchParams.zipCode = currentZip;
			 			appState.SearchParams.latitude = String.valueOf(centerLatitude);
			 			appState.SearchParams.longitude = String.valueOf(centerLongitude);
			 			// Center the map
			 			GeoPoint point = new GeoPoint((int)(centerLatitude * 1E6),(int)(centerLongitude * 1E6));
			 			mapView.getController().setCenter(point);
			 			mapView.getController().animateTo(point);
			 			((TextView)findViewById(R.id.mapLocationSummary)).setText("Location: " + currentZip + " (" + appState.SearchParams.distanceInMiles + "Mi)");
			 			DoPetSearch("Retrieving pets");
		        	}
		         }
			});
		}
	};	
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.map);
        
		EasyTracker.getTracker().setContext(this);
        
        onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface cancelledDialog) {
				//If a pet load task is in progress, cancel it
				if (petHelperTask != null && petHelperTask.getStatus() == AsyncTask.Status.RUNNING)
    	 	 		petHelperTask.cancel(true);
			}
		};
		//Create a progress dialog while we load the pets
        dialog = ProgressDialog.show(this, "", "Retrieving pets", true, false);
        
		appState = ((PetRescuerApp)getApplication());
		prefs = getSharedPreferences("PetRescuerPreferences",MODE_PRIVATE);
		
		// When offline, the centre stays 0.0, 0.0 and onStart only draws whatever pet list is
		// already held.
		if (appState.isConnected()) {
			currentZip = appState.FormatZip(appState.SearchParams.zipCode);
			searchDistance = appState.SearchParams.distanceInMiles;
			// Saved coordinates belong to the saved zip, so they are used when no zip is saved or
			// it matches the current one. Otherwise the search parameters supply coordinates, and
			// a null or non-numeric value falls back to 0.0, which triggers geocoding below.
			if (LostPet.IsNullOrEmpty(prefs.getString("ZipLocation", "")) || prefs.getString("ZipLocation", "").equals(currentZip)){
				//Get the lat/long from prefs
				centerLatitude = Double.parseDouble(prefs.getString("Latitude", "0"));
				centerLongitude = Double.parseDouble(prefs.getString("Longitude", "0"));
			} else {
				//Get the lat/long for the zip
				try {
					centerLatitude = Double.parseDouble(appState.SearchParams.latitude);
					centerLongitude = Double.parseDouble(appState.SearchParams.longitude);
				} catch (Exception e) {
					//Just in case...
					centerLatitude = 0.0;
					centerLongitude = 0.0;
				}
			}
			// 0.0, 0.0 is treated as unknown. The zip is geocoded off the UI thread; once coordinates
			// exist, the UI thread centres the map on them and replaces any search onStart began.
			// If no address is found, nothing more happens here.
			if (centerLatitude == 0.0 && centerLongitude == 0.0) {
				new Thread(new Runnable() {
		             public void run() {
		            	 //Retrieve the location information
		            	 final Address address = LocationHelper.GetAddressFromZipCode(PetMapActivity.this, currentZip);
		     			if (address != null){
		     				runOnUiThread(new Runnable() {
		     					public void run() {
				     				// Center the map
				     				centerLatitude = address.getLatitude();
						 			appState.SearchParams.latitude = String.valueOf(centerLatitude);
				     				centerLongitude = address.getLongitude();
						 			appState.SearchParams.longitude = String.valueOf(centerLongitude);
						 			GeoPoint point = new GeoPoint((int)(centerLatitude * 1E6),(int)(centerLongitude * 1E6));
						 			mapView.getController().setCenter(point);
						 			mapView.getController().animateTo(point);
						 			if (petHelperTask != null && petHelperTask.getStatus() == AsyncTask.Status.RUNNING)
					        	 		petHelperTask.cancel(true);
					            	petHelperTask = new LostPetHelper(PetMapActivity.this, appState);
					    			petHelperTask.execute("");
		     					}
		     				});
		     			}
		            }
		        }).start();
			}
		}
		
        // Safe to assign after the geocode thread starts: that thread reaches mapView only through
        // runOnUiThread, whose runnable cannot run until onCreate returns on the UI thread.
        mapView = (MapView) findViewById(R.id.petMapView);
		whereAmI = new MyLocationOverlay(this, mapView);
	}
	
	@Override
	protected void onStart() {
		super.onStart();		
		// Session start is paired with the end in onStop.
		FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
		EasyTracker.getTracker().trackActivityStart(this);

		if (appState.isConnected()) {
			if (!whereAmI.isMyLocationEnabled())
				whereAmI.enableMyLocation();
			// Center the map
			GeoPoint point = new GeoPoint((int)(centerLatitude * 1E6),(int)(centerLongitude * 1E6));
			mapView.getController().setCenter(point);
			mapView.setBuiltInZoomControls(true);
			
			// Reads the saved alert area rather than searchDistance. A smaller radius zooms
			// closer: 5 maps to 14, 10 to 13, and anything else to 12.
			int distance = prefs.getInt("AlertArea", 10);
			if (distance == 5)
	    		mapView.getController().setZoom(14);
	    	else if (distance == 10)
	    		mapView.getController().setZoom(13);
	    	else
	    		mapView.getController().setZoom(12);
			
			mapView.getController().animateTo(point);
			// Pets are fetched only when none are held yet. Otherwise the existing list is drawn,
			// replacing the overlays of an earlier start, if any.
			if (appState.LostPetList == null || appState.LostPetList.size() == 0) {
				petHelperTask = new LostPetHelper(this, appState);
				petHelperTask.execute("");
			} else
				SetMapPoints(mapView.getOverlays().isEmpty());
		} else 
			SetMapPoints(mapView.getOverlays().isEmpty());
	}
	
	@Override
	public Object onRetainNonConfigurationInstance( ) { 
	    // Returns the superclass value unchanged; the override only reports the event to the
	    // tracker.
	    final Object nonConfigInstance = super.onRetainNonConfigurationInstance( ); 
		
		EasyTracker.getTracker().trackActivityRetainNonConfigurationInstance();

	    return nonConfigInstance; 
	}	
	
	@Override
	public void onStop() {
		super.onStop();
		
		FlurryAgent.onEndSession(this);
		EasyTracker.getTracker().trackActivityStop(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		if (appState.isConnected()) {
			if (!whereAmI.isMyLocationEnabled())
				whereAmI.enableMyLocation();
			// Re-read so that preference changes made while this activity was paused are seen.
			prefs = getSharedPreferences("PetRescuerPreferences",MODE_PRIVATE);
			// Falls back to the current search zip when no default zip has been saved.
			final String zip = appState.FormatZip(prefs.getString("ZipLocation", appState.SearchParams.zipCode));
			final int distance = prefs.getInt("AlertArea", 10);
			((TextView)findViewById(R.id.mapLocationSummary)).setText("Location: " + currentZip + " (" + appState.SearchParams.distanceInMiles + "Mi)");
			// Runs on a worker thread because it may geocode. All view and map updates are posted
			// back to the UI thread.
			new Thread(new Runnable() {
	             public void run() {
	            	 boolean doSearch = false;
					// Only applies while the default location is in use and its zip differs. A
					// current-location fix set by gotLocation has the flag false and is therefore
					// kept.
					if (appState.GetUsingDefaultLocation() && !currentZip.equals(zip)) {
		            	currentZip = zip;
		     			appState.SearchParams.zipCode = currentZip;
		                centerLatitude = Double.parseDouble(prefs.getString("Latitude", "0"));
		                centerLongitude = Double.parseDouble(prefs.getString("Longitude", "0"));
		                appState.SearchParams.latitude = prefs.getString("Latitude", "0");
		                appState.SearchParams.longitude = prefs.getString("Longitude", "0");
		     			// With no saved coordinates the zip is geocoded. If no address is found
		     			// the centre stays 0.0, 0.0, but the search still runs.
		     			if (centerLatitude == 0.0 && centerLongitude == 0.0) {
		     				//Retrieve the location information
			     			Address address = LocationHelper.GetAddressFromZipCode(PetMapActivity.this, currentZip);
			     			if (address != null){
			     				// Center the map
			     				centerLatitude = address.getLatitude();
					 			appState.SearchParams.latitude = String.valueOf(centerLatitude);
			     				centerLongitude = address.getLongitude();
					 			appState.SearchParams.longitude = String.valueOf(centerLongitude);
			     			}
		     			}
		            	doSearch = true;
		     		}
					// Example: the saved AlertArea is 5 while searchDistance is 10, so both become
					// 5, the search parameters follow, and a refresh is scheduled.
					if (searchDistance != distance) {
						searchDistance = distance;
						appState.SearchParams.distanceInMiles = searchDistance;
						doSearch = true;
					}
					// A zip change and a distance change together still produce a single refresh.
					if (doSearch) {
						runOnUiThread(new Runnable() {
				             public void run() {
				            	((TextView)findViewById(R.id.mapLocationSummary)).setText("Location: " + currentZip + " (" + appState.SearchParams.distanceInMiles + "Mi)");
				            	// Same zoom mapping as onStart, but driven by the distance just
				            	// applied.
				            	if (searchDistance == 5)
				            		mapView.getController().setZoom(14);
				            	else if (searchDistance == 10)
				            		mapView.getController().setZoom(13);
				            	else
				            		mapView.getController().setZoom(12);
								// Center the map
								GeoPoint point = new GeoPoint((int)(centerLatitude * 1E6),(int)(centerLongitude * 1E6));
					 			mapView.getController().setCenter(point);
					 			mapView.getController().animateTo(point);
				            	DoPetSearch("Refreshing"); //Do refresh
				            }
						});
					}
	            }
	        }).start();
		}
	}

	@Override
	public void onPause() {
		// Any exception from disabling is swallowed so that super.onPause still runs.
		try {
			whereAmI.disableMyLocation();
		} catch (Exception e) {
		}
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		try {
			whereAmI.disableMyLocation();
		} catch (Exception e) {
		}	
		super.onDestroy();
	}
	
	@Override
	protected boolean isLocationDisplayed() {
		// MapActivity asks this to learn whether the device location is shown; the answer follows
		// the whereAmI overlay's state.
		return whereAmI.isMyLocationEnabled();
	}
	
    @Override
    protected boolean isRouteDisplayed() {
        // No routes are ever drawn on this map.
        return false;
    }	
	
	/**
	 * Unlike the initial dialog, this one can be cancelled, and cancelling stops the fetch through
	 * onCancelListener. It does not cancel an earlier task itself; callers that may overlap a
	 * running fetch do that first.
	 */
	private void DoPetSearch(String dialogText) {
		dialog = ProgressDialog.show(this, "", dialogText, true, true, onCancelListener);
    	petHelperTask = new LostPetHelper(PetMapActivity.this, appState);
		petHelperTask.execute("");
	}
	
	/**
	 * Only the location-service button is handled. The dialog highlights the active choice in
	 * yellow and the other in gray, based on the default-location flag.
	 */
	public void ChangeLocation(View btnCaller) {
		switch(btnCaller.getId()) {
		case R.id.btnLocationService:
    		if (prefs == null)
    			prefs = getSharedPreferences("PetRescuerPreferences",MODE_PRIVATE);
    		final Dialog d = new Dialog(PetMapActivity.this, R.style.Theme_Dialog_Translucent);
			d.setContentView(R.layout.location_layout);
    		d.show();
    		final Button btnDefaultLocation = (Button)d.findViewById(R.id.btnDefaultLocation); 
    		// Labels the button with the saved default zip, or with the current search zip when
    		// none is saved.
    		btnDefaultLocation.setText("Default Location (" + prefs.getString("ZipLocation", appState.SearchParams.zipCode) + ")");
    		final LinearLayout btnCurrentLocation = (LinearLayout)d.findViewById(R.id.btnCurrentLocation);    		
    		if (appState.GetUsingDefaultLocation()) {
    			btnDefaultLocation.setBackgroundDrawable(getResources().getDrawable(R.drawable.pop_menu_yellow));
    			btnCurrentLocation.setBackgroundDrawable(getResources().getDrawable(R.drawable.pop_menu_gray));
    		} else {
    			btnDefaultLocation.setBackgroundDrawable(getResources().getDrawable(R.drawable.pop_menu_gray));
    			btnCurrentLocation.setBackgroundDrawable(getResources().getDrawable(R.drawable.pop_menu_yellow));
    		}
    		btnDefaultLocation.setOnClickListener(new View.OnClickListener() {
				public void onClick(View btnCaller) {
					d.dismiss();
					// Does nothing when offline or when the default location is already in use.
					if (appState.isConnected() && !appState.GetUsingDefaultLocation()) {
						currentZip = appState.FormatZip(prefs.getString("ZipLocation", appState.SearchParams.zipCode));
						// When the default zip equals the current search zip, no search runs, but
						// the flag is still switched to default below.
						if (!appState.SearchParams.zipCode.equals(currentZip)) {
							if (petHelperTask != null && petHelperTask.getStatus() == AsyncTask.Status.RUNNING)
		        	 	 		petHelperTask.cancel(true);
							//Retrieve the location information
			    			appState.SearchParams.latitude = prefs.getString("Latitude", "0");
			    			appState.SearchParams.longitude = prefs.getString("Longitude", "0");
 			                centerLatitude = Double.parseDouble(appState.SearchParams.latitude);
 			                centerLongitude = Double.parseDouble(appState.SearchParams.longitude);
			     			appState.SearchParams.zipCode = currentZip;
			     			// Center the map
			     			GeoPoint point = new GeoPoint((int)(centerLatitude * 1E6),(int)(centerLongitude * 1E6));
			 	 			mapView.getController().setCenter(point);
			 	 			mapView.getController().animateTo(point);
			 	 			((TextView)findViewById(R.id.mapLocationSummary)).setText("Location: " + currentZip + " (" + appState.SearchParams.distanceInMiles + "Mi)");
			        		DoPetSearch("Retrieving pets");
						}
						appState.SetUsingDefaultLocation(true);		    			
					}
				}
    		});
    		btnCurrentLocation.setOnClickListener(new View.OnClickListener() {
				public void onClick(View btnCaller) {
					// Starts the lookup and then shows a non-cancelable dialog. locationResult
					// dismisses the dialog when a result arrives.
					locationHelper.GetLocation(PetMapActivity.this, locationResult);
	        		d.dismiss();
	        		dialog = ProgressDialog.show(PetMapActivity.this, "", "Retrieving Location", true, false);
				}
    		});
    		d.findViewById(R.id.btnCurrentClose).setOnClickListener(new View.OnClickListener() {
				public void onClick(View btnCaller) {
					d.dismiss();
				}
    		});
		}
	}
	
	/**
	 * Only the filter-text button is handled. The sortBy values "distance" and "hasImage"
	 * highlight their own options; any other value highlights Most Recent.
	 */
	public void ChangeSortBy(View btnCaller) {
		switch(btnCaller.getId()) {
		case R.id.btnFlterByText:
    		final Dialog d = new Dialog(PetMapActivity.this, R.style.Theme_Dialog_Translucent);
			d.setContentView(R.layout.filter_layout);
    		final Button btnFilterRecent = (Button)d.findViewById(R.id.btnFilterRecent); 
    		Button btnFilterLocation = (Button)d.findViewById(R.id.btnFilterLocation); 
    		Button btnFilterPhoto = (Button)d.findViewById(R.id.btnFilterPhoto);
    		if (appState.SearchParams.sortBy == "distance") {
    			btnFilterRecent.setBackgroundDrawable(getResources().getDrawable(R.drawable.pop_menu_gray));
    			btnFilterLocation.setBackgroundDrawable(getResources().getDrawable(R.drawable.pop_menu_yellow));
    			btnFilterPhoto.setBackgroundDrawable(getResources().getDrawable(R.drawable.pop_menu_gray));
    		} else if (appState.SearchParams.sortBy == "hasImage") {
    			btnFilterRecent.setBackgroundDrawable(getResources().getDrawable(R.drawable.pop_menu_gray));
    			btnFilterLocation.setBackgroundDrawable(getResources().getDrawable(R.drawable.pop_menu_gray));
    			btnFilterPhoto.setBackgroundDrawable(getResources().getDrawable(R.drawable.pop_menu_yellow));
    		} else {
    			btnFilterRecent.setBackgroundDrawable(getResources().getDrawable(R.drawable.pop_menu_yellow));
    			btnFilterLocation.setBackgroundDrawable(getResources().getDrawable(R.drawable.pop_menu_gray));
    			btnFilterPhoto.setBackgroundDrawable(getResources().getDrawable(R.drawable.pop_menu_gray));
    		}
    		d.show();
    		btnFilterRecent.setOnClickListener(new View.OnClickListener() {
				public void onClick(View btnCaller) {
					if (petHelperTask != null && petHelperTask.getStatus() == AsyncTask.Status.RUNNING)
        	 	 		petHelperTask.cancel(true);
					// Each option cancels a running fetch, stores its sort key and searches again.
					// The button label is updated by SetSortByBar once the pets load.
					appState.SearchParams.sortBy = "lostdate";
					d.dismiss();
    		    	DoPetSearch("Updating");
				}
    		});
    		btnFilterLocation.setOnClickListener(new View.OnClickListener() {
				public void onClick(View btnCaller) {
					if (petHelperTask != null && petHelperTask.getStatus() == AsyncTask.Status.RUNNING)
        	 	 		petHelperTask.cancel(true);
					appState.SearchParams.sortBy = "distance";
					d.dismiss();
    		    	DoPetSearch("Updating");
				}
    		});
    		btnFilterPhoto.setOnClickListener(new View.OnClickListener() {
				public void onClick(View btnCaller) {
					if (petHelperTask != null && petHelperTask.getStatus() == AsyncTask.Status.RUNNING)
        	 	 		petHelperTask.cancel(true);
					appState.SearchParams.sortBy = "hasImage";
					d.dismiss();
    		    	DoPetSearch("Updating");
				}
    		});

    		d.findViewById(R.id.btnFilterClose).setOnClickListener(new View.OnClickListener() {
				public void onClick(View btnCaller) {
					d.dismiss();
				}
    		});
		}
	}	
	
	/**
	 * Maps each filter-bar button to a foundStatus code: all is "0", lost is "2" and found is "1".
	 * Each cancels a running fetch and searches again; the bar's look changes only when
	 * SetFilterBar runs after the load.
	 */
	public void FilterBarClicked(View btnCaller) {
		switch(btnCaller.getId()) {
		case R.id.filterByAll:
			if (petHelperTask != null && petHelperTask.getStatus() == AsyncTask.Status.RUNNING)
	 	 		petHelperTask.cancel(true);
			appState.SearchParams.foundStatus = "0";
	    	DoPetSearch("Retrieving pets");
			break;
		case R.id.filterByLost:
			if (petHelperTask != null && petHelperTask.getStatus() == AsyncTask.Status.RUNNING)
	 	 		petHelperTask.cancel(true);
			appState.SearchParams.foundStatus = "2";
	    	DoPetSearch("Retrieving pets");
			break;
		case R.id.filterByFound:
			if (petHelperTask != null && petHelperTask.getStatus() == AsyncTask.Status.RUNNING)
	 	 		petHelperTask.cancel(true);
			appState.SearchParams.foundStatus = "1";
	    	DoPetSearch("Retrieving pets");
			break;
		}
	}

	public void SwitchToList(View btnCaller) {
		switch(btnCaller.getId()) {
		case R.id.btnLostPetList:
			Intent lostPetActivity = new Intent(this, LostPetActivity.class);
			// REORDER_TO_FRONT brings an existing list activity forward instead of stacking a new
			// one.
			lostPetActivity.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(lostPetActivity);
			break;
		}
	}
	
	/**
	 * Marks the selected segment: "1" selects found, "2" selects lost, and anything else selects
	 * all.
	 */
	private void SetFilterBar() {
		if (appState.SearchParams.foundStatus == "1") {
			findViewById(R.id.filterByAll).setBackgroundResource(R.drawable.btn_lostfilter_left);
			findViewById(R.id.filterByLost).setBackgroundResource(R.drawable.btn_lostfilter_middle);
			findViewById(R.id.filterByFound).setBackgroundResource(R.drawable.btn_lostfilter_selected);
		} else if (appState.SearchParams.foundStatus == "2") {
			findViewById(R.id.filterByAll).setBackgroundResource(R.drawable.btn_lostfilter_left);
			findViewById(R.id.filterByLost).setBackgroundResource(R.drawable.btn_lostfilter_selected);
			findViewById(R.id.filterByFound).setBackgroundResource(R.drawable.btn_lostfilter_right);
		} else {
			findViewById(R.id.filterByAll).setBackgroundResource(R.drawable.btn_lostfilter_selected);
			findViewById(R.id.filterByLost).setBackgroundResource(R.drawable.btn_lostfilter_middle);
			findViewById(R.id.filterByFound).setBackgroundResource(R.drawable.btn_lostfilter_right);
		}
	}
	
	/**
	 * Sets the sort button's label from the same sortBy values that ChangeSortBy highlights.
	 */
	private void SetSortByBar() {
		if (appState.SearchParams.sortBy == "distance") {
			((Button)findViewById(R.id.btnFlterByText)).setText("Location");
		} else if (appState.SearchParams.sortBy == "hasImage") {
			((Button)findViewById(R.id.btnFlterByText)).setText("With Photo");
		} else {
			((Button)findViewById(R.id.btnFlterByText)).setText("Most Recent");
		}
	}
	
	/**
	 * Redraws with a full clear, then drops the task reference so that later cancel checks skip
	 * it.
	 */
	public void onPetsLoaded() {
		SetMapPoints(false);
		petHelperTask = null;
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		// Stored so that getIntent in SetMapPoints sees this intent's PetSubmitId extra.
		setIntent(intent);
	}
	
	/**
	 * Rebuilds the map overlays from the held pet list and dismisses the progress dialog.
	 * isInitialLoad true skips the clear and the invalidate.
	 */
	private void SetMapPoints(boolean isInitialLoad){
		SetFilterBar();
		SetSortByBar();
		Intent mapIntent = getIntent();
		int submitId = 0;
		// The extra is removed after reading so that it applies to one draw only; without it,
		// submitId stays 0.
		if (mapIntent != null && mapIntent.hasExtra("PetSubmitId")) {
			submitId = mapIntent.getIntExtra("PetSubmitId", 0);
			mapIntent.removeExtra("PetSubmitId");
		}

		// Clearing also removes whereAmI, which is added back below.
		if (!isInitialLoad)
			mapView.getOverlays().clear();
		
        final PetsItemizedOverlay itemizedoverlay =
        		new PetsItemizedOverlay(mapView.getContext(), appState, mapView, submitId);
		
        mapView.getOverlays().add(itemizedoverlay);
        // The contains check keeps whereAmI from being added a second time.
        if(!mapView.getOverlays().contains(whereAmI))
        	mapView.getOverlays().add(whereAmI);
        
        // Forces a redraw after the overlays were replaced.
        if (!isInitialLoad)
        	mapView.postInvalidate();
    	if (dialog != null && dialog.isShowing())
    		dialog.dismiss();
	}
	
    public void endActivity() {
    	//This will close this activity and return to the previous activity
    	finish();
    }

    public void homeClick(View btnCaller) {
    	Intent homeIntent = new Intent(this, HomeActivity.class);
    	// CLEAR_TOP returns to an existing home activity by removing the activities above it.
    	homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	startActivity(homeIntent);
    }
    
	public boolean onCreateOptionsMenu (Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		getMenuInflater().inflate(R.menu.menu, menu);
		
    	Intent homeIntent = new Intent(this, HomeActivity.class);
    	homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	// Assumes the inflated menu holds at least two items, with home first and settings second.
    	menu.getItem(0).setIntent(homeIntent);
    	menu.getItem(1).setIntent(new Intent(this, SettingsActivity.class));
		
		return true;
	}
}
