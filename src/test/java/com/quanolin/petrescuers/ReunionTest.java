/*
 * Exercises the reunion story list and detail screens against the test server. The list adapter
 * holds the stories plus one footer row whose button loads the next page. After paging, the test
 * checks order and uniqueness through shownPostIds(). Item clicks start the detail screen with a
 * PostId extra, and the options menu holds intents for home and settings. The detail tests cover a
 * story already in app.ReunionList, one fetched by its post id, and one without a photo whose
 * image view is hidden. The empty-view test stops the shared server and starts it again on the
 * default port.
 */
package com.quanolin.petrescuers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quanolin.petrescuers.activities.HomeActivity;
import com.quanolin.petrescuers.activities.ReunionActivity;
import com.quanolin.petrescuers.activities.ReunionDetailActivity;
import com.quanolin.petrescuers.activities.SettingsActivity;
import com.quanolin.petrescuers.classes.Reunion;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ReunionTest extends AppTestBase {

	/**
	 * Collects app.ReunionList post ids in list order, so one list checks both paging order and
	 * duplicates.
	 */
	private List<String> shownPostIds() {
		List<String> ids = new ArrayList<String>();
		for (Reunion story : app.ReunionList)
			ids.add(story.postId);
		return ids;
	}

	@Test
	public void storiesListWithPhotosOrPawLoadsMoreAndOpensADetail() throws Exception {
		ReunionActivity activity = Robolectric.buildActivity(ReunionActivity.class).setup().get();
		waitForDialog();
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		// Eight stories from the first page plus the footer row.
		assertEquals(8 + 1, list.getAdapter().getCount());

		// Each row is built fresh with a null convertView; position 1 is the second story, which
		// has a photo, so its avatar background is a bitmap.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Max's fire escape adventure", ((TextView) row.findViewById(R.id.storyTitle)).getText().toString());
		assertEquals("Found two floors up.", ((TextView) row.findViewById(R.id.storyIntro)).getText().toString());
		assertTrue(row.findViewById(R.id.avatar).getBackground() instanceof BitmapDrawable);
		View noPhoto = list.getAdapter().getView(2, null, list);
		// A story without a photo falls back to the icon_blank_paw drawable as its avatar.
		assertEquals(R.drawable.icon_blank_paw, shadowOf(noPhoto.findViewById(R.id.avatar).getBackground()).getCreatedFromResId());

		// Position 8 is the footer, the last of the nine rows.
		View footer = list.getAdapter().getView(8, null, list);
		footer.findViewById(R.id.btnLoadMore).performClick();
		waitForDialog();
		// The second page adds 3 stories, "9" to "11", after the first 8, keeping server order.
		assertEquals(List.of("1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11"), shownPostIds());
		assertEquals(11 + 1, list.getAdapter().getCount());
		// A set of the same size as the list shows that no story was added twice.
		assertEquals(11, new HashSet<String>(shownPostIds()).size());

		// Positions start at 0, so position 9 is the tenth story, whose PostId is "10".
		list.performItemClick(row, 9, 9);
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(ReunionDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("10", detail.getStringExtra("PostId"));

		// The activity fills the RoboMenu itself; item 0 leads home and item 1 leads to settings.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertEquals(HomeActivity.class.getName(), menu.getItem(0).getIntent().getComponent().getClassName());
		assertEquals(SettingsActivity.class.getName(), menu.getItem(1).getIntent().getComponent().getClassName());
	}

	@Test
	public void noStoriesShowTheEmptyView() throws Exception {
		// With the server down the fetch returns nothing, so the list's empty view becomes
		// visible.
		server.stop();
		ReunionActivity activity = Robolectric.buildActivity(ReunionActivity.class).setup().get();
		waitForDialog();
		assertEquals(View.VISIBLE, activity.findViewById(android.R.id.empty).getVisibility());
		server.start(petserver.PetServer.DEFAULT_PORT);
	}

	private ReunionDetailActivity openDetail(String postId) {
		Intent intent = new Intent(app, ReunionDetailActivity.class).putExtra("PostId", postId);
		return Robolectric.buildActivity(ReunionDetailActivity.class, intent).setup().get();
	}

	@Test
	public void detailFromTheListShowsTheStoryAndItsImageOnceItArrives() throws Exception {
		// Preloading the first page puts post "2" in app.ReunionList, so the detail screen can
		// show it at once and only the image arrives later.
		app.ReunionList.addAll(Reunion.GetReunionStories(app, 1, 8, 60, 0));
		final ReunionDetailActivity activity = openDetail("2");
		final ImageView image = (ImageView) activity.findViewById(R.id.reunionDetailImage);
		assertEquals("REUNION", ((TextView) activity.findViewById(R.id.ReunionType)).getText().toString());
		assertEquals("Max's fire escape adventure", ((TextView) activity.findViewById(R.id.ReunionTitle)).getText().toString());
		assertEquals("Reunited 12/12/2026", ((TextView) activity.findViewById(R.id.ReunionFooter)).getText().toString());
		waitFor(() -> image.getVisibility() == View.VISIBLE);
		// The image is scaled to the screen width minus 30 before it is shown.
		assertEquals(app.GetScreenWidth() - 30, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		activity.homeClick(null);
		assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void detailNotInTheListIsFetchedByItsPostId() throws Exception {
		// Post "10" is not in the (empty) list, so the screen fetches it by id, and the text
		// appears asynchronously.
		final ReunionDetailActivity activity = openDetail("10");
		waitFor(() -> ((TextView) activity.findViewById(R.id.ReunionTitle)).getText().toString().equals("Buddy hears the news"));
		assertEquals("Buddy can't hear, so his family used hand signals to call him out from under a bench.",
				((TextView) activity.findViewById(R.id.ReunionStory)).getText().toString());
		waitFor(() -> activity.findViewById(R.id.reunionDetailImage).getVisibility() == View.VISIBLE);

		final ReunionDetailActivity noPhoto = openDetail("3");
		waitFor(() -> ((TextView) noPhoto.findViewById(R.id.ReunionType)).getText().toString().equals("FOUND"));
		// Post "3" has no photo, so once its type is shown the image view is GONE.
		assertEquals(View.GONE, noPhoto.findViewById(R.id.reunionDetailImage).getVisibility());
	}
}
