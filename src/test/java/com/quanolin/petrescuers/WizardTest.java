/*
 * Walks the four-step setup wizard one activity at a time. Each step starts from a hand-built
 * intent with the extras the step before would pass (ZipLocation, Latitude, Longitude, AlertArea,
 * DoPushNotify), and the test checks the intent it starts next. Step one geocodes a typed zip or a
 * location fix and shows a toast for each bad input. Step two swaps the on and off mile images and
 * passes the chosen area. Step three sets PushManager. Step four writes everything to preferences
 * and the server, and then the home screen, built from that intent, is checked for its loaded
 * lists.
 */
package com.quanolin.petrescuers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;

import com.quanolin.petrescuers.activities.HomeActivity;
import com.quanolin.petrescuers.activities.PrivacyActivity;
import com.quanolin.petrescuers.activities.WizardStep1Location;
import com.quanolin.petrescuers.activities.WizardStep2Area;
import com.quanolin.petrescuers.activities.WizardStep3Notifications;
import com.quanolin.petrescuers.activities.WizardStep4Email;
import com.urbanairship.push.PushManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


public class WizardTest extends AppTestBase {

	private WizardStep1Location step1() {
		return Robolectric.buildActivity(WizardStep1Location.class).setup().get();
	}

	/**
	 * Validation and geocoding run on the Next click, so the zip is typed first.
	 */
	private void next(WizardStep1Location step1, String zip) {
		((EditText) step1.findViewById(R.id.zipText)).setText(zip);
		step1.findViewById(R.id.btnStep1Next).performClick();
	}

	@Test
	public void stepOneGeocodesTheZipOrUsesMyLocation() throws Exception {
		WizardStep1Location step1 = step1();
		next(step1, "11201");
		// Geocoding is asynchronous, so the test peeks without consuming until the next intent
		// appears, and only then takes it.
		waitFor(() -> shadowOf(step1).peekNextStartedActivity() != null);
		Intent step2 = shadowOf(step1).getNextStartedActivity();
		assertEquals(WizardStep2Area.class.getName(), step2.getComponent().getClassName());
		assertEquals("11201", step2.getStringExtra("ZipLocation"));
		assertEquals("40.694", step2.getStringExtra("Latitude"));

		// As in settings, one fix is set before the click and one after; the zip 10001 and
		// latitude "40.7507" come from the later fix.
		setLocationFix(40.70, -73.99);
		step1.findViewById(R.id.btnMyLocation).performClick();
		setLocationFix(40.7507, -73.9973);
		waitFor(() -> ((EditText) step1.findViewById(R.id.zipText)).getText().toString().equals("10001"));
		step1.findViewById(R.id.btnStep1Next).performClick();
		step2 = shadowOf(step1).getNextStartedActivity();
		assertEquals("10001", step2.getStringExtra("ZipLocation"));
		assertEquals("40.7507", step2.getStringExtra("Latitude"));
	}

	@Test
	public void stepOneExplainsEachProblem() throws Exception {
		WizardStep1Location step1 = step1();
		// An empty zip, three digits, an unknown zip and five characters with a letter each have
		// their own expected toast; only the unknown zip needs a wait, for the geocode.
		next(step1, "");
		assertEquals("Please set a default location.", ShadowToast.getTextOfLatestToast());
		next(step1, "123");
		assertEquals("Zip must be 5 numbers.", ShadowToast.getTextOfLatestToast());
		next(step1, "99999");
		waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Oops!"));
		assertEquals("Oops!  We can't find your location. Please enter a valid zip code.", ShadowToast.getTextOfLatestToast());
		next(step1, "1a001");
		assertEquals("Oops!  We can't find your location. Please enter a valid zip code.", ShadowToast.getTextOfLatestToast());

		setLocationOff();
		step1.findViewById(R.id.btnMyLocation).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Sorry, location cannot be determined."));
		// None of the failed attempts started step two.
		assertEquals(null, shadowOf(step1).getNextStartedActivity());
	}

	@Test
	public void stepTwoSwitchesTheMileImagesAndCarriesTheArea() {
		Intent fromStep1 = new Intent(app, WizardStep2Area.class).putExtra("ZipLocation", "10001");
		WizardStep2Area step2 = Robolectric.buildActivity(WizardStep2Area.class, fromStep1).setup().get();
		// Choosing a mile button shows its _on image and switches the others to _off: after 25 and
		// then 5, the 25 button is back off.
		step2.findViewById(R.id.btnStep2Mile25).performClick();
		assertEquals(R.drawable.wizard_25mile_on, imageOf(step2.findViewById(R.id.btnStep2Mile25)));
		assertEquals(R.drawable.wizard_10mile_off, imageOf(step2.findViewById(R.id.btnStep2Mile10)));
		step2.findViewById(R.id.btnStep2Mile5).performClick();
		assertEquals(R.drawable.wizard_5mile_on, imageOf(step2.findViewById(R.id.btnStep2Mile5)));
		assertEquals(R.drawable.wizard_25mile_off, imageOf(step2.findViewById(R.id.btnStep2Mile25)));

		step2.findViewById(R.id.btnStep2Next).performClick();
		Intent step3 = shadowOf(step2).getNextStartedActivity();
		assertEquals(WizardStep3Notifications.class.getName(), step3.getComponent().getClassName());
		// The area goes on as the int 5, and the zip from step one passes through unchanged.
		assertEquals(5, step3.getIntExtra("AlertArea", 0));
		assertEquals("10001", step3.getStringExtra("ZipLocation"));
		step2.findViewById(R.id.btnStep2Back).performClick();
		assertTrue(step2.isFinishing());
	}

