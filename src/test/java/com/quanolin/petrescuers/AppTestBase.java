package com.quanolin.petrescuers;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Paths;
import java.util.Scanner;
import java.util.concurrent.Callable;

import petserver.PetServer;

/**
 * Runs each test against a fresh stubs/server on the port the URL strings name, on a phone that
 * is online and knows the zip codes the data uses.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ZipGeocoderShadow.class)
public abstract class AppTestBase {
	protected PetServer server;
	protected PetRescuerApp app;

	@Before
	public void startServerAndDevice() throws Exception {
		server = new PetServer(Paths.get("stubs/server")).start(PetServer.DEFAULT_PORT);
		app = (PetRescuerApp) RuntimeEnvironment.getApplication();
		setOnline(true);
		ZipGeocoderShadow.addPlace("10001", 40.7506, -73.9972);
		ZipGeocoderShadow.addPlace("11201", 40.6940, -73.9903);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected void setOnline(boolean online) {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
		shadowOf(connectivity).setBackgroundDataSetting(true);
	}

	/** Gives the phone a location provider with a fix at this point. */
	protected void setLocationFix(double latitude, double longitude) {
		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setTime(System.currentTimeMillis());
		shadowOf(locationManager).simulateLocation(fix);
	}

	protected void setLocationOff() {
		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : locationManager.getAllProviders())
			shadowOf(locationManager).setProviderEnabled(provider, false);
	}

	/** Stores settings for this phone on the server, as the wizard would have. */
	protected void storeSettingsOnServer(String zip, int miles) {
		com.quanolin.petrescuers.classes.PreferencesHelper.UpdateSettings(app, "", String.valueOf(miles), zip, app.GetPhoneId());
	}

	/** The settings the server holds for this phone, as its GET returns them. */
	protected String serverSettings() throws Exception {
		try (InputStream in = new URL(app.getString(R.string.settings_url) + "/" + app.GetPhoneId()).openStream();
				Scanner scanner = new Scanner(in, "UTF-8")) {
			return scanner.useDelimiter("\\A").next();
		}
	}

	/** The phone as the wizard leaves it, with the server holding the same settings, then read back. */
	protected void settleOn(String zip, double latitude, double longitude, int miles) {
		storeSettingsOnServer(zip, miles);
		app.getSharedPreferences("PetRescuerPreferences", 0).edit().putString("ZipLocation", zip).putInt("AlertArea", miles)
				.putString("Latitude", String.valueOf(latitude)).putString("Longitude", String.valueOf(longitude)).commit();
		app.SetSearchParameters();
	}

	/** Waits until the latest dialog (a progress dialog while the app searches) has closed. */
	protected void waitForDialog() throws Exception {
		waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() == null
				|| !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
	}

	/** Runs the main looper, letting background work finish, until the condition holds. */
	protected void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(20);
		}
		fail("timed out waiting");
	}
}
