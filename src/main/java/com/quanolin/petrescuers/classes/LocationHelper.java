package com.quanolin.petrescuers.classes;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the device's location and its zip code. The result arrives through LocationResult, off the
 * UI thread, once the first fix comes in, or with the last known fix when none comes in time.
 */
public class LocationHelper {
	private static final long FIX_TIMEOUT_MILLISECONDS = 20000;

	private LocationManager locationManager;
	private LocationResult locationResult;
	private Context context;
	private boolean isListening = false;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public static abstract class LocationResult {
		public abstract void gotLocation(String zip, double latitude, double longitude);
	}

	private final LocationListener fixListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			if (StopListening())
				ReportLocation(location);
		}

		public void onProviderDisabled(String provider) {}

		public void onProviderEnabled(String provider) {}

		public void onStatusChanged(String provider, int status, Bundle extras) {}
	};

	private final Runnable fixTimeout = new Runnable() {
		public void run() {
			if (!StopListening())
				return;
			Location lastKnown = null;
			for (String provider : locationManager.getProviders(true)) {
				Location location = locationManager.getLastKnownLocation(provider);
				if (location != null && (lastKnown == null || location.getTime() > lastKnown.getTime()))
					lastKnown = location;
			}
			ReportLocation(lastKnown);
		}
	};

	/**
	 * Returns false when no location provider is enabled; a null result only warms the location up.
	 */
	public boolean GetLocation(Context context, LocationResult result) {
		this.context = context;
		this.locationResult = result;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		List<String> providers = new ArrayList<String>(locationManager.getProviders(true));
		providers.remove(LocationManager.PASSIVE_PROVIDER);
		if (providers.isEmpty())
			return false;

		StopListening();
		for (String provider : providers)
			locationManager.requestLocationUpdates(provider, 0, 0, fixListener, Looper.getMainLooper());
		isListening = true;
		handler.postDelayed(fixTimeout, FIX_TIMEOUT_MILLISECONDS);
		return true;
	}

	private synchronized boolean StopListening() {
		if (!isListening)
			return false;
		isListening = false;
		handler.removeCallbacks(fixTimeout);
		locationManager.removeUpdates(fixListener);
		return true;
	}

	/** Geocodes the fix to a zip on a worker thread; no fix gives an empty zip. */
	private void ReportLocation(final Location location) {
		final LocationResult result = locationResult;
		if (result == null)
			return;
		new Thread(new Runnable() {
			public void run() {
				if (location == null) {
					result.gotLocation("", 0, 0);
					return;
				}
				String zip = "";
				try {
					List<Address> addresses = new Geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
					if (addresses != null && !addresses.isEmpty() && addresses.get(0).getPostalCode() != null)
						zip = addresses.get(0).getPostalCode();
				} catch (Exception e) {
					e.printStackTrace();
				}
				result.gotLocation(zip, location.getLatitude(), location.getLongitude());
			}
		}).start();
	}

	/** Returns the Geocoder's first address for the zip code, or null. */
	public static Address GetAddressFromZipCode(Context context, String zipCode) {
		try {
			List<Address> addresses = new Geocoder(context).getFromLocationName(zipCode, 1);
			if (addresses != null && !addresses.isEmpty())
				return addresses.get(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
