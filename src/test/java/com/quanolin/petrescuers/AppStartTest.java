/*
 * Checks the state the application holds right after start-up: a phone id made of "and-" plus the
 * device's ANDROID_ID, push preferences, default search parameters, and an empty lost-pet list.
 */
package com.quanolin.petrescuers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.provider.Settings;

import com.urbanairship.push.PushManager;

import org.junit.Test;

public class AppStartTest extends AppTestBase {

	@Test
	public void startSetsPhoneIdPushAndSearchDefaults() {
		assertEquals("and-" + Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID), app.GetPhoneId());
		assertNotNull(PushManager.shared().getPreferences());
		assertEquals(10, app.SearchParams.distanceInMiles);
		assertEquals("lostdate", app.SearchParams.sortBy);
		// No search has run yet, so the parameters are not marked as loaded.
		assertFalse(app.SearchParams.isLoaded);
		assertEquals(0, app.LostPetList.size());
	}
}
