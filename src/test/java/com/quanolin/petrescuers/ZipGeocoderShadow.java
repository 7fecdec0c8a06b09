package com.quanolin.petrescuers;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The phone's geocoder as the host plays it: it answers zip look-ups and reverse look-ups from the
 * places a test (or the start) gives it. Robolectric's own shadow can't answer the synchronous
 * getFromLocationName.
 */
@Implements(Geocoder.class)
public class ZipGeocoderShadow {
	private static final Map<String, Address> places = new HashMap<String, Address>();

	public static void addPlace(String zip, double latitude, double longitude) {
		Address address = new Address(Locale.US);
		address.setPostalCode(zip);
		address.setLatitude(latitude);
		address.setLongitude(longitude);
		places.put(zip, address);
	}

	@Resetter
	public static void reset() {
		places.clear();
	}

	@Implementation
	protected List<Address> getFromLocationName(String locationName, int maxResults) {
		List<Address> found = new ArrayList<Address>();
		if (places.containsKey(locationName))
			found.add(places.get(locationName));
		return found;
	}

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		List<Address> found = new ArrayList<Address>();
		Address nearest = null;
		for (Address place : places.values()) {
			if (nearest == null || distance(place, latitude, longitude) < distance(nearest, latitude, longitude))
				nearest = place;
		}
		if (nearest != null && distance(nearest, latitude, longitude) < 0.05)
			found.add(nearest);
		return found;
	}

	private static double distance(Address place, double latitude, double longitude) {
		return Math.hypot(place.getLatitude() - latitude, place.getLongitude() - longitude);
	}
}
