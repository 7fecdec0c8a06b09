/*
 * Shows an about screen by loading an HTML page from a raw resource into a web view, with header
 * buttons that close the screen or return home. A Flurry session opens in onStart and closes in
 * onStop, so each visible period counts as one session.
 */
package com.quanolin.petrescuers.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.quanolin.petrescuers.R;

import java.io.InputStream;

public class AboutActivity extends TrackedActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		WebView wvHelpWebView = (WebView) findViewById(R.id.aboutView);
		
		try {
        InputStream input = getResources().openRawResource(R.raw.about);
        byte[] buffer = new byte[input.available()];
        input.read(buffer);
        input.close();
        // The bytes become text in the platform default charset; if reading fails, the exception
        // is dropped and the web view stays empty.
        String about = new String(buffer);
        wvHelpWebView.loadData(about, "text/html", "UTF-8");
		}
		catch (Exception ex) {
			// NON-OP
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
	}
	
	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	public void backClick(View v) {
		finish();
	}
	
	// handle the home click
	public void homeClick(View v) {
		Intent intent = new Intent(this, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
}
