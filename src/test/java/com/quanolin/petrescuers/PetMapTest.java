/*
 * Drives the pet map screen under Robolectric against the test server and checks it through its
 * views. open() builds the activity and waits for two map overlays and for the progress dialog to
 * go before returning. The helpers expect the pin overlay at index 0, the my-location overlay at
 * index 1, and the tapped balloon as the map's last child. The tests check that each pin's title
 * and marker match app.LostPetList, and that tapping a balloon starts the pet's detail screen.
 * They also cover the PetSubmitId extra, a drag versus a tap, zoom after an alert-area change, and
 * centring on a geocoded zip.
 */
package com.quanolin.petrescuers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.quanolin.petrescuers.activities.LostPetActivity;
import com.quanolin.petrescuers.activities.LostPetDetailActivity;
import com.quanolin.petrescuers.activities.PetMapActivity;
import com.quanolin.petrescuers.classes.LostPet;
import com.quanolin.petrescuers.classes.PetsItemizedOverlay;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

public class PetMapTest extends AppTestBase {

	private MapView map(PetMapActivity activity) {
		return (MapView) activity.findViewById(R.id.petMapView);
	}

	private PetsItemizedOverlay pins(PetMapActivity activity) {
		return (PetsItemizedOverlay) map(activity).getOverlays().get(0);
	}

	/**
	 * Treats the map's last child as the balloon: a ViewGroup whose first child is the TextView
	 * holding the tapped pet's title.
	 */
	private String balloonTitle(MapView map) {
		return ((TextView) ((ViewGroup) map.getChildAt(map.getChildCount() - 1)).getChildAt(0)).getText().toString();
	}

	private PetMapActivity open() throws Exception {
		PetMapActivity activity = Robolectric.buildActivity(PetMapActivity.class).setup().get();
		// Both overlays must be attached before the tests index into getOverlays(), so this waits
		// for the pin layer and the location layer.
		waitFor(() -> map(activity).getOverlays().size() == 2);
		waitForDialog();
		return activity;
	}

