/*
 * Loads reunion stories and their pictures from the remote service. GetReunionStories fetches a
 * page of stories and starts one download thread per story with an image. It waits until an
 * ImageCounter has been updated once per story before returning the list. GetReunionDetails
 * fetches one story by id. getPetImage builds the image request, downloads and decodes the
 * picture, scales wide ones down to 800 pixels and updates any counter it was given; LoadBitmaps
 * uses it to fill largeImage for the stories held in the app state.
 */
package com.quanolin.petrescuers.classes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.quanolin.petrescuers.PetRescuerApp;
import com.quanolin.petrescuers.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Reunion {

	/**
	 * Numeric ids and the feature flag are stored as text, e.g. postId "42" and isFeatured "true"
	 * or "false".
	 */
	public String postId;
	public String image;
	public String detailText;
	public String footer;
	public String introText;
	public String title;
	public String type;
	public String isFeatured;
	public String videoCode;
	public Bitmap imageBitmap = null;		// Image downloaded from the web
	public Bitmap largeImage = null;		// For storage and access by UI

	/**
	 * Blocks the caller for the whole page, including the image downloads; startVal and numResults
	 * go straight into the query string.
	 */
	public static ArrayList<Reunion> GetReunionStories(final Context context, int startVal, int numResults, final int width, final int height) {
		
		BufferedReader reader = null;		

		ArrayList<Reunion> tmpReunions = new ArrayList<Reunion>();
		// Declared final so the image threads can capture it; GetCount is compared with the number
		// of stories below.
		final ImageCounter imageCounter = new ImageCounter();
		int reunionLength = 0;

		try {
			String urlString = context.getString(R.string.reunion_url);
			urlString = urlString + "start=" + startVal + "&maxresults=" + numResults;			
			
			HttpClient reunionClient = new DefaultHttpClient();
			HttpGet reunionRequest = new HttpGet();
			reunionRequest.setURI(new URI(urlString));
			HttpResponse reunionResponse = reunionClient.execute(reunionRequest);
			reader = new BufferedReader(new InputStreamReader(reunionResponse.getEntity().getContent()), 2048);	
			
			StringBuffer buffer = new StringBuffer("");
			
			String line = "";
			
			while ((line = reader.readLine()) != null) {
			    buffer.append( line );
			}
			
			reader.close();
				
			String result = buffer.toString();
			// Collapses doubled single quotes in the reply before parsing, e.g. Max''s becomes
			// Max's.
			result = result.replace("''", "'");
				
		    JSONObject jsonResult = (JSONObject)new JSONTokener(result).nextValue();
		    JSONArray latestReunions = jsonResult.getJSONArray("Reunions");
		    		
		    // Stored before the loop so the wait below expects one count per story in the reply.
		    reunionLength = latestReunions.length();
			
			for(int x = 0; x < latestReunions.length(); x++) {
				JSONObject story = latestReunions.getJSONObject(x);
				final Reunion reunion = new Reunion();
				reunion.postId = String.valueOf(story.getInt("postId"));
				reunion.image = story.getString("Image");
				// Every story adds exactly one to imageCounter, through the image thread here or
				// through the else branch. This is what lets the wait loop end.
				if (!LostPet.IsNullOrEmpty(reunion.image)) {					
					// Enable this to parallelise the image retrieval
					Thread imageThread = new Thread(new Runnable() {
						
						@Override
						public void run() {
							// Passing the counter makes this fetch count the story when it
							// finishes, whether or not the image arrived.
							reunion.imageBitmap = getPetImage(context, reunion.image, width, height, imageCounter);							
						}
					});
					
					// Skip this to not parallelise the image retrieval
					imageThread.start();					
				}
				else {
					if (imageCounter != null) {
						imageCounter.UpdateCount();
					}
				}
				reunion.detailText = story.getString("DetailText");
				reunion.footer = story.getString("Footer1");

				// Also retrieve the image synchronously; the image thread alone counts it
				reunion.image = story.getString("Image");
				if (!LostPet.IsNullOrEmpty(reunion.image)) {				
					reunion.imageBitmap = getPetImage(context, reunion.image, width, height, null);
				}	
				reunion.introText = story.getString("Text");
				reunion.title = story.getString("Title");
				reunion.type = story.getString("Type");
				reunion.isFeatured = String.valueOf(story.getBoolean("isFeature"));
				reunion.videoCode = story.getString("videoCode");
			
				tmpReunions.add(reunion);
				
			}		    
		    
		}
		catch (Exception e) {
			// Zero makes the wait below end at once; image threads already started keep running
			// and may set imageBitmap after the list is returned.
			reunionLength = 0;
		    e.printStackTrace();
		}
		finally {
			if (reader != null) {
				try {
					reader.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Wait for image calls to finish before returning
		while (imageCounter.GetCount() < reunionLength) {
			try {
				Thread.sleep(300);
			}
			catch (InterruptedException e) {
				// Ignore
			}
		}
		return tmpReunions;
	}

	/**
	 * Returns a Reunion even on failure; fields read before the error keep their values, later
	 * ones stay null, and postId is set only once the reply has parsed.
	 */
	public static Reunion GetReunionDetails(Context context, int postId, int width, int height) {

		Reunion reunion = new Reunion();

		String urlString = context.getString(R.string.reunion_detail_url) + postId;
		HttpClient reunionClient = new DefaultHttpClient();
		HttpGet reunionRequest = new HttpGet();
		BufferedReader reader = null;
		
		try {
			reunionRequest.setURI(new URI(urlString));
			HttpResponse reunionResponse = reunionClient.execute(reunionRequest);
			reader = new BufferedReader(new InputStreamReader(reunionResponse.getEntity().getContent()));	
			
			StringBuffer buffer = new StringBuffer("");
			
			String line = "";
			
			while ((line = reader.readLine()) != null) {
			    buffer.append( line );
			}
			
			reader.close();
				
			String result = buffer.toString();
			result = result.replace("''", "'");
				
		    JSONObject jsonResult = (JSONObject)new JSONTokener(result).nextValue();

			reunion.postId = String.valueOf(postId);
			reunion.footer = jsonResult.getString("Footer1");
			reunion.image = jsonResult.getString("Image");
			reunion.imageBitmap = getPetImage(context, reunion.image, width, height, null);
			reunion.detailText = jsonResult.getString("Text");
			reunion.title = jsonResult.getString("Title");
			reunion.type = jsonResult.getString("Type");
			reunion.isFeatured = String.valueOf(jsonResult.getBoolean("isFeature"));
			reunion.videoCode = jsonResult.getString("videoCode");
		}
		catch (Exception e) {
		    e.printStackTrace();
		}
		finally {
			if (reader != null) {
				try {
					reader.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return reunion;
	}
	
	/**
	 * A width or height of 0 or less is left off the request; only spaces in the name are encoded,
	 * e.g. "my dog.jpg" becomes "my%20dog.jpg".
	 */
	public static Bitmap getPetImage(Context context, String image_name, int width, int height, ImageCounter counter) {
		
    	// Lookup the image
		Bitmap petImage = null;

		try {

			String remoteUrl = context.getString(R.string.pet_image_url) + "image=" + image_name.replace(" ", "%20");
			
			if (width > 0) {
				remoteUrl += "&width=" + String.valueOf(width);
			}
			
			if (height > 0) {
				remoteUrl += "&height=" + String.valueOf(height);
			}
	        URL remoteURL = new URL(remoteUrl);

			HttpURLConnection connection = (HttpURLConnection) remoteURL.openConnection();
			try {
				connection.setDoInput(true);
				connection.connect();
				InputStream input = connection.getInputStream();
				petImage = BitmapFactory.decodeStream(input);
		
				// Pictures wider than 800 pixels are scaled to that width keeping the ratio, e.g.
				// 1600 by 1200 becomes 800 by 600; the long cast keeps height times 800 from
				// overflowing an int.
				if (petImage != null && petImage.getWidth() > 800) {
					int scaledHeight = (int) ((long) petImage.getHeight() * 800 / petImage.getWidth());
					if (counter != null) {
						counter.UpdateCount();
					}
					petImage = Bitmap.createScaledBitmap(petImage, 800, scaledHeight, true);		
					return petImage;
				}
				else {
					if (counter != null) {
						counter.UpdateCount();
					}					
					return petImage;
				}
			} 
			catch (IOException e) {
				e.printStackTrace();
			}
			finally {
				connection.disconnect();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		// Reached after a failed download, so a waiting caller still gets its count.
		if (counter != null) {
			counter.UpdateCount();
		}		
		
		return null;				 		
	}

	/**
	 * Fetches only the large images not yet loaded, one after another on the calling thread, from a
	 * copy of the list, which the UI thread may change meanwhile. A height of 0 leaves the height
	 * off the request.
	 */
	public static void LoadBitmaps(Context context, PetRescuerApp appState, int pictureWidth) {
		
		for	(Reunion reunion : new ArrayList<Reunion>(appState.ReunionList)) {
			if (reunion.largeImage == null && reunion.image.length() > 0) {
				// The loop walks a copy, but each Reunion object is shared with
				// appState.ReunionList, so the loaded image is visible there.
				reunion.largeImage = Reunion.getPetImage(context, reunion.image, pictureWidth, 0, null);
			}
		}		
	}
}
