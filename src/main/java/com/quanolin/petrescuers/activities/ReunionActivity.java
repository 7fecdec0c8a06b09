package com.quanolin.petrescuers.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.quanolin.petrescuers.PetRescuerApp;
import com.quanolin.petrescuers.R;
import com.quanolin.petrescuers.classes.Reunion;
import com.quanolin.petrescuers.classes.ReunionHelper;
import com.quanolin.petrescuers.dataadapters.ReunionAdapter;

import java.util.ArrayList;

/**
 * Paged list of reunion stories, cached in appState.ReunionList so it persists between visits to
 * this screen.
 */
public class ReunionActivity extends TrackedActivity {

    static final String TAG = "ReunionActivity";
    PetRescuerApp appState;
    private ProgressDialog dialog;
    ReunionAdapter reunionAdapter;
    ListView reunionListView;
    boolean isInitialLoad = false;
    boolean loadingMore = false;
    /**
     * Index of the first story in the next page. Each load adds storiesPerLoad, so with 8 the
     * pages start at 1, 9 and 17.
     */
    int start = 1;
    int storiesPerLoad = 8;
    private ArrayList<Reunion> reunionList;
    private ReunionHelper reunionHelperTask;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reunions);

        appState = ((PetRescuerApp)this.getApplication());
        // If the resource is missing, the default of 8 stays.
        try {
        	storiesPerLoad = getResources().getInteger(R.integer.story_load_number);
        } catch (Exception e) {}
        
        // The dialog opens before the branch; ShowReunionList or UpdateDataSet dismisses it.
        dialog = ProgressDialog.show(ReunionActivity.this, "", "Retrieving reunion stories", true, false);
        
    	if (appState.isConnected())
    	{
	        // Stories are fetched only when the cache is empty. Offline, whatever the cache holds
	        // is shown.
	        if (appState.ReunionList == null || appState.ReunionList.size() == 0) //pull data
	        {
	        	reunionHelperTask = new ReunionHelper(this, appState, start, storiesPerLoad); 
	        	reunionHelperTask.execute("");
	        }
	        else 
	        {
	        	ShowReunionList();
	        }
    	} else {
    		ShowReunionList();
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
       FlurryAgent.onEndSession(this);
    }
    
    public void btnLoadMoreClick(View target) {
	  switch (target.getId())
	  {
	  case R.id.btnLoadMore:
		   if (!loadingMore) 
		   {	  
			   loadingMore = true;
			   dialog = ProgressDialog.show(ReunionActivity.this, "", "Retrieving reunion stories", true, false);
			   // start moves forward before the worker thread reads it.
			   start += storiesPerLoad;
			   // load the next stories in the background
			   Thread thread =  new Thread(null, LoadMoreListItems);
			   thread.start();	  
		   }
		  break;
	  default:
		  break;
	  }
    }
    
    private Runnable LoadMoreListItems = new Runnable() {
        public void run() {
            // Screen width is measured once and cached in appState; 0 means not yet measured.
            if (appState.GetScreenWidth() == 0)
            {
            	DisplayMetrics displaymetrics = new DisplayMetrics();
    	        ReunionActivity.this.getWindowManager()
    	        				.getDefaultDisplay()
    	        				.getMetrics(displaymetrics);
    	        
    	        appState.SetScreenWidth(displaymetrics.widthPixels);
            }
            
        	//calculate the images width to set on request, slightly smaller than the screen
          	int imageWidth = appState.GetScreenWidth() - 30;
          	
	        //Retrieve the next stories from the service and load them into our list
	        reunionList = Reunion.GetReunionStories(ReunionActivity.this, start, storiesPerLoad, imageWidth, 0);
	        
	        // UpdateDataSet adds the new page through the adapter, which wraps the app-wide cache,
	        // so it is kept after leaving this screen.
            // back to main thread for adding 
            runOnUiThread(UpdateDataSet);
    }};

    /**
     * Runs on the UI thread, so the adapter is changed only there; it clears loadingMore and
     * closes the dialog.
     */
    private Runnable UpdateDataSet = new Runnable() {
        public void run() {
        	//go through each story and add it to the adapter list
        	if (reunionList != null && reunionList.size() > 0) 
        	{
        		for (int i=0; i < reunionList.size(); i++) 
        		{
        			reunionAdapter.add(reunionList.get(i));
        		}
        	}
        	reunionAdapter.notifyDataSetChanged();
        	loadingMore = false;
        	if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }};

    /**
     * This is called from the reunion loading asynctask, when it's done retrieving the list
     */
    public void onReunionsLoaded() {
        ShowReunionList();
        reunionHelperTask = null;
    }

    private boolean bitmapsAreLoaded = true;
    private volatile boolean bitmapsAreLoading = false;
    
    private void ShowReunionList() 
    {
        reunionAdapter = new ReunionAdapter(this, R.layout.reunion_row, appState.ReunionList);
        reunionListView = (ListView) findViewById(android.R.id.list);
        reunionListView.setEmptyView(findViewById(android.R.id.empty));
        // The footer is added once. Older Android versions require addFooterView before
        // setAdapter.
        if (!isInitialLoad)
        {
          //Add a Load More Footer
          LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          View footerView = inflater.inflate(R.layout.listfooter, null, false);
          reunionListView.addFooterView(footerView);
          isInitialLoad = true;
        }
        reunionListView.setAdapter(reunionAdapter);
        
        reunionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	public void onItemClick(AdapterView parent, View v, int position, long i) 
        	{
				//start the reunion detail page
		        Intent  reunionDetailIntent  = new  Intent (ReunionActivity.this,  ReunionDetailActivity.class);
		        reunionDetailIntent.putExtra("PostId", appState.ReunionList.get(position).postId);
		        ReunionActivity.this.startActivity(reunionDetailIntent); 
        	}  
        }); 
        
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        
        //load the images now in a background thread so we don't hold up rendering
		bitmapsAreLoaded = true;
		for (Reunion reunion : appState.ReunionList)
		{
			// The scan stops at the first story that has an image value but no bitmap.
			if (reunion.largeImage == null && reunion.image.length() > 0) 
			{
				bitmapsAreLoaded = false;
				break;
			}
		}
		
		if (bitmapsAreLoaded) //all of the bitmaps are already loaded, exit here
			bitmapsAreLoading = false;
		else if (!bitmapsAreLoading) 
		{
			// Only one loader runs at a time.
			bitmapsAreLoading = true;
			new Thread (new Runnable() {
	              public void run() {
	  				// Bitmaps use the same 30 px margin as the story request.
	  				Reunion.LoadBitmaps(ReunionActivity.this, appState, appState.GetScreenWidth() - 30);
	  				bitmapsAreLoading = false;
	             }
	         }).start();
		}
    }

    public void homeClick(View target) {
        Intent homeIntent = new Intent (this, HomeActivity.class);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.startActivity(homeIntent);
    } 
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		super.onCreateOptionsMenu(menu);
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.menu, menu);
	    
        Intent homeIntent = new Intent (this, HomeActivity.class);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    // Item 0 is Home and item 1 is Settings, following the order in R.menu.menu.
	    menu.getItem(0).setIntent(homeIntent);
	    menu.getItem(1).setIntent(new Intent(this,SettingsActivity.class));
	    return true;
	}     
}
