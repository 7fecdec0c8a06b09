/*
 * Shows one reunion story chosen by the "PostId" extra of the launching intent. onStart first
 * looks for the reunion in the application's cached ReunionList. If it is not there, a background
 * thread fetches it and posts the text to the UI with runOnUiThread. In both paths the large image
 * is fetched off the UI thread and then shown on it. The screen width is kept in the shared
 * application state and is measured only while that value is still zero. Analytics sessions open
 * in onStart and close in onStop.
 */
package com.quanolin.petrescuers.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.quanolin.petrescuers.PetRescuerApp;
import com.quanolin.petrescuers.R;
import com.quanolin.petrescuers.classes.ExpandedImageView;
import com.quanolin.petrescuers.classes.LostPet;
import com.quanolin.petrescuers.classes.Reunion;

public class ReunionDetailActivity extends TrackedActivity {

	PetRescuerApp appState;
	static final String TAG = "ReunionDetailActivity";
	private Reunion reunion;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.reunion_detail);
	    
	    if (getIntent() == null) {
	    	Toast msg = Toast.makeText(ReunionDetailActivity.this, "Sorry, we could not rerieve the pet's details." ,Toast.LENGTH_SHORT);
			msg.show();
			finish();
	    }
	    appState = ((PetRescuerApp)getApplication());
    }
	
	@Override
	protected void onStart() {
		super.onStart();
		
		FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
		
		// When the reunion is not cached, this id must be a numeric string, because the fallback
		// path passes it to Integer.parseInt.
		final String postId = getIntent().getStringExtra("PostId");
				
		if (appState.GetScreenWidth() == 0) {
			DisplayMetrics displaymetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			appState.SetScreenWidth(displaymetrics.widthPixels);
		}
		// The image is sized to the screen width less 30 pixels. For example, a 480-pixel-wide
		// screen asks for a 450-pixel image.
		final int imageWidth = appState.GetScreenWidth() - 30;
		
		reunion = GetReunion(postId);
		if (reunion != null) {
			LoadReunionDetails();
			
			// The bitmap is fetched only when none is loaded yet and the reunion has a non-empty
			// image reference. A cached reunion may already carry its bitmap.
			if (reunion.largeImage == null && reunion.image.length() > 0) {
					new Thread(new Runnable() {
						public void run() {
							reunion.largeImage = Reunion.getPetImage(ReunionDetailActivity.this, reunion.image, imageWidth, 0, null);
							
							if (reunion.largeImage != null) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// LoadReunionDetails hid this view when there was no
										// bitmap, so it must be made visible again here. If the
										// fetch fails, the view stays hidden.
										findViewById(R.id.reunionDetailImage).setVisibility(View.VISIBLE);
										((ExpandedImageView)findViewById(R.id.reunionDetailImage)).setImageBitmap(reunion.largeImage);						
									}
								});
							} else 
								Log.d("ReuninDetail","could not get large bitmap");
						}
					}).start();			
			}			
		} else {
			// not in the cached list, load the details in the background
			new Thread(new Runnable() {
					public void run() {
						// The network fetch stays off the UI thread. The text is posted before the
						// image download starts, so the story appears without waiting for the
						// bitmap.
						reunion = Reunion.GetReunionDetails(ReunionDetailActivity.this, Integer.parseInt(postId), imageWidth, 0);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								LoadReunionDetails();
							}
						});
						
						if (reunion.largeImage == null && reunion.image.length() > 0) {
							reunion.largeImage = Reunion.getPetImage(ReunionDetailActivity.this, reunion.image, imageWidth, 0, null);
							
							if (reunion.largeImage != null) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										findViewById(R.id.reunionDetailImage).setVisibility(View.VISIBLE);
										((ExpandedImageView)findViewById(R.id.reunionDetailImage)).setImageBitmap(reunion.largeImage);						
									}
								});
							} 
						} 
					}
				}).start();			
		}
	}	
	
    @Override
    public void onStop()
    {
       super.onStop();
       FlurryAgent.onEndSession(this);
    }    
	
    /**
     * Linear search by string equality that returns the first match. A null or empty id returns
     * null without scanning the list.
     */
    private Reunion GetReunion(String postId)
	{
		if (!LostPet.IsNullOrEmpty(postId)) {
			for(Reunion reunion : appState.ReunionList)
			{
				if (reunion.postId.equals(postId)) 
					return reunion;
			}
		}
		
		return null;
	}
	
	/**
	 * Expects the reunion field to be non-null. With no bitmap yet, the image view is set to GONE
	 * so it takes no space, and the image loaders show it later.
	 */
	private void LoadReunionDetails() {
		
		if (reunion.largeImage != null) {
			((ExpandedImageView)findViewById(R.id.reunionDetailImage)).setImageBitmap(reunion.largeImage);
		} else {
			findViewById(R.id.reunionDetailImage).setVisibility(View.GONE);
		}
		
		
		((TextView)findViewById(R.id.ReunionType)).setText(reunion.type.toUpperCase());
		((TextView)findViewById(R.id.ReunionTitle)).setText(reunion.title);
		((TextView)findViewById(R.id.ReunionStory)).setText(reunion.detailText);
		((TextView)findViewById(R.id.ReunionFooter)).setText(reunion.footer);

	}
	
	public void homeClick(View target) {
		Intent homeIntent = new Intent(this, HomeActivity.class);
		// CLEAR_TOP brings an existing HomeActivity in the task to the front and finishes the
		// activities above it, instead of stacking a new copy.
		homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(homeIntent);
	}
	

}
