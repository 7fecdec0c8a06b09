/*
 * Fetches lost-pet alerts from a web service and turns each JSON alert into a LostPet with
 * display-ready address, description and sex text. GetLostPets builds a search URL from
 * SearchParameters and parses the Alerts array. It starts one thread per pet image, then blocks
 * until an ImageCounter has been bumped once per alert. GetLostPetDetails parses a single alert
 * the same way and downloads its large image on the calling thread. The static small and large
 * icons loaded by GetLostPets are shared state: getPetImage scales each downloaded bitmap to their
 * size, and skips scaling while they are still null.
 */
package com.quanolin.petrescuers.classes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.quanolin.petrescuers.PetRescuerApp;
import com.quanolin.petrescuers.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LostPet {
	private static final String TAG = "LostPetClass";

	public int submitId;
	public String image;
	public String additionalInfo;
	public String name;
	public String address;
	public String city;
	public String state;
	public String zip;
	public String microchipId;
	public String birthday;
	public String breed;
	public String lastSeenText;
	public String latitude;
	public String longitude;
	public String medicalCondition;
	public String medicalInfo;
	public String characteristics;
	public String sex;
	public String species;
	public String primaryColor;
	public String secondaryColor;
	public String distance;
	/**
	 * Holds "true" or "false", the text form of the alert's boolean Status.
	 */
	public String isFound;
	public String lostDate;
	/**
	 * Built from colors, weight and sex, for example "Black, 12lbs, Male".
	 */
	public String description;
	public String twitterMsg;
	public int weight = 0;
	
	/**
	 * In GetLostPets this is set from a background thread after the pet is already in the list.
	 */
	public Bitmap imageBitmap = null;
	/**
	 * Filled by LoadBitmaps with the large-size image.
	 */
	public Bitmap largeImage = null;
	
	/**
	 * Set on each GetLostPets search and read by getPetImage as scaling targets; until then
	 * downloaded images keep their own size.
	 */
	private static Bitmap smallIcon = null;
	private static Bitmap largeIcon = null;

	/**
	 * Returns pets in server order. The list is empty when no location is given, and it holds only
	 * the pets parsed before any failure. It blocks on network I/O and then on the image threads,
	 * and LostPetHelper calls it from doInBackground.
	 */
	public static ArrayList<LostPet> GetLostPets(final Context context, SearchParameters search_params)	{
		ArrayList<LostPet> LostPetList = new ArrayList<LostPet>();
		
		// Needs at least one of zip, latitude or longitude; IsNullOrEmpty also treats blank text
		// and the literal "null" as missing.
		if (!IsNullOrEmpty(search_params.zipCode) || !IsNullOrEmpty(search_params.latitude) || !IsNullOrEmpty(search_params.longitude)){
			smallIcon =  BitmapFactory.decodeResource(context.getResources(), R.drawable.detail_cat_icon);
			largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.detail_cat_icon_large);
			final int densityDpi = context.getResources().getDisplayMetrics().densityDpi;
			// Screens of 240 dpi or more, high density and up, get medium avatars; the others get
			// small ones.
			final String avatarSize = densityDpi >= 240 ? "medium" : "small";
			
			// Paging and sort are always sent, while each filter below is added only when set; for
			// example, zip 78701 with no coordinates adds just "&zip=78701".
			String lostUrl = context.getString(R.string.lost_pets_url) + "iphoneid=" + search_params.phoneId + "&start=" + search_params.startIndex + "&maxresults=" + search_params.maxResults + "&sort=" + search_params.sortBy;
			
			//Add the different parameters
			if (!search_params.zipCode.equals("")) {
				lostUrl += "&zip=" + search_params.zipCode;
			}
			
			if (!search_params.latitude.equals("")) {
				lostUrl += "&lat=" + search_params.latitude;
			}
			
			if (!search_params.longitude.equals("")) {
				lostUrl += "&long=" + search_params.longitude;
			}
			
			// Zero or a negative distance sends no distance limit.
			if (search_params.distanceInMiles > 0) {
				lostUrl += "&max-distance=" + search_params.distanceInMiles;
			}
			
			if (!search_params.foundStatus.equals("")) {
				lostUrl += "&found=" + search_params.foundStatus;
			}
			
			// Each alert bumps this once: here at once when it has no image, or inside getPetImage
			// on every return path.
			final ImageCounter imageCounter = new ImageCounter();
			
			// Stays 0 after a failure, so the wait loop at the end does not block.
			int numberAlerts = 0;
			
		    BufferedReader reader = null;
		    
		    try{
			   	// Send data
			    HttpClient httpclient = new DefaultHttpClient();
			    HttpGet getRequest = new HttpGet();
		    	getRequest.setURI(new URI(lostUrl));
		    	HttpResponse httpResponse = httpclient.execute(getRequest);
		    	reader = new BufferedReader(
		                 new InputStreamReader(httpResponse.getEntity().getContent()));
		  
		    	StringBuffer sb = new StringBuffer("");
		    	String line = "";
		  
		    	while ((line = reader.readLine()) != null) {
		              sb.append(line);
		    	}
		  
		    	reader.close();
		  
		    	// Doubled single quotes in the response are collapsed to one before parsing.
		    	String result = sb.toString().replace("''", "'");
		    	
		    	// The top-level value must be a JSON object; anything else throws and is handled
		    	// by the catch below.
		    	JSONObject json = (JSONObject) new JSONTokener(result).nextValue();
		    	JSONArray alerts = json.getJSONArray("Alerts");
				numberAlerts = alerts.length();
			    
				for (int i = 0; i < alerts.length(); i++)	{
					JSONObject alert = alerts.getJSONObject(i);
					
		    		final LostPet lost_pet = new LostPet();
		    		lost_pet.submitId = alert.getInt("SubmitId");

			        lost_pet.image = alert.getString("Image");
			        if (!IsNullOrEmpty(lost_pet.image)) {
			        	// Downloads run in parallel and assign the bitmap to a pet already in the
			        	// list, so callers see it only after the wait loop.
			        	new Thread(new Runnable(){    
			    		    public void run() {
			    		    	lost_pet.imageBitmap = getPetImage(context, lost_pet.submitId, avatarSize, imageCounter);
			    		    }
			    		 }).start();
			        } else {
			        	if (imageCounter != null)
			        		imageCounter.UpdateCount();
			        }
				        
			        lost_pet.microchipId = alert.getString("ChipId");
			        // Lower-casing first and then title-casing turns "MAX JR" into "Max Jr".
			        lost_pet.name = LostPet.FirstLetterToUpper(alert.getString("Name").toLowerCase());
			        
					// An explicit JSON null is stored as an empty string.
					if (alert.isNull("AdditionalInfo"))	{
						lost_pet.additionalInfo = "";
					}
					else	{
						lost_pet.additionalInfo = alert.getString("AdditionalInfo");
					}
					
					lost_pet.address = alert.get("Address").toString();
					
					lost_pet.city = alert.get("City").toString();
					lost_pet.state = alert.getString("State");
					lost_pet.zip = alert.getString("Zip");

					// Joins the parts as "address, city state, zip", skipping empty ones and
					// adding no comma after an address already ending in ",". For example, "12 Oak
					// St", "Austin", "TX" and "78701" give "12 Oak St, Austin Tx, 78701" after the
					// case change below.
					if (!lost_pet.city.equals("")) {
						if (!lost_pet.address.equals("") && !lost_pet.address.endsWith(","))	{
							lost_pet.address += ", ";
						}
						lost_pet.address += lost_pet.city;
					}
					
					// The space goes in only when a city comes before the state.
					if (!lost_pet.state.equals("")) {
						if (!lost_pet.city.equals(""))	{
							lost_pet.address += " ";
						}
						lost_pet.address += lost_pet.state;
					}
					
					if (!lost_pet.zip.equals("")) {
						if (!lost_pet.address.equals("") && !lost_pet.address.endsWith(","))	{
							lost_pet.address += ", ";
						}
						lost_pet.address += lost_pet.zip;
					}
					
					lost_pet.address = LostPet.FirstLetterToUpper(lost_pet.address.toLowerCase());
					
					lost_pet.birthday = alert.getString("BirthDay");
					lost_pet.breed = alert.getString("Breed");
					// All backslashes are removed from the last-seen text.
					lost_pet.lastSeenText = alert.getString("LastSeenText").replace("\\", "");
					lost_pet.latitude = alert.getString("Latitude");
					lost_pet.longitude = alert.getString("Longitude");
					lost_pet.distance = alert.getString("Distance");
					lost_pet.lostDate = alert.getString("LostDate");
					lost_pet.medicalCondition = alert.getString("MedicalCondition");
					lost_pet.medicalInfo = alert.getString("MedicalInfo");
					lost_pet.characteristics = alert.getString("OtherChar");
					lost_pet.primaryColor = alert.getString("PrimaryColor").toLowerCase();
					lost_pet.secondaryColor = alert.getString("SecondaryColor").toLowerCase();
					String pet_sex = alert.getString("Sex");
					// The codes M and F, in any case, become full words; any other value is kept
					// in lower case.
					if (pet_sex.equalsIgnoreCase("M")) {
						lost_pet.sex = "Male";
					} else if (pet_sex.equalsIgnoreCase("F")) {
						lost_pet.sex = "Female";
					} else {
						lost_pet.sex = pet_sex.toLowerCase();
					}
					lost_pet.species = alert.getString("Species");
					lost_pet.isFound = Boolean.toString(alert.getBoolean("Status"));
					lost_pet.weight = alert.getInt("Weight");
					
					// Primary "Black", no secondary, weight 12 and sex M give "black, 12lbs,
					// Male", then "Black, 12lbs, Male"; a weight of 0 is left out.
					String desc = lost_pet.primaryColor + ", ";
					
					if (lost_pet.secondaryColor.length() > 0) {
						desc += lost_pet.secondaryColor + ", ";
					}
					
					if (lost_pet.weight > 0) {
						desc += lost_pet.weight + "lbs, ";
					}
					
					desc += lost_pet.sex;
					lost_pet.description = LostPet.FirstLetterToUpper(desc);
					lost_pet.twitterMsg = alert.getString("TwitterMsg");
					
					LostPetList.add(lost_pet);
				}
		    }catch(Exception ex){
		        numberAlerts = 0;
		        ex.printStackTrace();
		    } finally{
		        // Closes the reader when an exception came before the close in the try block;
		        // closing an already closed BufferedReader has no effect.
		        if(reader != null){
		            try {
		                reader.close();
		            } catch (IOException ioe) {
		                ioe.printStackTrace();
		            }
		        }
		    }
		    
			// Wait until every pet image has been loaded or skipped
			while (imageCounter.GetCount() < numberAlerts) {
				try	{					
		    		// Polls every 300 ms; an interrupt is ignored and the loop keeps waiting.
		    		Thread.sleep(300);
		    	} catch (InterruptedException e) {
		    	}
			}
		}
		
		return LostPetList;
	}
	
	/**
	 * Fetches one alert by submitId and fills a new LostPet, not this instance, with the same
	 * derived fields as GetLostPets. On failure the fields set before the error remain and the
	 * rest keep their defaults.
	 */
	public LostPet GetLostPetDetails(Context context, int submitId)	{
		LostPet lost_pet = new LostPet();
		
		// The id is appended directly to the detail URL.
		String lostUrl = context.getString(R.string.lost_pet_detail_url) + submitId;
		
	   	// Send data
	    HttpClient httpclient = new DefaultHttpClient();
	    
	    HttpGet getRequest = new HttpGet();
	    BufferedReader reader = null;
	    
	    try{
	    	getRequest.setURI(new URI(lostUrl));
	    	HttpResponse httpResponse = httpclient.execute(getRequest);
	    	reader = new BufferedReader(
	                 new InputStreamReader(httpResponse.getEntity().getContent()));
	  
	    	StringBuffer sb = new StringBuffer("");
	    	String line = "";

	    	while ((line = reader.readLine()) != null) {
	              sb.append(line);
	    	}
	  
	    	reader.close();
	    	
	    	String result = sb.toString();
			JSONObject alert = (JSONObject) new JSONTokener(result).nextValue();
    		lost_pet.submitId = alert.getInt("SubmitId");

	        lost_pet.microchipId = alert.getString("ChipId");
	        lost_pet.name = LostPet.FirstLetterToUpper(alert.getString("Name").toLowerCase());
	        
			if (alert.isNull("AdditionalInfo"))	{
				lost_pet.additionalInfo = "";
			}
			else	{
				lost_pet.additionalInfo = alert.getString("AdditionalInfo");
			}
			
			lost_pet.address = alert.get("Address").toString();
			
			lost_pet.city = alert.get("City").toString();
			lost_pet.state = alert.getString("State");
			lost_pet.zip = alert.getString("Zip");

			if (!lost_pet.city.equals("")) {
				if (!lost_pet.address.equals("") && !lost_pet.address.endsWith(","))	{
					lost_pet.address += ", ";
				}
				lost_pet.address += lost_pet.city;
			}
			
			if (!lost_pet.state.equals("")) {
				if (!lost_pet.city.equals(""))	{
					lost_pet.address += " ";
				}
				lost_pet.address += lost_pet.state;
			}
			
			if (!lost_pet.zip.equals("")) {
				if (!lost_pet.address.equals("") && !lost_pet.address.endsWith(","))	{
					lost_pet.address += ", ";
				}
				lost_pet.address += lost_pet.zip;
			}
			
			lost_pet.address = LostPet.FirstLetterToUpper(lost_pet.address.toLowerCase());
			
			lost_pet.birthday = alert.getString("BirthDay");
			lost_pet.breed = alert.getString("Breed");
			lost_pet.image = alert.getString("Image");
			if (!IsNullOrEmpty(lost_pet.image)) {
				// The large image is downloaded on the calling thread, with no counter.
				lost_pet.imageBitmap = getPetImage(context, lost_pet.submitId, "large", null);
			}
			lost_pet.lastSeenText = alert.getString("LastSeenText");
			lost_pet.latitude = alert.getString("Latitude");
			lost_pet.longitude = alert.getString("Longitude");
			lost_pet.distance = alert.getString("Distance");
			lost_pet.lostDate = alert.getString("LostDate");
			lost_pet.medicalCondition = alert.getString("MedicalCondition");
			lost_pet.medicalInfo = alert.getString("MedicalInfo");
			lost_pet.characteristics = alert.getString("OtherChar");
			lost_pet.primaryColor = alert.getString("PrimaryColor").toLowerCase();
			lost_pet.secondaryColor = alert.getString("SecondaryColor").toLowerCase();
			String pet_sex = alert.getString("Sex");
			if (pet_sex.equalsIgnoreCase("M")) {
				lost_pet.sex = "Male";
			} else if (pet_sex.equalsIgnoreCase("F")) {
				lost_pet.sex = "Female";
			} else {
				lost_pet.sex = pet_sex.toLowerCase();
			}
			lost_pet.species = alert.getString("Species");
			lost_pet.isFound = Boolean.toString(alert.getBoolean("Status"));
			lost_pet.weight = alert.getInt("Weight");
			
			String desc = lost_pet.primaryColor + ", ";
			
			if (lost_pet.secondaryColor.length() > 0) {
				desc += lost_pet.secondaryColor + ", ";
			}
			
			if (lost_pet.weight > 0) {
				desc += lost_pet.weight + "lbs, ";
			}
			
			desc += lost_pet.sex;
			lost_pet.description = LostPet.FirstLetterToUpper(desc);
			lost_pet.twitterMsg = alert.getString("TwitterMsg");
	    }catch(Exception ex){
	        ex.printStackTrace();
	    } finally{
	        if(reader != null){
	            try {
	                reader.close();
	            } catch (IOException ioe) {
	                ioe.printStackTrace();
	            }
	        }
	    }
		
		return lost_pet;
	}
	
	/**
	 * An empty size sends no size parameter, and the result is scaled to the small icon because
	 * the size is not "large".
	 */
	public static Bitmap getPetImage(Context context, int submitId, ImageCounter imageCounter)	{
		return getPetImage(context, submitId, "", imageCounter);
	}
	
	/**
	 * Requests the image by id and optional size, scales it to the matching static icon's pixel
	 * size and density, and returns null when the download or decode fails. A given counter is
	 * updated once per call on every path, which the wait loop in GetLostPets relies on.
	 */
	public static Bitmap getPetImage(Context context, int submitId, String size, ImageCounter imageCounter)	{
		try {
		    String imageUrl = context.getString(R.string.lost_pet_image_url) + "id=" + submitId;
		    if (!size.equals("")) {
		    	imageUrl += "&size=" + size;
		    }
		    
	        URL petImageUrl = new URL(imageUrl);
	        HttpURLConnection conn = (HttpURLConnection)petImageUrl.openConnection();
	        
	        InputStream is;
	        
	        try {
	            conn.setDoInput(true);
	            conn.connect();
	            is = new BufferedInputStream(conn.getInputStream());
	            Bitmap pet_bitmap = BitmapFactory.decodeStream(is);
	            
	            // A failed decode yields null and falls through to the shared null return, which
	            // still updates the counter.
	            if (pet_bitmap != null) {
		            // Scale the image to the size of the matching icon
		            if (size.equals("large") && largeIcon != null) {
		            	pet_bitmap = Bitmap.createScaledBitmap(pet_bitmap, largeIcon.getWidth(), largeIcon.getHeight(), true);
	
		            	// Giving the bitmap the icon's density makes it draw at the icon's
		            	// on-screen size.
		            	if (pet_bitmap.getDensity() != largeIcon.getDensity()) {
		            		pet_bitmap.setDensity(largeIcon.getDensity());
		            	}
		            } else if (!size.equals("large") && smallIcon != null) {
		            	pet_bitmap = Bitmap.createScaledBitmap(pet_bitmap, smallIcon.getWidth(), smallIcon.getHeight(), true);
	
		            	if (pet_bitmap.getDensity() != smallIcon.getDensity()) {
		            		pet_bitmap.setDensity(smallIcon.getDensity());
		            	}
		            }
		            
			        // Returning here skips the update at the end, so the count goes up only once.
			        if (imageCounter != null)
			        	imageCounter.UpdateCount();
		            return pet_bitmap;
	            }
	        } catch (IOException ioe) {
	            ioe.printStackTrace();
	        } finally {
	            // The connection is closed whether the read succeeds or fails.
	            conn.disconnect();
	        }
		} catch (Exception ex) {
		    ex.printStackTrace();
		}

        if (imageCounter != null)
        	imageCounter.UpdateCount();
        return null;
	}
	
	/**
	 * Fills largeImage only for pets that lack one and have an image name. Each download blocks
	 * the calling thread, so it walks a copy of the list, which the UI thread may change meanwhile.
	 */
	public static void LoadBitmaps(Context context, PetRescuerApp appState) {
		for (LostPet lostPet : new ArrayList<LostPet>(appState.LostPetList)) {
			if (lostPet.largeImage == null && lostPet.image.length() > 0) {
				lostPet.largeImage = getPetImage(context, lostPet.submitId, "large", null);
			}
		}
	}
	
	/**
	 * True for null, for blank text, and for the word "null" in any case with surrounding spaces,
	 * such as " NULL ".
	 */
	public static boolean IsNullOrEmpty(String param) {
		return param == null || param.trim().toLowerCase().equals("null") || param.trim().length() == 0;
	}
	
	/**
	 * Uppercases the first character and each character after a space, leaving the rest unchanged;
	 * "black, 12lbs, male" gives "Black, 12lbs, Male", and empty input gives "".
	 */
	public static String FirstLetterToUpper(String textString)	{
		String returnString = "";
		boolean lastWasSpace = true;
		
		for (int j = 0; j < textString.length(); j++)	{
			if (lastWasSpace)	{
				returnString += textString.substring(j, j+1).toUpperCase();
			}
			else	{
				returnString += textString.substring(j, j+1);
			}
			
			lastWasSpace = textString.substring(j, j+1).equalsIgnoreCase(" ");
		}
		
		return returnString;
	}
	
	/**
	 * Returns the input unchanged if it is null or does not parse as M/d/yyyy. Otherwise it counts
	 * days one at a time, takes 365-day years and then 30-day months, and drops leftover days. Examples:
	 * 400 days gives "1 years 1 months", 365 days gives "12 months", and under 31 days or a future
	 * date gives "".
	 */
	public static String GetPetAge(String birthDate) {
		DateFormat formatter = new SimpleDateFormat("M/d/yyyy");
		String age = birthDate;
		
		try {
		    int years = 0;
		    int months = 0;
		    long days = 0;
		  
		    Calendar birth_date = Calendar.getInstance();
		    birth_date.setTime(formatter.parse(birthDate));   
		    
		    Calendar today = Calendar.getInstance();
		    today.setTime(new Date());
		    
		    while (birth_date.before(today)) {
		      birth_date.add(Calendar.DAY_OF_MONTH, 1);
		      days++;  
		    }
		    
		    while (days > 365) {
		      years++;
		      days -= 365;
		    }
		    
		    while (days > 30) {
		      months++;
		      days -= 30;
		    }
		    
		    // With years but no months the text ends in a space, so 366 days gives "1 years ".
		    age = (years > 0 ? Integer.toString(years) + " years " : "") + (months > 0 ? Integer.toString(months) + " months" : ""); 
		} catch (ParseException | NullPointerException pe) {
		  
		}
		
		return age;
	}
}
