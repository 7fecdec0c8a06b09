/*
 * Each activity built can queue another one, so the loop keeps building from the application's
 * started-activity queue until getNextStartedActivity returns null; the last one built is the
 * reached screen. NATIVE graphics mode lets draw() paint real pixels into the bitmap before it is
 * written as PNG.
 */
package com.quanolin.petrescuers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: launches the app as the phone's launcher does (PetRescuerApp from the manifest, then
 * the MAIN/LAUNCHER activity, following the screens it opens) against stubs/server, prints the
 * screen it reached and saves a picture of it in target/screen.png. Run: mvn test -Dtest=StartApp
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

	@Test
	public void launch() throws Exception {
		setLocationFix(40.7506, -73.9972);
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// The first matching launcher activity is used; if there were none, get(0) would throw.
		ResolveInfo home = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
		// Setting the class name makes the launcher intent explicit, as the one given to the built
		// activity.
		launcher.setClassName(app, home.activityInfo.name);
		Activity screen = Robolectric.buildActivity(Class.forName(home.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();
		Intent next;
		// Each queued intent is passed to the activity it names, so its extras reach the next
		// screen.
		while ((next = shadowOf(app).getNextStartedActivity()) != null)
			screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		waitFor(() -> true);

		System.out.println("Screen: " + screen.getClass().getSimpleName());
		printText(screen.getWindow().getDecorView());
		View root = screen.getWindow().getDecorView();
		// Math.max(1, ...) keeps the bitmap at least 1x1, because createBitmap rejects a zero
		// width or height from a view not laid out.
		Bitmap picture = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			// PNG is lossless, so the quality value of 100 has no effect.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: target/screen.png");
	}

	/**
	 * Walks the tree depth-first, skipping any view that is not VISIBLE together with its
	 * children, and prints each non-empty TextView (including subclasses such as buttons) with a
	 * two-space indent.
	 */
	private static void printText(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printText(((ViewGroup) view).getChildAt(i));
	}
}
