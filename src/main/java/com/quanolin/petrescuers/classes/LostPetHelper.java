/*
 * Runs a lost-pet search on a background thread and publishes the results into app-wide state.
 * Before the search it resets paging to the first page, and GetLostPets then reads the shared
 * SearchParams. On the UI thread the shared LostPetList is refilled in place and the starting
 * activity is told through onPetsLoaded.
 */
package com.quanolin.petrescuers.classes;

import android.content.Context;
import android.os.AsyncTask;

import com.quanolin.petrescuers.PetRescuerApp;
import com.quanolin.petrescuers.activities.HomeActivity;
import com.quanolin.petrescuers.activities.LostPetActivity;
import com.quanolin.petrescuers.activities.PetMapActivity;
import com.quanolin.petrescuers.activities.SettingsActivity;

import java.util.ArrayList;

public class LostPetHelper extends AsyncTask<String, Integer, ArrayList<LostPet>> {
	private Context context = null;
	private PetRescuerApp appState = null;

	
	public LostPetHelper(Context context, PetRescuerApp appState) {
		this.context = context;
		this.appState = appState;
	}
	
	/**
	 * onPostExecute notifies whichever context is set at the time it runs.
	 */
	public void SetContext(Context context)	{
		this.context = context;
	}
	
	public void SetAppState(PetRescuerApp appState)	{
		this.appState = appState;
	}
	
	@Override
	protected void onPreExecute() {
		// A new search replaces the list, so it starts again from the first page.
		appState.SearchParams.startIndex = 1;
	}

	@Override
	protected ArrayList<LostPet> doInBackground(String... search_parameters) {
		return LostPet.GetLostPets(this.context, appState.SearchParams);
	}

	protected void onProgressUpdate()
	{
	}

	@Override
	protected void onPostExecute(ArrayList<LostPet> myPets)
	{
    	// The list is refilled in place, so every holder of this list sees the new results.
    	appState.LostPetList.clear();
    	appState.LostPetList.addAll(myPets);
    	
		// Notify the activity that started the load
		if (context.getClass().equals(HomeActivity.class))
			((HomeActivity)context).onPetsLoaded();
		else if (context.getClass().equals(LostPetActivity.class))
			((LostPetActivity)context).onPetsLoaded();
		else if (context.getClass().equals(PetMapActivity.class))
			((PetMapActivity)context).onPetsLoaded();
		else if (context.getClass().equals(SettingsActivity.class))
			((SettingsActivity)context).onPetsLoaded();
	}
}
