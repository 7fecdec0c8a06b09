/*
 * Opens LostPetDetailActivity by a "SubmitId" extra and checks what it shows for pets the stub
 * server holds. When the pet is already in app.LostPetList the fields fill at once; otherwise the
 * activity fetches it by id in the background, so those tests wait for a field to change before
 * asserting. Photos arrive off the main thread as well, so every image check runs inside waitFor.
 */
package com.quanolin.petrescuers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.quanolin.petrescuers.activities.FoundPetActivity;
import com.quanolin.petrescuers.activities.HomeActivity;
import com.quanolin.petrescuers.activities.LostPetDetailActivity;
import com.quanolin.petrescuers.activities.PetMapActivity;
import com.quanolin.petrescuers.classes.LostPet;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LostPetDetailTest extends AppTestBase {

	/**
	 * setup takes the activity through to resumed, with the submit id as its only input.
	 */
	private LostPetDetailActivity open(int submitId) {
		Intent intent = new Intent(app, LostPetDetailActivity.class).putExtra("SubmitId", submitId);
		return Robolectric.buildActivity(LostPetDetailActivity.class, intent).setup().get();
	}

	private String text(LostPetDetailActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void petFromTheListShowsItsDetailsPhotoAndLastSeenMap() throws Exception {
		settleOn("10001", 40.7506, -73.9972, 10);
		// Fills the list as a search would, so pet 101 is found there rather than fetched.
		app.LostPetList.addAll(LostPet.GetLostPets(app, app.SearchParams));
		final LostPetDetailActivity activity = open(101);

		assertEquals("Bella", text(activity, R.id.detailName1));
		assertEquals("Bella", text(activity, R.id.detailName2));
		assertEquals("350 5th Ave, New York Ny, 10118", text(activity, R.id.lastSeenAddress));
		assertEquals("Black", text(activity, R.id.detailColor));
		assertEquals("55 lbs.", text(activity, R.id.detailWeight));
		// The expected text comes from GetPetAge on the same date string, so the check holds
		// whatever wording that method produces.
		assertEquals(LostPet.GetPetAge("3/14/2019"), text(activity, R.id.detailAge));
		assertEquals("Reward offered", text(activity, R.id.detailAdditionalInfo));
		// Pet 101 is still lost: the lost bar and found button show, while the found stamp and the
		// empty medical fields stay hidden.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.lostAlertBar).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btnFoundThisPet1).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.foundPetStamp2).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.medicalConditionLabel).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.detailMedicalInfo).getVisibility());
		// The large photo must be the very Bitmap held by list entry 5, compared with ==, so the
		// screen has to show the list's loaded image, not a new one.
		waitFor(() -> ((ImageView) activity.findViewById(R.id.detailAvatar2)).getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.detailAvatar2)).getDrawable()).getBitmap() == app.LostPetList.get(5).largeImage);

		activity.findViewById(R.id.filterPetInfo).performClick();
		// The info filter flips the detail ViewFlipper to its second child.
		assertEquals(1, ((ViewFlipper) activity.findViewById(R.id.lostDetailViewFlipper)).getDisplayedChild());
		activity.findViewById(R.id.btnLastSeenMain).performClick();
		Intent map = shadowOf(activity).getNextStartedActivity();
		assertEquals(PetMapActivity.class.getName(), map.getComponent().getClassName());
		// The map intent carries the id under "PetSubmitId", a different key from the "SubmitId"
		// the detail screen reads.
		assertEquals(101, map.getIntExtra("PetSubmitId", 0));
		activity.findViewById(R.id.btnFoundThisPet1).performClick();
		assertEquals(FoundPetActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void petNotInTheListIsFetchedByIdWithFoundBannersAndHiddenEmptyFields() throws Exception {
		// Pet 106 is not in LostPetList, so its name only appears after the background fetch.
		final LostPetDetailActivity activity = open(106);
		waitFor(() -> text(activity, R.id.detailName1).equals("Daisy"));

		assertEquals("Found near Yankee Stadium", text(activity, R.id.lastSeenLocation));
		assertEquals("Arthritis", text(activity, R.id.detailMedicalCondition));
		// Empty fields hide their text and labels, yet the additional-info header stays visible;
		// as a found pet, 106 gets the found stamp and loses the lost bar and found button.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.additionalInfoHeader).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.detailAdditionalInfo).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.weightLabel).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.lostAlertBar).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.btnFoundThisPet2).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.foundPetStamp1).getVisibility());
		waitFor(() -> ((ImageView) activity.findViewById(R.id.detailAvatar1)).getDrawable() instanceof BitmapDrawable);

		activity.findViewById(R.id.btnBack).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void petWithoutPhotoShowsItsSpeciesIconAndHomeClearsTheStack() throws Exception {
		final LostPetDetailActivity activity = open(102);
		waitFor(() -> text(activity, R.id.detailName1).equals("Max"));
		// A pet with no photo gets a species icon resource; getCreatedFromResId tells which
		// resource was used.
		assertEquals(R.drawable.detail_cat_icon_large,
				shadowOf(((ImageView) activity.findViewById(R.id.detailAvatar1)).getDrawable()).getCreatedFromResId());
		assertEquals("Brown, White", text(activity, R.id.detailColor));

		activity.homeClick(null);
		Intent home = shadowOf(activity).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		// Masks the flags so only CLEAR_TOP is checked; other flags may be set as well.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}

	@Test
	public void petTheServerNoLongerHasOpensWithEmptyFields() throws Exception {
		// The server has no pet 999; the screen still opens with empty fields, and the hidden
		// species label is the sign that loading ended.
		final LostPetDetailActivity activity = open(999);
		waitFor(() -> activity.findViewById(R.id.speciesLabel).getVisibility() == View.GONE);
		assertEquals("", text(activity, R.id.detailName1));
	}
}
