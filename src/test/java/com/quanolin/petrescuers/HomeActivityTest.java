/*
 * Exercises HomeActivity's start-up paths. With settings stored on the server and a saved latitude
 * and longitude, it shows a splash dialog while it loads, and afterwards the app holds the
 * settings, lost pets and reunions. Without stored settings it starts the first wizard step for a
 * result. Offline it shows a warning and loads nothing. Each case relies on AppTestBase having
 * started a fresh stub server and set the network state before the activity is built.
 */
package com.quanolin.petrescuers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import com.quanolin.petrescuers.activities.FoundPetActivity;
import com.quanolin.petrescuers.activities.HomeActivity;
import com.quanolin.petrescuers.activities.LostPetActivity;
import com.quanolin.petrescuers.activities.PetMapActivity;
import com.quanolin.petrescuers.activities.ReunionActivity;
import com.quanolin.petrescuers.activities.SettingsActivity;
import com.quanolin.petrescuers.activities.WizardStep1Location;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class HomeActivityTest extends AppTestBase {

	@Test
	public void homeWithStoredSettingsLoadsPetsAndReunionsBehindTheSplash() throws Exception {
		// The 5-mile radius and zip exist only on the server here; the checks after the splash
		// show home read them back into SearchParams and into the AlertArea preference.
		storeSettingsOnServer("10001", 5);
		app.getSharedPreferences("PetRescuerPreferences", 0).edit()
				.putString("Latitude", "40.7506").putString("Longitude", "-73.9972").commit();

		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		final Dialog splash = ShadowDialog.getLatestDialog();
		assertTrue(splash.isShowing());
		// The splash closes only when loading is done, so waitFor keeps idling the main looper
		// until then.
		waitFor(() -> !splash.isShowing());

		assertTrue(app.HasPreferences());
		assertEquals(5, app.SearchParams.distanceInMiles);
		assertEquals("10001", app.SearchParams.zipCode);
		assertEquals(5, app.getSharedPreferences("PetRescuerPreferences", 0).getInt("AlertArea", 0));
		assertFalse(app.LostPetList.isEmpty());
		assertEquals(8, app.ReunionList.size());
		// With settings present, home must start nothing by itself, in particular not the wizard.
		assertEquals(null, shadowOf(home).getNextStartedActivity());

		int[] buttons = {R.id.btnHomeLostPets, R.id.btnHomeReunions, R.id.btnHomeMap, R.id.btnHomeFoundPet, R.id.btnHomeSettings};
		Class<?>[] screens = {LostPetActivity.class, ReunionActivity.class, PetMapActivity.class, FoundPetActivity.class, SettingsActivity.class};
		// Pairs each home button with the screen it must start, by index; getNextStartedActivity
		// consumes each intent, so every check sees only its own click.
		for (int i = 0; i < buttons.length; i++) {
			home.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void comingBackWhileTheSplashShowsLeavesNoSplashBehind() throws Exception {
		storeSettingsOnServer("10001", 5);
		app.getSharedPreferences("PetRescuerPreferences", 0).edit()
				.putString("Latitude", "40.7506").putString("Longitude", "-73.9972").commit();
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
		final Dialog first = ShadowDialog.getLatestDialog();
		// Cycling the activity while the first splash is still up brings a second splash; the test
		// passes only once both have closed.
		controller.pause().stop().restart().start().resume();
		final Dialog second = ShadowDialog.getLatestDialog();
		waitFor(() -> !first.isShowing() && !second.isShowing());
	}

	@Test
	public void firstRunOpensTheWizardAndLeavingItClosesHome() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

		// No settings exist anywhere, so home starts the wizard with startActivityForResult rather
		// than a plain start.
		Intent wizard = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(WizardStep1Location.class.getName(), wizard.getComponent().getClassName());
		assertFalse(app.HasPreferences());

		WizardStep1Location step1 = Robolectric.buildActivity(WizardStep1Location.class, wizard).setup().get();
		step1.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(step1).getResultCode());
		// Hands step 1's cancelled result back to home, which then finishes, so backing out of the
		// wizard leaves no home screen behind.
		shadowOf(home).receiveResult(wizard, shadowOf(step1).getResultCode(), shadowOf(step1).getResultIntent());
		assertTrue(home.isFinishing());
	}

	@Test
	public void offlineHomeWarnsAndLoadsNothing() {
		// Set before the activity is built, so home's first network check already sees no
		// connection.
		setOnline(false);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Cannot connect to a network", shadowOf(warning).getMessage().toString());
		assertEquals(null, shadowOf(home).getNextStartedActivity());
		assertFalse(app.SearchParams.isLoaded);
	}
}
