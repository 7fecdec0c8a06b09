/*
 * Shows the app's lost pets as map pins and reruns the search after the map is dragged. The main
 * constructor turns each entry of appState.LostPetList into an item, in list order, with a lost or
 * found pin. It then populates the overlay and can open one pet's balloon by submitId. A drag
 * starts a 50 ms polling chain that, once the centre settles, writes it into appState.SearchParams
 * and runs a LostPetHelper.
 */
package com.quanolin.petrescuers.classes;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.quanolin.petrescuers.PetRescuerApp;
import com.quanolin.petrescuers.R;
import com.quanolin.petrescuers.activities.LostPetDetailActivity;
import com.readystatesoftware.mapviewballoons.BalloonItemizedOverlay;

import java.util.ArrayList;

public class PetsItemizedOverlay extends BalloonItemizedOverlay<OverlayItem> {

	private ArrayList<OverlayItem> petOverlays = new ArrayList<OverlayItem>(); 
	private Context context;
	private PetRescuerApp appState;

	/**
	 * Centre at the last check; refreshMapPosition compares against it to tell when dragging has
	 * stopped.
	 */
	private GeoPoint oldMapCenter = null;
	
	
	public PetsItemizedOverlay(Context context, PetRescuerApp myAppState, MapView search_map, int petId) {
		 
		super(null, search_map);
		
		this.context = context;
		this.appState = myAppState;

		oldMapCenter = search_map.getMapCenter();
		
		this.setBalloonBottomOffset(100);

		boolean showPetId = false;
		GeoPoint mapGeoPoint = null;

		// Add them to the map
		if (appState.LostPetList.size() > 0) {
			
			for (LostPet lostPet : appState.LostPetList) {
				
				Drawable drawable = null;
				// Decimal strings are scaled to microdegrees, e.g. "47.6097" becomes 47609700;
				// text that is not a number throws out of the constructor.
				GeoPoint mapLocation = new GeoPoint((int)(Double.parseDouble(lostPet.latitude) * 1E6), (int)(Double.parseDouble(lostPet.longitude) * 1E6));
				OverlayItem petOverlay = new OverlayItem(mapLocation, lostPet.name, "Pet Info");

				// Only "true" in any letter case counts as found; any other text gets the lost
				// pin.
				if (!lostPet.isFound.toLowerCase().equals("true")) {
					drawable = context.getResources().getDrawable(R.drawable.lost_pin);					
				}
				else {
					drawable = context.getResources().getDrawable(R.drawable.found_pin);										
				}
				
				// Define a bounding box for the marker
				drawable.setBounds(-drawable.getIntrinsicWidth() / 2, -drawable.getIntrinsicHeight(), -drawable.getIntrinsicWidth() / 2, 0);
						
				boundCenterBottom(drawable);
																				
				// TODO: Evaluate how this works for sprites / custom images
				petOverlay.setMarker(drawable);
					
				petOverlays.add(petOverlay);
				
				// A petId of 0 or less selects nothing; if several pets match, the last one in the
				// list wins.
				if (petId > 0 && petId == lostPet.submitId) {
					showPetId = true;
					mapGeoPoint = mapLocation;
				}
			}
		}
		
		// Must follow all the adds: populate reads size and createItem to build the items before
		// any draw or tap.
		this.populate();
		

		// If we have to display a particular pet on the map, call onTap with that pet
		if (showPetId && mapGeoPoint != null) {
			try {
				// A tap on the pet's own point opens that pet's balloon; failures are ignored so
				// construction still completes.
				onTap(mapGeoPoint, search_map);
			}
			catch (Exception ex) {} // Fail gracefully

		}
	}
		
	public PetsItemizedOverlay(Drawable marker, MapView mapView) {
		super(boundCenterBottom(marker), mapView);
	}
	
	public void addOverlay(OverlayItem overlay) {
		petOverlays.add(overlay);
	    this.populate();
	}
	
	
    @Override
    protected OverlayItem createItem(int i) {
      return petOverlays.get(i);

    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
      super.draw(canvas, mapView, shadow);
    }

    @Override
    public int size() {
      return petOverlays.size();
    }	
	
    @Override
    public boolean onTap(GeoPoint p, MapView mapView) {
    	return super.onTap(p, mapView);
    }

    /**
     * When a touch ends with the map's centre moved, the map was dragged: search once it settles.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
    	if (event.getAction() == MotionEvent.ACTION_UP && !mapView.getMapCenter().equals(oldMapCenter))
    		refreshMapPosition(mapView);
    	return super.onTouchEvent(event, mapView);
    }

    /**
     * Trace: the first call sees a new centre, records it and checks again in 50 ms; the first
     * check that finds the centre unchanged runs the search once.
     */
    private void refreshMapPosition(MapView mapView) {
    	
    	GeoPoint newMapCenter = mapView.getMapCenter();
    	
    	if (oldMapCenter != null && oldMapCenter.equals(newMapCenter)) {
    		
    		// Converts microdegrees back to degrees, e.g. 47609700 becomes "47.6097".
    		appState.SearchParams.latitude = String.valueOf(newMapCenter.getLatitudeE6()/1000000.0);
    		appState.SearchParams.longitude = String.valueOf(newMapCenter.getLongitudeE6()/1000000.0);
        	
        	LostPetHelper petHelperTask = new LostPetHelper(context, appState);
        	petHelperTask.execute("");    		    		
    	}
    	else if (oldMapCenter == null || !oldMapCenter.equals(newMapCenter)) {
    		
    		oldMapCenter = newMapCenter;
    		
    		// Schedule a compare again in 50ms to see if the user is done dragging the map
    		final MapView mapViewFinal = mapView;
    		
    		
    		// The Handler uses the calling thread's looper, so each recheck runs on that same
    		// thread.
    		Handler handler = new Handler();  
  	      	handler.postDelayed(new Runnable() {  
  	      		public void run() {  
  	      			refreshMapPosition(mapViewFinal);
  	      		}  
    		}, 50);    		
    	}
    }
    	
    @Override
    protected boolean onBalloonTap(int i, OverlayItem item) {
		  Intent petIntent = new Intent(context, LostPetDetailActivity.class); 
		  // Item index i matches position i in LostPetList because the constructor adds items in
		  // list order.
		  petIntent.putExtra("SubmitId", appState.LostPetList.get(i).submitId);
		  context.startActivity(petIntent);

		  return true;
    }

}
