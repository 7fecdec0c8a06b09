/*
 * Drives LostPetActivity, the searchable list of lost and found pets, against the stub server.
 * Most tests first call settleOn so phone and server agree on a zip and radius, open the activity,
 * and wait for its progress dialog to close before reading rows. Rows come from the adapter
 * wrapped inside the list's HeaderViewListAdapter, so the load-more footer never appears among the
 * ids. Filters, sort choices, the location dialog and a resume after a settings change each start
 * a new search, checked through the shown ids and app.LostPetList.
 */
package com.quanolin.petrescuers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quanolin.petrescuers.activities.HomeActivity;
import com.quanolin.petrescuers.activities.LostPetActivity;
import com.quanolin.petrescuers.activities.LostPetDetailActivity;
import com.quanolin.petrescuers.activities.PetMapActivity;
import com.quanolin.petrescuers.activities.SettingsActivity;
import com.quanolin.petrescuers.classes.LostPet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class LostPetListTest extends AppTestBase {

	private ListView list(LostPetActivity activity) {
		return (ListView) activity.findViewById(android.R.id.list);
	}

	/**
	 * getWrappedAdapter skips the footer, whose position holds no LostPet; ids come back in list
	 * order.
	 */
	private List<Integer> shownIds(LostPetActivity activity) {
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) list(activity).getAdapter();
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < adapter.getWrappedAdapter().getCount(); i++)
			ids.add(((LostPet) adapter.getWrappedAdapter().getItem(i)).submitId);
		return ids;
	}

	/**
	 * Resuming the activity starts the first search; waitForDialog returns once its progress
	 * dialog is gone.
	 */
	private LostPetActivity open() throws Exception {
		LostPetActivity activity = Robolectric.buildActivity(LostPetActivity.class).setup().get();
		waitForDialog();
		return activity;
	}

	@Test
	public void listShowsPetsAroundTheStoredZipAndOpensTheirDetail() throws Exception {
		settleOn("10001", 40.7506, -73.9972, 10);
		LostPetActivity activity = open();

		// Order matters here: the ids must match the first page exactly as the server returns it
		// for this zip and radius.
		assertEquals(List.of(107, 104, 110, 102, 109, 101, 103, 113), shownIds(activity));
		ListView list = list(activity);
		// getView builds a fresh row for position 0 outside the list's recycling, so its text can
		// be read directly.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Oliver", ((TextView) row.findViewById(R.id.name)).getText().toString());
		assertEquals("Maine Coon: Gray, 17lbs, Male", ((TextView) row.findViewById(R.id.petInfo)).getText().toString());
		assertEquals("12/15/2026", ((TextView) row.findViewById(R.id.dateLost)).getText().toString());
		assertEquals(R.drawable.reunions_lost_stamp, shadowOf(((android.widget.ImageView) row.findViewById(R.id.reunionStamp)).getDrawable()).getCreatedFromResId());
		assertEquals("Location: 10001 (10Mi)", ((TextView) activity.findViewById(R.id.locationSummary)).getText().toString());

		// Position 1 maps to the second id shown, 104; the view passed is just the row built
		// above.
		list.performItemClick(row, 1, 1);
		assertEquals(104, shadowOf(activity).getNextStartedActivity().getIntExtra("SubmitId", 0));
		activity.findViewById(R.id.btnLostPetMap).performClick();
		assertEquals(PetMapActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void loadMoreAppendsTheNextPageOnce() throws Exception {
		settleOn("10001", 40.7506, -73.9972, 10);
		LostPetActivity activity = open();
		ListView list = list(activity);
		// The last adapter position is the footer that holds the load-more button.
		View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);

		footer.findViewById(R.id.btnLoadMore).performClick();
		waitForDialog();

		List<Integer> ids = shownIds(activity);
		// The second page's five pets follow the first eight with no id repeated, which the
		// HashSet size confirms, and the app list grows to all 13.
		assertEquals(List.of(107, 104, 110, 102, 109, 101, 103, 113, 108, 114, 115, 105, 106), ids);
		assertEquals(ids.size(), new HashSet<Integer>(ids).size());
		assertEquals(13, app.LostPetList.size());

		// Choosing All searches afresh, so the list drops back to a first page of eight.
		activity.findViewById(R.id.filterByAll).performClick();
		waitForDialog();
		assertEquals(8, shownIds(activity).size());
		assertEquals(107, (int) shownIds(activity).get(0));
	}

	@Test
	public void filterAndSortSearchAgain() throws Exception {
		settleOn("10001", 40.7506, -73.9972, 10);
		LostPetActivity activity = open();

		activity.findViewById(R.id.filterByFound).performClick();
		waitForDialog();
		// The Found filter leaves only found pets; isFound is compared as the string "true".
		assertEquals(List.of(109, 103, 106), shownIds(activity));
		for (LostPet pet : app.LostPetList)
			assertEquals("true", pet.isFound);

		activity.findViewById(R.id.filterByLost).performClick();
		waitForDialog();
		for (LostPet pet : app.LostPetList)
			assertEquals("false", pet.isFound);

		activity.findViewById(R.id.filterByAll).performClick();
		waitForDialog();
		activity.findViewById(R.id.btnFlterByText).performClick();
		// The sort button opens a dialog; picking location searches again and relabels the button.
		Dialog sort = ShadowDialog.getLatestDialog();
		sort.findViewById(R.id.btnFilterLocation).performClick();
		waitForDialog();
		assertEquals(108, (int) shownIds(activity).get(0));
		assertEquals("Location", ((Button) activity.findViewById(R.id.btnFlterByText)).getText().toString());

		activity.findViewById(R.id.btnFlterByText).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnFilterPhoto).performClick();
		waitForDialog();
		// After picking the photo option, every listed pet must have a non-empty image string.
		for (LostPet pet : app.LostPetList)
			assertTrue(pet.submitId + " has a photo", pet.image.length() > 0);
	}

	@Test
	public void locationDialogSwitchesBetweenCurrentAndDefaultLocation() throws Exception {
		settleOn("10001", 40.7506, -73.9972, 5);
		LostPetActivity activity = open();
		// A fix is set before the press and again after picking current location, because the
		// helper's listener only sees fixes that arrive after GetLocation registers it.
		setLocationFix(40.6940, -73.9903);

		activity.findViewById(R.id.btnLocationService).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnCurrentLocation).performClick();
		setLocationFix(40.6940, -73.9903);
		// The zip changes once the geocoded fix comes back; the search that follows is then waited
		// out through its dialog.
		waitFor(() -> app.SearchParams.zipCode.equals("11201"));
		waitForDialog();
		assertEquals(104, app.LostPetList.get(0).submitId);
		// distance is a string; the first pet lies within a tenth of a mile of the new fix.
		assertTrue(Double.parseDouble(app.LostPetList.get(0).distance) < 0.1);
		assertEquals("Location: 11201 (5Mi)", ((TextView) activity.findViewById(R.id.locationSummary)).getText().toString());

		activity.findViewById(R.id.btnLocationService).performClick();
		Button byDefault = (Button) ShadowDialog.getLatestDialog().findViewById(R.id.btnDefaultLocation);
		// The default button names the zip stored by settleOn; choosing it searches around 10001
		// again, where the first pet listed is more than 3 miles away.
		assertEquals("Default Location (10001)", byDefault.getText().toString());
		byDefault.performClick();
		waitForDialog();
		assertEquals("10001", app.SearchParams.zipCode);
		assertTrue(Double.parseDouble(app.LostPetList.get(0).distance) > 3);
	}

	@Test
	public void settingsChangeSeenOnResumeSearchesAgainAndEmptyViewShows() throws Exception {
		settleOn("10001", 40.7506, -73.9972, 5);
		ActivityController<LostPetActivity> controller = Robolectric.buildActivity(LostPetActivity.class).setup();
		waitForDialog();
		controller.pause().stop();
		// Preferences change while the activity is stopped; resuming must notice them and search
		// again with the new zip and radius.
		app.getSharedPreferences("PetRescuerPreferences", 0).edit().putString("ZipLocation", "90210")
				.putString("Latitude", "34.0901").putString("Longitude", "-118.4065").putInt("AlertArea", 25).commit();

		controller.restart().start().resume();
		// waitFor rather than waitForDialog, since the new search starts during resume; the list
		// must hold exactly these two ids.
		waitFor(() -> shownIds(controller.get()).equals(List.of(117, 116)));
		assertEquals("90210", app.SearchParams.zipCode);
		assertEquals(25, app.SearchParams.distanceInMiles);

		controller.pause().stop();
		// AlertArea stays 25; this zip yields no pets, so the empty view shows and the list is
		// hidden.
		app.getSharedPreferences("PetRescuerPreferences", 0).edit().putString("ZipLocation", "02134")
				.putString("Latitude", "42.3570").putString("Longitude", "-71.1328").commit();
		controller.restart().start().resume();
		waitFor(() -> shownIds(controller.get()).isEmpty());
		assertEquals("02134", app.SearchParams.zipCode);
		assertEquals(View.VISIBLE, controller.get().findViewById(android.R.id.empty).getVisibility());
		assertEquals(View.GONE, list(controller.get()).getVisibility());
	}

	@Test
	public void optionsMenuGoesHomeOrToSettings() throws Exception {
		settleOn("10001", 40.7506, -73.9972, 10);
		LostPetActivity activity = open();
		// Menu items carry intents: item 0 must lead home, item 1 to settings.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertEquals(HomeActivity.class.getName(), menu.getItem(0).getIntent().getComponent().getClassName());
		assertEquals(SettingsActivity.class.getName(), menu.getItem(1).getIntent().getComponent().getClassName());
	}
}
