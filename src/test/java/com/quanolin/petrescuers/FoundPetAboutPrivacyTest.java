/*
 * Drives the found-pet, about and privacy screens through Robolectric on top of AppTestBase's
 * server and online phone. The found-pet test walks the ViewFlipper from its choice page to each
 * advice page and back, then checks the options menu and the home button. The other two tests
 * build a screen, read the HTML its WebView was last given, and press its back button.
 */
package com.quanolin.petrescuers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.ViewFlipper;

import com.quanolin.petrescuers.activities.AboutActivity;
import com.quanolin.petrescuers.activities.FoundPetActivity;
import com.quanolin.petrescuers.activities.HomeActivity;
import com.quanolin.petrescuers.activities.PrivacyActivity;
import com.quanolin.petrescuers.activities.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;

public class FoundPetAboutPrivacyTest extends AppTestBase {

	@Test
	public void foundPetAdvicePagesAndBackReturnToTheChoiceFirst() {
		FoundPetActivity activity = Robolectric.buildActivity(FoundPetActivity.class).setup().get();
		ViewFlipper pages = (ViewFlipper) activity.findViewById(R.id.foundPetViewFlipper);
		assertEquals(0, pages.getDisplayedChild());

		activity.findViewById(R.id.btnFoundPetSafe).performClick();
		assertEquals(R.id.foundPetSafeView, pages.getCurrentView().getId());
		// Back on an advice page returns to child 0 rather than finishing; only a second back from
		// the choice page finishes the activity, as the unsafe-page steps below check.
		activity.onBackPressed();
		assertEquals(0, pages.getDisplayedChild());
		activity.findViewById(R.id.btnFoundPetUnsafe).performClick();
		assertEquals(R.id.foundPetUnsafeView, pages.getCurrentView().getId());
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());

		// A RoboMenu lets the test read the items onCreateOptionsMenu adds without a real action
		// bar; item 0 must target home, item 1 settings.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertEquals(HomeActivity.class.getName(), menu.getItem(0).getIntent().getComponent().getClassName());
		assertEquals(SettingsActivity.class.getName(), menu.getItem(1).getIntent().getComponent().getClassName());
		activity.homeClick(null);
		assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * getLastLoadData is the data last passed to WebView.loadData, so the check runs on the raw
	 * HTML, and a failing assertion prints that HTML as its message.
	 */
	private void assertShowsPage(Class<? extends Activity> screen, int webView, String text) {
		Activity activity = Robolectric.buildActivity(screen).setup().get();
		String html = shadowOf((WebView) activity.findViewById(webView)).getLastLoadData().data;
		assertTrue(html, html.contains(text));
		activity.findViewById(R.id.btnBackButton).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aboutShowsItsPage() {
		assertShowsPage(AboutActivity.class, R.id.aboutView, "helps lost pets find their way home");
	}

	@Test
	public void privacyShowsItsPage() {
		assertShowsPage(PrivacyActivity.class, R.id.privacyView, "push token");
	}
}