	private int imageOf(android.view.View button) {
		return shadowOf(((ImageButton) button).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void stepThreeTurnsPushOnOrOff() {
		WizardStep3Notifications step3 = Robolectric.buildActivity(WizardStep3Notifications.class,
				new Intent(app, WizardStep3Notifications.class).putExtra("AlertArea", 25)).setup().get();
		// With the checkbox as built, Next disables push and passes DoPushNotify as false.
		step3.findViewById(R.id.btnStep3Next).performClick();
		assertFalse(PushManager.shared().getPreferences().isPushEnabled());
		assertFalse(shadowOf(step3).getNextStartedActivity().getBooleanExtra("DoPushNotify", true));

		((CheckBox) step3.findViewById(R.id.chkPushNotify)).setChecked(true);
		step3.findViewById(R.id.btnStep3Next).performClick();
		assertTrue(PushManager.shared().getPreferences().isPushEnabled());
		Intent step4 = shadowOf(step3).getNextStartedActivity();
		assertEquals(WizardStep4Email.class.getName(), step4.getComponent().getClassName());
		assertTrue(step4.getBooleanExtra("DoPushNotify", false));
		assertEquals(25, step4.getIntExtra("AlertArea", 0));
		step3.findViewById(R.id.btnStep3Back).performClick();
		assertTrue(step3.isFinishing());
	}

	@Test
	public void stepFourSavesTheSettingsOnThePhoneAndServerThenHomeLoads() throws Exception {
		// The push id read later from PushManager must match both the stored DeviceToken and the
		// token the server holds for this phone id.
		PushManager.enablePush();
		Intent fromStep3 = new Intent(app, WizardStep4Email.class).putExtra("ZipLocation", "10001")
				.putExtra("Latitude", "40.7506").putExtra("Longitude", "-73.9972").putExtra("AlertArea", 25)
				.putExtra("DoPushNotify", true);
		WizardStep4Email step4 = Robolectric.buildActivity(WizardStep4Email.class, fromStep3).setup().get();
		step4.findViewById(R.id.privacyLink).performClick();
		assertEquals(PrivacyActivity.class.getName(), shadowOf(step4).getNextStartedActivity().getComponent().getClassName());

		((EditText) step4.findViewById(R.id.emailText)).setText("sam@example.com");
		step4.findViewById(R.id.btnStep4Next).performClick();
		// The save to the server is asynchronous, so the test waits for the home intent before
		// checking what was stored.
		waitFor(() -> shadowOf(step4).peekNextStartedActivity() != null);
		Intent home = shadowOf(step4).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());

		SharedPreferences prefs = app.getSharedPreferences("PetRescuerPreferences", 0);
		assertEquals("10001", prefs.getString("ZipLocation", ""));
		assertEquals("40.7506", prefs.getString("Latitude", ""));
		assertEquals(25, prefs.getInt("AlertArea", 0));
		assertTrue(prefs.getBoolean("DoPushNotify", false));
		assertEquals("sam@example.com", prefs.getString("NewsletterEmail", ""));
		String pushId = PushManager.shared().getPreferences().getPushId();
		assertEquals(pushId, prefs.getString("DeviceToken", ""));
		assertEquals(pushId, server.deviceToken(app.GetPhoneId()));
		// The server receives exactly these four fields in this order, with the radius as a
		// number.
		assertEquals("{\"IphoneId\":\"" + app.GetPhoneId() + "\",\"Zip\":\"10001\",\"Email\":\"sam@example.com\",\"Radius\":25}",
				serverSettings());

		HomeActivity homeScreen = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
		// The home screen shows a splash dialog while it loads; once that dialog closes, no other
		// screen has been started, the search radius is 25, and 8 pets and 8 stories are loaded.
		Dialog splash = ShadowDialog.getLatestDialog();
		waitFor(() -> !splash.isShowing());
		assertEquals(null, shadowOf(homeScreen).getNextStartedActivity());
		assertEquals(25, app.SearchParams.distanceInMiles);
		assertEquals(8, app.LostPetList.size());
		assertEquals(8, app.ReunionList.size());
	}
}