	/**
	 * Down time and event time are both now and the meta state is 0; each call sends one
	 * single-pointer event, so a gesture is a series of calls.
	 */
	private void touch(MapView map, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	@Test
	public void mapPinsEachPetAndItsBalloonOpensThePetsDetail() throws Exception {
		settleOn("10001", 40.7506, -73.9972, 10);
		PetMapActivity activity = open();
		MapView map = map(activity);

		// GeoPoint holds microdegrees: 40.7506 * 1E6 = 40750600 and -73.9972 * 1E6 = -73997200, so
		// the centre is exactly the settled point.
		assertEquals(new GeoPoint(40750600, -73997200), map.getMapCenter());
		// With an alert area of 10 the zoom is 13; the drag test settles on 5 and expects 14, and
		// the alert-area test moves to 25 and expects 12.
		assertEquals(13, map.getZoomLevel());
		assertTrue(((MyLocationOverlay) map.getOverlays().get(1)).isMyLocationEnabled());
		PetsItemizedOverlay pins = pins(activity);
		// Pin i pairs with LostPetList entry i, so the overlay keeps the list's order, one pin per
		// pet.
		assertEquals(8, pins.size());
		for (int i = 0; i < pins.size(); i++) {
			LostPet pet = app.LostPetList.get(i);
			assertEquals(pet.name, pins.getItem(i).getTitle());
			// The marker follows the isFound string: only "true" gives found_pin; any other value
			// gives lost_pin.
			assertEquals(pet.isFound.equals("true") ? R.drawable.found_pin : R.drawable.lost_pin,
					shadowOf(pins.getItem(i).getMarker(0)).getCreatedFromResId());
		}

		LostPet luna = app.LostPetList.get(1);
		// The pet's string coordinates are converted to microdegrees in the same way as the
		// centre; onTap returns true because a pin sits at that exact point, and the balloon is
		// then shown.
		assertTrue(pins.onTap(new GeoPoint((int) (Double.parseDouble(luna.latitude) * 1E6), (int) (Double.parseDouble(luna.longitude) * 1E6)), map));
		assertEquals("Luna", balloonTitle(map));
		// Clicking the balloon starts the detail screen with the tapped pet's SubmitId (104 here)
		// as an int extra.
		map.getChildAt(map.getChildCount() - 1).performClick();
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(LostPetDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(104, detail.getIntExtra("SubmitId", 0));

		activity.findViewById(R.id.btnLostPetList).performClick();
		assertEquals(LostPetActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// The found filter reloads the pins behind a progress dialog, so the check waits for the
		// dialog before reading the new pin markers.
		activity.findViewById(R.id.filterByFound).performClick();
		waitForDialog();
		for (int i = 0; i < pins(activity).size(); i++)
			assertEquals(R.drawable.found_pin, shadowOf(pins(activity).getItem(i).getMarker(0)).getCreatedFromResId());

		// Pausing switches off the same location overlay that was on during the test.
		activity.onPause();
		assertFalse(((MyLocationOverlay) map.getOverlays().get(1)).isMyLocationEnabled());
	}

	@Test
	public void openedFromAPetItShowsThatPetsBalloon() throws Exception {
		settleOn("10001", 40.7506, -73.9972, 10);
		// Filling LostPetList before the build lets the balloon for pet 101 open during setup, so
		// no wait is needed before reading the title.
		app.LostPetList.addAll(LostPet.GetLostPets(app, app.SearchParams));
		Intent intent = new Intent(app, PetMapActivity.class).putExtra("PetSubmitId", 101);
		PetMapActivity activity = Robolectric.buildActivity(PetMapActivity.class, intent).setup().get();

		assertEquals("Bella", balloonTitle(map(activity)));
		// The extra is consumed: once the balloon is open, the activity's intent no longer carries
		// PetSubmitId.
		assertFalse(activity.getIntent().hasExtra("PetSubmitId"));
	}

	@Test
	public void draggingTheMapSearchesFromTheNewCentreAndATapDoesNot() throws Exception {
		settleOn("10001", 40.7506, -73.9972, 5);
		PetMapActivity activity = open();
		MapView map = map(activity);
		assertEquals(14, map.getZoomLevel());
		// Pet 104 is in the first search around the settled point, which makes its absence later
		// show that a new search ran.
		assertTrue(hasPet(104));

		// A down and an up at the same point count as a tap; after 200 ms of idle the search
		// latitude is still "40.7506".
		touch(map, MotionEvent.ACTION_DOWN, 100, 100);
		touch(map, MotionEvent.ACTION_UP, 100, 100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals("40.7506", app.SearchParams.latitude);

		// Moving 300 px vertically counts as a drag and shifts the map centre away from 40750600.
		touch(map, MotionEvent.ACTION_DOWN, 100, 100);
		touch(map, MotionEvent.ACTION_MOVE, 100, 160);
		touch(map, MotionEvent.ACTION_MOVE, 100, 400);
		touch(map, MotionEvent.ACTION_UP, 100, 400);
		GeoPoint centre = map.getMapCenter();
		assertNotEquals(40750600, centre.getLatitudeE6());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		// After the idle, SearchParams hold the new centre in degrees: microdegrees divided by
		// 1000000.0, written with String.valueOf.
		assertEquals(String.valueOf(centre.getLatitudeE6() / 1000000.0), app.SearchParams.latitude);
		assertEquals(String.valueOf(centre.getLongitudeE6() / 1000000.0), app.SearchParams.longitude);
		// The search from the new centre finishes asynchronously, so this waits until the pins are
		// back and pet 104 is gone.
		waitFor(() -> pins(activity).size() > 0 && !hasPet(104));
	}

	/**
	 * Linear scan of app.LostPetList by submitId; an empty list gives false.
	 */
	private boolean hasPet(int submitId) {
		for (LostPet pet : app.LostPetList)
			if (pet.submitId == submitId)
				return true;
		return false;
	}

	@Test
	public void zoomFollowsTheAlertAreaWhenItChanges() throws Exception {
		settleOn("10001", 40.7506, -73.9972, 10);
		ActivityController<PetMapActivity> controller = Robolectric.buildActivity(PetMapActivity.class).setup();
		waitForDialog();
		// The activity is paused and stopped so the alert area can change in preferences while it
		// is not resumed.
		controller.pause().stop();
		app.getSharedPreferences("PetRescuerPreferences", 0).edit().putInt("AlertArea", 25).commit();

		// The restart path reads AlertArea again: distanceInMiles becomes 25, the list reloads to
		// 8 pets, and the pins are rebuilt.
		controller.restart().start().resume();
		waitFor(() -> app.SearchParams.distanceInMiles == 25);
		waitFor(() -> app.LostPetList.size() == 8 && pins(controller.get()).size() == 8);
		assertEquals(12, map(controller.get()).getZoomLevel());
	}

	@Test
	public void withNoStoredCoordinatesTheMapCentresOnTheGeocodedZip() throws Exception {
		// Only the zip is stored, with no latitude or longitude, so the centre comes from
		// geocoding; that is why this waits for the centre instead of asserting it.
		app.getSharedPreferences("PetRescuerPreferences", 0).edit().putString("ZipLocation", "10001").commit();
		app.SearchParams.zipCode = "10001";
		PetMapActivity activity = open();
		waitFor(() -> map(activity).getMapCenter().equals(new GeoPoint(40750600, -73997200)));
		assertEquals("40.7506", app.SearchParams.latitude);
	}
}
