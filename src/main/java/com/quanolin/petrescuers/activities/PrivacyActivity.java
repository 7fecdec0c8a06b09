/*
 * Shows the bundled HTML privacy page. onCreate reads the raw resource into a string and loads it
 * into a WebView, and the analytics session opens in onStart and closes in onStop.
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

public class PrivacyActivity extends TrackedActivity { 
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.privacy);
    	
 		WebView privacyView = (WebView) findViewById(R.id.privacyView);
		
 		// Any exception is swallowed, leaving the WebView empty.
 		try {
 		    // open the file for reading
 		    InputStream instream = this.getResources().openRawResource(R.raw.privacy);

 		    // The buffer is sized by available() and filled with one read. new String uses the
 		    // platform default charset, which is UTF-8 on Android and matches the encoding given
 		    // to loadData.
 		    byte[] b = new byte[instream.available()];
 		    instream.read(b);
 		    instream.close();
 		    String output = new String(b);
 		    privacyView.loadData(output, "text/html", "UTF-8");
 		}
 		catch (Exception e) {
 		}
   }
    
    @Override
    protected void onStart()
    {
       super.onStart();
       // The following line will enable session tracking for mobile analytics	   
       FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
    }
    
    @Override
    public void onStop() {

       super.onStop();
       // Closes the session opened in onStart.
       FlurryAgent.onEndSession(this);
    }


	public void backClick(View target) {
		this.finish();
	}    
	
    public void homeClick(View target) {
        Intent homeIntent = new Intent (this, HomeActivity.class);
        // CLEAR_TOP finishes activities above an existing HomeActivity rather than stacking a new
        // one.
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.startActivity(homeIntent);
    }     
}
