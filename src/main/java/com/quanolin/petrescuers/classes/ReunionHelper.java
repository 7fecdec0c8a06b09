/*
 * Loads one page of reunion stories off the UI thread and puts them into the shared app state. The
 * constructor stores the screen width once and measures a reference icon. doInBackground passes
 * the start index, the page size and that width to Reunion.GetReunionStories. onPostExecute then
 * refills the shared ReunionList and notifies the activity held as context.
 */
package com.quanolin.petrescuers.classes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.DisplayMetrics;

import com.quanolin.petrescuers.PetRescuerApp;
import com.quanolin.petrescuers.R;
import com.quanolin.petrescuers.activities.HomeActivity;
import com.quanolin.petrescuers.activities.ReunionActivity;

import java.util.ArrayList;

    public class ReunionHelper extends AsyncTask<String, Integer, ArrayList<Reunion>> {

        int progress = -1;

        int start = 1;
        int storiesPerLoad = 8;
        
        private int imageWidth = 0;
        
        private Context context;
        private PetRescuerApp appState;
        
        public ReunionHelper(Context context, PetRescuerApp app, int start, int storiesPerLoad) {
            this.context = context;            
            this.appState = app;
            
            this.start = start;
            this.storiesPerLoad = storiesPerLoad;
            
            // The width is stored only while the app state still holds 0, so the first helper
            // created sets it and later helpers reuse it.
            boolean screenSizeSet = this.appState.GetScreenWidth() != 0;
            if(!screenSizeSet)
            {
                DisplayMetrics displaymetrics = this.context.getResources().getDisplayMetrics();
                this.appState.SetScreenWidth(displaymetrics.widthPixels);
            }
            
            // The decoded cat icon's pixel width becomes imageWidth, which is the width handed to
            // GetReunionStories.
            Bitmap refImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.detail_cat_icon); 
            this.imageWidth = refImage.getWidth();
        }
        
        /**
         * doInBackground and onPostExecute both read the context at the moment they run, so
         * whatever is set here by then is used.
         */
        public void SetContext(Context con) {
            this.context = con;
        }
        
        public void SetAppState(PetRescuerApp app) {
            this.appState = app;
        }

        @Override
        protected void onPreExecute()
        {
            //Runs on a UI thread
        }

        @Override
        protected ArrayList<Reunion> doInBackground(String... params)
        {
            // Runs on a background thread
            return Reunion.GetReunionStories(this.context, this.start, this.storiesPerLoad, this.imageWidth, 0);
        }

        protected void onProgressUpdate()
        {
        }

        @Override
        protected void onPostExecute(ArrayList<Reunion> stories)
        {
            //Runs on a UI thread
            appState.ReunionList.clear();
            // Together with the clear above, this refills the shared list in place, so any holder
            // of that list object sees only the new page. A null result makes addAll throw.
            appState.ReunionList.addAll(stories);
            // The class check is exact equality, so a subclass of either activity, or any other
            // context, gets no callback.
            if(context.getClass().equals(HomeActivity.class)) {
                ((HomeActivity)context).onReunionsLoaded();
            }
            else if(context.getClass().equals(ReunionActivity.class)) {
                ((ReunionActivity)context).onReunionsLoaded();
            }
        }
        
    }
