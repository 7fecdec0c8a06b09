/*
 * Syncs alert settings between the device and a remote settings service. GetUserPreferences
 * downloads the record for a device id and copies its fields into the "PetRescuerPreferences"
 * store. UpdateSettings sends a hand-built JSON record back with an HTTP PUT. UpdatePushSettings
 * registers the push token for the id, taking it from that same store or, failing that, from the
 * Urban Airship push manager. All three make blocking network calls and swallow failures, with
 * GetUserPreferences reporting them as null.
 */
package com.quanolin.petrescuers.classes;

import android.content.Context;
import android.content.SharedPreferences;

import com.quanolin.petrescuers.R;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PreferencesHelper {

	
	/**
	 * Returns the preferences only when the reply is a JSON object with a non-null IphoneId; a
	 * missing id, a network error or unparsable JSON all give null.
	 */
	public static SharedPreferences GetUserPreferences(Context context, String iphoneId) {
    	
        JSONObject jsonResult;
		SharedPreferences settings = null;
		BufferedReader reader = null;
		
		try {
	    	HttpGet httpGet = new HttpGet(context.getString(R.string.settings_url) + "/" + iphoneId);    

			// Execute HTTP GET request
			HttpResponse response=new DefaultHttpClient().execute(httpGet);    

			reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			StringBuffer buffer = new StringBuffer("");
			
			String line = "";
			
			// readLine drops line breaks, so the body is joined into one line; JSON parsing does
			// not need them.
			while ((line = reader.readLine()) != null) {
			    buffer.append( line );
			}
			
			reader.close();
				
			String result = buffer.toString();
			
	        // Store preferences in the device
	    	settings = context.getSharedPreferences("PetRescuerPreferences", Context.MODE_PRIVATE);
	    	
	    	// Parse the results and save them to the user preferences
	        jsonResult = (JSONObject)new JSONTokener(result).nextValue();

	        if (jsonResult.has("IphoneId") && ! jsonResult.isNull("IphoneId")) {
	        	
	        	SharedPreferences.Editor editor = settings.edit();
	        	
	        	editor.putString("IphoneId", jsonResult.getString("IphoneId"));
	    		
	        	// isNull is also true for an absent key, so a missing or null field leaves the
	        	// stored value as it was.
	        	if (! jsonResult.isNull("Zip")) {
		            editor.putString("ZipLocation", jsonResult.getString("Zip"));
	        	}
	        	
	        	if (! jsonResult.isNull("Email")) {
		            editor.putString("NewsletterEmail", jsonResult.getString("Email"));
	        	}
	        	
	        	if (! jsonResult.isNull("Radius")) {
		            editor.putInt("AlertArea", jsonResult.getInt("Radius"));
	        	}       

	        	// commit writes synchronously, so the values are stored before the method returns.
	        	editor.commit();
	        }
	        else {
	        	return null;
	        }
		} 
		catch (ClientProtocolException e) {       
			System.out.println("PreferencesHelper - ClientProtocolException in UpdatePushSettings(): " + e);
			return null;
		} 
		catch (IOException e) {
			System.out.println("PreferencesHelper - IOException in UpdatePushSettings(): " + e);
			return null;
		}
		catch (Exception e) {
			System.out.println("PreferencesHelper - Exception in UpdatePushSettings(): " + e);
			return null;
		}
		finally {
			// Closes the reader on the error paths too; on success it was already closed, and a
			// second close has no effect.
			if (reader != null) {
				try {
					reader.close();
				}
				catch (IOException e) {}
			}
		}
		
		return settings;
	}
	
	/**
	 * alertArea goes into the body unquoted, so it must already be number text, e.g. "25" gives
	 * "Radius":25; the other strings are escaped and quoted by JSONObject.quote.
	 */
	public static void UpdateSettings(Context context, String alertEmail, String alertArea, String zipLocation, String iphoneId) {
		
    	URL url = null;
		try {
			url = new URL(context.getString(R.string.settings_url));
		}
		catch (MalformedURLException e1) {}
		
		// A malformed settings URL means nothing is sent and the caller is not told.
		if (url != null) {

    		String jsonBodyString = "{\"Email\":" + JSONObject.quote(alertEmail) + "," +
	                  				"\"IphoneId\":" + JSONObject.quote(iphoneId) + "," +
	                  				"\"Radius\":" + alertArea + "," +
	                  				"\"Sound\":\"\"," +
	                  				"\"Zip\":" + JSONObject.quote(zipLocation) + "," +
	                  				"\"isPopup\":\"no\"" +
    				                "}";
			try {
	    		HttpURLConnection connection = (HttpURLConnection)url.openConnection();
	    		connection.setRequestMethod("PUT");
	    		connection.setDoOutput(true);
	    		connection.setRequestProperty("Content-type", "text/json");
	
				OutputStreamWriter os = null;
				
				try {
					os = new OutputStreamWriter(connection.getOutputStream());
					os.write(jsonBodyString);
				}
				finally {
					if (os != null)
						os.close();
				}
		        
	    		// The connection may not send the request until a response is read, so asking for
	    		// the code makes the PUT happen; the code itself is not checked.
	    		connection.getResponseCode(); // Force it to issue the request
	    		
	    		connection.disconnect();
			}
			catch (IOException e) {
			}
			catch (Exception e) {
			}			
		}
	}    
    
    public static void UpdatePushSettings(Context context, String iphone_id) { 	

        String alertDeviceToken = "";
        
        SharedPreferences settings = context.getSharedPreferences("PetRescuerPreferences", Context.MODE_PRIVATE);
        
        if (settings.contains("DeviceToken")) {
        	alertDeviceToken = settings.getString("DeviceToken", "");
        }

		// Check and see if the device already has a valid registration
		if (alertDeviceToken.equals("") || alertDeviceToken.equals("null")) {
        	// No token cached locally, so ask device for token
			PushPreferences urbanAirshipPreferences = PushManager.shared().getPreferences();
			
    		// A token is taken from the push manager only when push is enabled; otherwise it stays
    		// empty and nothing is sent.
    		if (urbanAirshipPreferences.isPushEnabled()) {
    			alertDeviceToken = urbanAirshipPreferences.getPushId();
    		}
		}
        
    	// The null check covers a push id that comes back null.
    	if (alertDeviceToken != null && ! alertDeviceToken.equals("")) {
        
    			try {
    				// The id and token are appended to the query string as they are, without URL
    				// encoding; the response is ignored.
    				HttpGet httpGet = new HttpGet(context.getString(R.string.notification_url) + "iphoneId=" + iphone_id + "&DeviceToken=" + alertDeviceToken);    
    		 
    					// Execute HTTP GET request
    					new DefaultHttpClient().execute(httpGet);    
    			} 
    			catch (ClientProtocolException e) {           
    			} 
    			catch (IOException e) {           
    			}
        }
	}	

}
