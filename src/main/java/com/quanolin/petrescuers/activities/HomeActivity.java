package com.quanolin.petrescuers.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.quanolin.petrescuers.PetRescuerApp;
import com.quanolin.petrescuers.R;
import com.quanolin.petrescuers.classes.LostPetHelper;
import com.quanolin.petrescuers.classes.ReunionHelper;
import com.millennialmedia.android.MMBrandedSDK;

public class HomeActivity extends TrackedActivity {

  private PetRescuerApp appState = null;
  protected Dialog splashDialog;
  private LostPetHelper petHelperTask;
  private ReunionHelper reunionHelperTask;

  DialogInterface.OnCancelListener onCancelListener;

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.home);

    // Cancelling the splash stops whichever load is still running, then closes the home screen
    // itself.
    this.onCancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        if (petHelperTask != null && petHelperTask.getStatus() == AsyncTask.Status.RUNNING) {
          petHelperTask.cancel(true);
        }
        if (reunionHelperTask != null && reunionHelperTask.getStatus() == AsyncTask.Status.RUNNING) {
          reunionHelperTask.cancel(true);
        }
        removeSplashScreen();
        HomeActivity.this.finish();
      }
    };

    // retrieve application state if its null
    if (appState == null) { 
      appState = (PetRescuerApp) getApplication(); 
    }
    // A width of 0 means it has not been recorded yet. It is measured once and kept in app state
    // across screens.
    if (appState.GetScreenWidth() == 0) {
	  DisplayMetrics displaymetrics = new DisplayMetrics();
	  getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
	  appState.SetScreenWidth(displaymetrics.widthPixels);
    }

    // This only warns. onStart checks again and skips the splash and loading while offline.
    if (!appState.isConnected()) {
      new AlertDialog.Builder(this)
        .setTitle("Oops!")
        .setMessage ("Cannot connect to a network")
        .setPositiveButton(android.R.string.ok, null)
        .show();
    }
    
    MMBrandedSDK.reportConversionWithGoalId(this, getString(R.string.millennial_goal_id));
  }  
  
  
  @Override
  protected void onStart() {
    super.onStart();
    FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));

    // retrieve application state if its null
    if (appState == null) { 
      appState = (PetRescuerApp) getApplication(); 
    }
    if (appState.GetScreenWidth() == 0) {
  	  DisplayMetrics displaymetrics = new DisplayMetrics();
  	  getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
  	  appState.SetScreenWidth(displaymetrics.widthPixels);
    }
    if (!appState.isConnected()) {
      
    }
    else {
      // show splash screen as preferences for home zip and search distance have to be retrieved
      showSplashScreen();

      if (!appState.SearchParams.isLoaded) {
        appState.SetSearchParameters();
      }

      // view the home page
      if (appState.HasPreferences()) {
        // Both lists already filled means an earlier start cached the data, so nothing is
        // reloaded.
        if (appState.LostPetList.size() > 0 && appState.ReunionList.size() > 0) {
          // no need for a splash screen at this point as status is already loaded
          removeSplashScreen();
        }
        else {
          // show the splash screen
          if (splashDialog != null && !splashDialog.isShowing()) {
            showSplashScreen();
          }

          // start retrieving data for pets
          if (appState.LostPetList.size() == 0) {
           this.loadPets();
          }
          // start retrieving data for reunion stories
          if (appState.ReunionList.size() == 0) {
            this.loadReunions();
          }
          (new Handler()).postDelayed(new Runnable() {
            public void run() {
              removeSplashScreen();
            }
          }, this.getResources().getInteger(R.integer.home_splash_milliseconds));
        }
      }
      else {
        // show the wizard for the first time
        removeSplashScreen();

        //load wizard for the first time
        Intent intent = new Intent(this, WizardStep1Location.class);
        startActivityForResult(intent, 1);
      }
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    FlurryAgent.onEndSession(this);
  }

  protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
    super.onActivityResult(requestCode, resultCode, data);

    // Leaving the wizard without completing it also closes the home screen. The request code is
    // not checked.
    switch(resultCode) { 
    case RESULT_CANCELED: 
      finish();
    } 
  } 

  protected void showSplashScreen() {
    // A splash still up from an earlier start is closed first, so none is left behind.
    removeSplashScreen();
    splashDialog = new Dialog(this,
    android.R.style.Theme_NoTitleBar_Fullscreen);

    Window window = splashDialog.getWindow();
    window.setGravity(Gravity.FILL);
    window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

    // Window features must be requested before setContentView below, because requesting them
    // afterwards throws.
    window.requestFeature(Window.FEATURE_NO_TITLE);
    window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
    WindowManager.LayoutParams.FLAG_FULLSCREEN);

    splashDialog.setContentView(R.layout.splash_screen);
    splashDialog.setCancelable(true);
    splashDialog.setOnCancelListener(onCancelListener);
    splashDialog.show();
  }

  /**
   * Starts the loading of pet data
   */
  protected void loadPets() {
    petHelperTask = new LostPetHelper(this, appState);
    petHelperTask.execute("");
  }

  /**
   * Starts the loading of reunion story data
   */
  protected void loadReunions() {
    // Stories are requested starting at id 1. The count falls back to 8 when the integer resource
    // can't be read.
    int startId = 1;
    int size = 8;
    try {
      size = this.getResources().getInteger(R.integer.story_load_number);
    }
    catch(Exception ex) {
      //Nothing
    }
    reunionHelperTask = new ReunionHelper(this, appState, startId, size);
    reunionHelperTask.execute("");
  }
  
  /**
   * Response called by the PetHelperTask when loading of pet data has completed
   */
  public void onPetsLoaded() {
    // Both callbacks close the splash only once both lists have data, so the load that finishes
    // last does it. If a list stays empty, only the timed removal closes it.
    if (appState.LostPetList.size() > 0 && appState.ReunionList.size() > 0) {
      removeSplashScreen();
    }
  }

  /**
   * Response called by the ReunionHelperTask when loading of reunion data has completed
   */
  public void onReunionsLoaded() {
    if ((appState.LostPetList.size() > 0) && (appState.ReunionList.size() > 0)) {
      removeSplashScreen(); 
    }
  }

  protected void removeSplashScreen() {
    // Does nothing when no dialog is showing, so cancel, the timer and both load callbacks can all
    // call it.
    if (splashDialog != null && splashDialog.isShowing()) {
      try {
        splashDialog.dismiss();
        splashDialog = null;
      }
      catch (Exception ex) {
        // just in case there is a non-caught random runtime exception
      }
    }
  }

  // handle navigation button clicks from the home page which is essentially a
  // large menu map
  public void homeClickHandler(View v) {

    // handle clicks on the main icon menu grid
    switch (v.getId()) {
    case R.id.btnHomeLostPets:
      Intent lostpetIntent = new Intent(this, LostPetActivity.class);
      startActivity(lostpetIntent);
      break;
    case R.id.btnHomeReunions:
      Intent storyIntent = new Intent(this, ReunionActivity.class);
      startActivity(storyIntent);
      break;
    case R.id.btnHomeMap:
      Intent petMapIntent = new Intent(this, PetMapActivity.class);
      // Brings an existing map screen forward instead of creating a second one.
      petMapIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      startActivity(petMapIntent);
      break;
    case R.id.btnHomeFoundPet:
      Intent foundPetIntent = new Intent(this, FoundPetActivity.class);
      startActivity(foundPetIntent);
      break;
    case R.id.btnHomeSettings:
      Intent settingsIntent = new Intent(this, SettingsActivity.class);
      startActivity(settingsIntent);
      break;
    }
  }  
}
