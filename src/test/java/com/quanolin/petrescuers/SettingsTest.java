/*
 * Tests the settings screen. open() settles on zip 10001 with a 10-mile area and enables push
 * before it builds the activity, so each test starts from the same stored preferences. Zip entry
 * goes through the editor's done action and then a main-looper idle. Valid zips are geocoded,
 * saved in PetRescuerPreferences and sent to the server, whose stored settings serverSettings()
 * returns as JSON text. Other tests cover filling the zip from a location fix, the alert-area list
 * dialog, the push checkbox against PushManager, newsletter email checks, and the feedback, about
 * and privacy links.
 */
package com.quanolin.petrescuers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.quanolin.petrescuers.activities.AboutActivity;
import com.quanolin.petrescuers.activities.PrivacyActivity;
import com.quanolin.petrescuers.activities.SettingsActivity;
import com.urbanairship.push.PushManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTestBase {

	/**
	 * Mode 0 is MODE_PRIVATE, on the same preferences file the app reads and writes.
	 */
	private SharedPreferences prefs() {
		return app.getSharedPreferences("PetRescuerPreferences", 0);
	}

	private SettingsActivity open() {
		settleOn("10001", 40.7506, -73.9972, 10);
		// Stored before the build so the push checkbox starts checked.
		prefs().edit().putBoolean("DoPushNotify", true).commit();
		return Robolectric.buildActivity(SettingsActivity.class).setup().get();
	}

	private void enterZip(SettingsActivity activity, String zip) {
		EditText field = (EditText) activity.findViewById(R.id.zipTextView);
		field.setText(zip);
		// The done action runs the same handler the keyboard's done key would; idling then runs
		// what that handler posted to the main thread.
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void zipIsGeocodedSavedAndSentAndBackWaitsForAFiveCharacterZip() throws Exception {
		SettingsActivity activity = open();
		assertEquals("10001", ((EditText) activity.findViewById(R.id.zipTextView)).getText().toString());
		assertEquals("10 mi", ((TextView) activity.findViewById(R.id.petAreaTextView)).getText().toString());
		assertTrue(((CheckBox) activity.findViewById(R.id.chkSettingsPushNotify)).isChecked());

		// A six-character zip is rejected with a toast, and Back is refused while the zip is
		// invalid, so the activity does not finish.
		enterZip(activity, "123456");
		assertEquals("Zip Code must be 5 characters long.", ShadowToast.getTextOfLatestToast());
		activity.onBackPressed();
		assertFalse(activity.isFinishing());

		enterZip(activity, "11201");
		// Geocoding is asynchronous, so the test waits for the saved zip; the stored latitude for
		// 11201 is "40.694".
		waitFor(() -> prefs().getString("ZipLocation", "").equals("11201"));
		assertEquals("40.694", prefs().getString("Latitude", ""));
		assertTrue(serverSettings().contains("\"Zip\":\"11201\""));

		enterZip(activity, "99999");
		// 99999 fails to geocode: a toast starting "Oops!" appears, and the stored zip stays
		// 11201.
		waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Oops!"));
		assertEquals("11201", prefs().getString("ZipLocation", ""));

		((EditText) activity.findViewById(R.id.zipTextView)).setText("11201");
		// With a valid five-character zip in the field, Back finishes the activity.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());

		SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		enterZip(again, "11201");
		again.onBackPressed();
		assertTrue(again.isFinishing());
	}

	@Test
	public void currentLocationFillsTheZip() throws Exception {
		SettingsActivity activity = open();
		// One fix is set before the click and another after it; the saved latitude 40.6941 shows
		// the zip came from the later fix.
		setLocationFix(40.70, -73.99);
		activity.findViewById(R.id.btnSettingsZipCode).performClick();
		setLocationFix(40.6941, -73.9904);
		waitFor(() -> prefs().getString("ZipLocation", "").equals("11201"));
		assertEquals("11201", ((EditText) activity.findViewById(R.id.zipTextView)).getText().toString());
		assertEquals("40.6941", prefs().getString("Latitude", ""));
		assertTrue(serverSettings().contains("\"Zip\":\"11201\""));

		setLocationOff();
		// With location off, the button shows a toast instead of filling the zip.
		activity.findViewById(R.id.btnSettingsZipCode).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Sorry, location cannot be determined."));
	}

	@Test
	public void alertAreaDialogSavesAndSendsTheArea() throws Exception {
		SettingsActivity activity = open();
		activity.findViewById(R.id.btnSettingsPetArea).performClick();
		AlertDialog area = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog opens with the stored area, "10 mi", checked; item 2 is the 25-mile choice.
		assertEquals("10 mi", area.getListView().getAdapter().getItem(area.getListView().getCheckedItemPosition()));
		shadowOf(area).clickOnItem(2);
		area.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the save and the server send posted by the positive button run.
		shadowOf(android.os.Looper.getMainLooper()).idle();

		assertEquals(25, prefs().getInt("AlertArea", 0));
		assertEquals("25 mi", ((TextView) activity.findViewById(R.id.petAreaTextView)).getText().toString());
		// The radius goes to the server as a number, not a string.
		assertTrue(serverSettings().contains("\"Radius\":25"));
	}

	@Test
	public void pushCheckboxSwitchesPush() {
		SettingsActivity activity = open();
		// Each click toggles both the stored DoPushNotify flag and PushManager's push setting.
		activity.findViewById(R.id.chkSettingsPushNotify).performClick();
		assertFalse(prefs().getBoolean("DoPushNotify", true));
		assertFalse(PushManager.shared().getPreferences().isPushEnabled());
		activity.findViewById(R.id.chkSettingsPushNotify).performClick();
		assertTrue(prefs().getBoolean("DoPushNotify", false));
		assertTrue(PushManager.shared().getPreferences().isPushEnabled());
	}

	@Test
	public void newsletterChecksTheEmailThenSubscribesOrUnsubscribes() throws Exception {
		SettingsActivity activity = open();
		activity.findViewById(R.id.btnSettingsNewsletter).performClick();
		Dialog newsletter = ShadowDialog.getLatestDialog();
		EditText email = (EditText) newsletter.findViewById(R.id.txtSettingsNewsletterEmail);

		// An empty email and a malformed one each get their own toast; a valid address is saved,
		// sent as Email, and the dialog is dismissed.
		newsletter.findViewById(R.id.btnSettingsSignUp).performClick();
		assertEquals("Please provide an email address.", ShadowToast.getTextOfLatestToast());
		email.setText("not-an-address");
		newsletter.findViewById(R.id.btnSettingsSignUp).performClick();
		assertEquals("Please provide a valid email address.", ShadowToast.getTextOfLatestToast());
		email.setText("sam@example.com");
		newsletter.findViewById(R.id.btnSettingsSignUp).performClick();
		assertEquals("Thanks for subscribing to our newsletter.", ShadowToast.getTextOfLatestToast());
		assertEquals("sam@example.com", prefs().getString("NewsletterEmail", ""));
		assertTrue(serverSettings().contains("\"Email\":\"sam@example.com\""));
		assertFalse(newsletter.isShowing());

		activity.findViewById(R.id.btnSettingsNewsletter).performClick();
		// Unsubscribing stores "" as the email and sends an empty Email to the server.
		newsletter.findViewById(R.id.btnSettingsUnsubscribe).performClick();
		assertEquals("You have been unsubscribed.", ShadowToast.getTextOfLatestToast());
		assertEquals("", prefs().getString("NewsletterEmail", "x"));
		assertTrue(serverSettings().contains("\"Email\":\"\""));
	}

	@Test
	public void feedbackAboutAndPrivacyOpen() {
		SettingsActivity activity = open();
		activity.findViewById(R.id.feedbackView).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// Feedback wraps an ACTION_SEND in a chooser; its first EXTRA_EMAIL entry is the
		// settings_feedback_email string.
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals(app.getString(R.string.settings_feedback_email), email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		activity.findViewById(R.id.aboutUsView).performClick();
		assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.findViewById(R.id.privacyPolicyView).performClick();
		assertEquals(PrivacyActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
