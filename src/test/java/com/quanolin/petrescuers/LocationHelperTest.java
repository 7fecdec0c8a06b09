/*
 * Tests LocationHelper against Robolectric's LocationManager and the zip geocoder shadow that
 * AppTestBase fills. The anonymous LocationResult writes the reported zip and latitude into
 * fields, and tests wait for zip to turn non-null, because the helper reports from a worker
 * thread.
 */
package com.quanolin.petrescuers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.quanolin.petrescuers.classes.LocationHelper;

import org.junit.Test;

import java.time.Duration;

public class LocationHelperTest extends AppTestBase {
	/**
	 * Stays null until gotLocation runs, so null means no report yet and "" means a report without
	 * a zip.
	 */
	private String zip;
	private double latitude;

	private final LocationHelper.LocationResult result = new LocationHelper.LocationResult() {
		@Override
		public void gotLocation(String foundZip, double foundLatitude, double foundLongitude) {
			latitude = foundLatitude;
			zip = foundZip;
		}
	};

	@Test
	public void noEnabledProviderMeansNoLookup() {
		setLocationOff();
		assertFalse(new LocationHelper().GetLocation(app, result));
		assertNull(zip);
	}

	@Test
	public void aFixIsTurnedIntoItsZip() throws Exception {
		setLocationFix(40.70, -73.99);
		assertTrue(new LocationHelper().GetLocation(app, result));
		// This second fix arrives after GetLocation registered its listener and is the one
		// reported; the first call mainly enabled the GPS provider.
		setLocationFix(40.6941, -73.9904);
		waitFor(() -> zip != null);
		assertEquals("11201", zip);
		assertEquals(40.6941, latitude, 1e-9);
	}

	@Test
	public void withoutAFixInTimeTheLastKnownOneOrAnEmptyZipIsReported() throws Exception {
		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		assertTrue(new LocationHelper().GetLocation(app, result));
		// Advancing the main looper's clock 21 seconds passes the helper's 20-second timeout,
		// which reports the newest last-known fix, or an empty zip when there is none.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
		waitFor(() -> zip != null);
		assertEquals("", zip);

		zip = null;
		Location known = new Location(LocationManager.NETWORK_PROVIDER);
		known.setLatitude(40.7506);
		known.setLongitude(-73.9972);
		known.setTime(System.currentTimeMillis());
		// A last-known network fix at the point registered for 10001 makes the timeout path
		// geocode it to that zip.
		shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, known);
		assertTrue(new LocationHelper().GetLocation(app, result));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
		waitFor(() -> zip != null);
		assertEquals("10001", zip);
	}

	@Test
	public void aNullCallbackOnlyWarmsTheLocationUp() throws Exception {
		setLocationFix(40.70, -73.99);
		// A null callback still starts listening and returns true, but ReportLocation drops every
		// fix, so zip stays null even after the timeout.
		assertTrue(new LocationHelper().GetLocation(app, null));
		setLocationFix(40.6941, -73.9904);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
		assertNull(zip);
		assertEquals("11201", LocationHelper.GetAddressFromZipCode(app, "11201").getPostalCode());
		// No place is registered for 99999, so the geocoder returns nothing and the lookup gives
		// null.
		assertNull(LocationHelper.GetAddressFromZipCode(app, "99999"));
	}
}
