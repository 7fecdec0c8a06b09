/*
 * Calls the model classes and app helpers directly, without any screen. It covers
 * LostPet.GetLostPets parsing the server's alerts and Reunion paging with image scaling. It also
 * covers LostPet.GetPetAge, zip padding, and the empty-value and capitalisation helpers.
 * app.isConnected is checked under network states set through Robolectric shadows. The expected
 * ids, strings and counts come from the test server's data.
 */
package com.quanolin.petrescuers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.quanolin.petrescuers.classes.LostPet;
import com.quanolin.petrescuers.classes.Reunion;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/** The rules the screens rest on: alert and story parsing, ages, zips, empty values, connectivity. */
public class RulesTest extends AppTestBase {

	@Test
	public void alertsAreParsedIntoAddressDescriptionSexNameAndFoundFlag() {
		settleOn("10001", 40.7506, -73.9972, 10);
		// Keying the results by submitId makes the checks independent of the order the server
		// returns pets in.
		app.SearchParams.maxResults = 20;
		Map<Integer, LostPet> pets = new HashMap<Integer, LostPet>();
		for (LostPet pet : LostPet.GetLostPets(app, app.SearchParams))
			pets.put(pet.submitId, pet);

		LostPet charlie = pets.get(105);
		// Address words are capitalised and joined with the state and zip.
		assertEquals("Washington St, Hoboken Nj, 07030", charlie.address);
		assertEquals("Tricolor, 24lbs, Male", charlie.description);
		assertEquals("Max", pets.get(102).name);
		assertEquals("Brown, White, 11lbs, Male", pets.get(102).description);
		// An unrecognised sex value such as "n" is kept as it is.
		assertEquals("n", pets.get(108).sex);
		assertEquals("White, Female", pets.get(106).description);
		// Missing additional info becomes "", not null.
		assertEquals("", pets.get(106).additionalInfo);
		assertEquals("true", pets.get(103).isFound);
		assertEquals("false", pets.get(101).isFound);
		// Only pets with a photo get a bitmap; pet 102 has none and stays null.
		assertTrue(pets.get(101).imageBitmap != null);
		assertEquals(null, pets.get(102).imageBitmap);
	}

	@Test
	public void noSearchPointMeansNoRequestAndNoPets() {
		// An empty zip gives no search point, so the result is empty; with the server stopped, a
		// valid zip also yields an empty list rather than an exception.
		app.SearchParams.zipCode = "";
		assertEquals(0, LostPet.GetLostPets(app, app.SearchParams).size());
		server.stop();
		app.SearchParams.zipCode = "10001";
		assertEquals(0, LostPet.GetLostPets(app, app.SearchParams).size());
	}

	@Test
	public void storiesCollapseDoubledQuotesKeepTheFeatureFlagAndFetchTheirImages() {
		ArrayList<Reunion> stories = Reunion.GetReunionStories(app, 1, 8, 60, 0);
		assertEquals(8, stories.size());
		assertEquals("Max's fire escape adventure", stories.get(1).title);
		assertEquals("true", stories.get(0).isFeatured);
		assertEquals("false", stories.get(1).isFeatured);
		// The image is scaled to the requested width of 60, and the height follows at 45.
		assertEquals(60, stories.get(0).imageBitmap.getWidth());
		assertEquals(45, stories.get(0).imageBitmap.getHeight());
		assertEquals(null, stories.get(2).imageBitmap);
		// Starting at 9 returns only the 3 remaining stories, 11 in all.
		assertEquals(3, Reunion.GetReunionStories(app, 9, 8, 60, 0).size());

		Reunion detail = Reunion.GetReunionDetails(app, 4, 300, 0);
		assertEquals("Luna's long week", detail.title);
		// A detail fetched at width 300 comes back 200 high.
		assertEquals(200, detail.imageBitmap.getHeight());
	}

	@Test
	public void petAgeCountsYearsAndMonthsFromTheBirthday() {
		SimpleDateFormat format = new SimpleDateFormat("M/d/yyyy");
		Calendar day = Calendar.getInstance();
		// 400 days back gives "1 years 1 months"; adding 36 leaves 364 days back, "12 months";
		// adding 374 more puts the birthday 10 days ahead, which gives "".
		day.add(Calendar.DAY_OF_MONTH, -400);
		assertEquals("1 years 1 months", LostPet.GetPetAge(format.format(day.getTime())));
		day.add(Calendar.DAY_OF_MONTH, 400 - 364);
		assertEquals("12 months", LostPet.GetPetAge(format.format(day.getTime())));
		day.add(Calendar.DAY_OF_MONTH, 364 + 10);
		assertEquals("", LostPet.GetPetAge(format.format(day.getTime())));
		// Text that is not a date is returned unchanged.
		assertEquals("unknown", LostPet.GetPetAge("unknown"));
	}

	@Test
	public void zipsAreLeftPaddedAndEmptyValuesRecognised() {
		// Zips shorter than five digits are left-padded with zeros to five; "123456" is longer and
		// is left as it is.
		assertEquals("00501", app.FormatZip("501"));
		assertEquals("02134", app.FormatZip("2134"));
		assertEquals("10001", app.FormatZip("10001"));
		assertEquals("123456", app.FormatZip("123456"));
		assertTrue(LostPet.IsNullOrEmpty(null));
		// Null, blank text and text that trims to "NULL" all count as empty.
		assertTrue(LostPet.IsNullOrEmpty(" NULL "));
		assertTrue(LostPet.IsNullOrEmpty("  "));
		assertFalse(LostPet.IsNullOrEmpty("Rex"));
		// Each word's first letter is raised: "springfield il" becomes "Springfield Il".
		assertEquals("Springfield Il, 62701", LostPet.FirstLetterToUpper("springfield il, 62701"));
	}

	@Test
	public void connectedOnlyOnWifiOrOnAKnownMobileNetworkNotRoaming() {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// The default shadow network counts as connected.
		assertTrue(app.isConnected());

		// With background data off, isConnected is false even on an otherwise connected network.
		shadowOf(connectivity).setBackgroundDataSetting(false);
		assertFalse(app.isConnected());
		shadowOf(connectivity).setBackgroundDataSetting(true);

		// Mobile with subtype 0 is not connected; the same network with LTE is connected, and
		// roaming turns it back to not connected.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		assertFalse(app.isConnected());
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
		assertTrue(app.isConnected());
		shadowOf(telephony).setIsNetworkRoaming(true);
		assertFalse(app.isConnected());

		setOnline(false);
		assertFalse(app.isConnected());
	}
}
