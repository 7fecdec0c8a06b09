/*
 * Shows one lost pet's details, taking the pet from the app-wide list or fetching it on a
 * background thread when it is not there. onStart reads the "SubmitId" extra. A match in the
 * shared list is drawn at once; otherwise a worker thread fetches the details and posts
 * LoadPetDetails back to the UI thread. On either path, a missing large image is then downloaded
 * off the UI thread and set on both avatar views through runOnUiThread. LoadPetDetails fills the
 * duplicated views (suffixes 1 and 2) and hides each label and value pair whose field is empty.
 * Click handlers switch pages or open the map, the found-pet form or home.
 */
package com.quanolin.petrescuers.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.quanolin.petrescuers.PetRescuerApp;
import com.quanolin.petrescuers.R;
import com.quanolin.petrescuers.classes.LostPet;

public class LostPetDetailActivity extends TrackedActivity {
	static final String TAG = "LostPetDetailActivity";
	/**
	 * Assigned in onStart, possibly from a background thread. When it comes from the app list it
	 * is that list's own element, so storing largeImage on it also fills the shared cache.
	 */
	private LostPet lostPet;
	
	   /** 
	    * Called when the activity is first created. 
	    */
	   @Override
	   protected void onCreate(Bundle savedInstanceState) {
	      super.onCreate(savedInstanceState);
	
	      setContentView(R.layout.lost_pet_detail);

	   	  // Finishing here ends the activity before onStart runs, so onStart never reads a missing
	   	  // intent.
	   	  if (this.getIntent() == null)
	   	  {
	   	    Toast msg = Toast.makeText(this, "Sorry, we could not rerieve the pet's details.", Toast.LENGTH_SHORT);
	   	    msg.show();
	   	    this.finish();
	   	  }
	   }

	   @Override
	   protected void onStart()
	   {
		   super.onStart();
		   // The following line will enable session tracking for mobile analytics	   
		   FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
		   // A missing extra yields 0, which GetLostPet treats as not found, so the fetch path
		   // runs with id 0.
		   final int submitId = this.getIntent().getIntExtra("SubmitId", 0);
		   // onStart runs each time the screen becomes visible, so this lookup and any fetch
		   // repeat on every return.
		   lostPet = GetLostPet(submitId);
		   
		   if (lostPet != null) //we found the pet in the main list, so load the details now!
		   {
		      LoadPetDetails();

			  //if we have no large image loaded, start a thread and load one
	   		  if (lostPet.largeImage == null && lostPet.image.length() > 0)
	   		  {
	   			  // Runs only when the pet has an image name but no cached large image. The result
	   			  // is kept on the shared pet, so a later visit skips this download.
	   			  new Thread (new Runnable() {
	   				  public void run()
	   				  {
	   					  lostPet.largeImage = LostPet.getPetImage(LostPetDetailActivity.this, submitId, "large", null);
	   					  if (lostPet.largeImage != null) //image retrieved, load it!
	   					  {
	   						  // Views may only be changed on the UI thread, so the bitmap is
	   						  // handed back there.
	   						  runOnUiThread(new Runnable() {
	   							  public void run()
	   							  {
	   				                  ImageView petImage = (ImageView) findViewById(R.id.detailAvatar1);
	   				                  petImage.setImageBitmap(lostPet.largeImage);
	   				                  petImage = (ImageView) findViewById(R.id.detailAvatar2);
	   				                  petImage.setImageBitmap(lostPet.largeImage);
	   							  }
	   						  });
	   						  
	   					  }
	   				  }
	   			  }).start();
	   		  }
		   }
		   else //no lost pet found, retrieve its details
		   {
			   new Thread (new Runnable() {
				   public void run()
				   {
					  // The fetched pet replaces the field, so the click handlers and later
					  // updates use this object.
					  lostPet = new LostPet().GetLostPetDetails(LostPetDetailActivity.this, submitId);
					  // The worker goes on to the image fetch without waiting. Both updates go
					  // onto the main queue in order, so the image is set only after
					  // LoadPetDetails has drawn the screen.
					  runOnUiThread(new Runnable() {
			              public void run() {
			                 LoadPetDetails();
			              }
						});
					  
	   		  		  //if pet's image needs to be retrieved, do that now! A failed fetch leaves image null.
	   		  		  if (lostPet.largeImage == null && lostPet.image != null && lostPet.image.length() > 0)
	   		  		  {
	   		  			  lostPet.largeImage = LostPet.getPetImage(LostPetDetailActivity.this, submitId, "large", null);
		  		  		  if (lostPet.largeImage != null) //image retrieved, load it!
		  		  		  {
		  		  			  runOnUiThread(new Runnable() {
		  		  				  public void run()
		  		  				  {
		  		  	                  ImageView petImage = (ImageView) findViewById(R.id.detailAvatar1);
		  		  	                  petImage.setImageBitmap(lostPet.largeImage);
		  		  	                  petImage = (ImageView) findViewById(R.id.detailAvatar2);
		  		  	                  petImage.setImageBitmap(lostPet.largeImage);
		  		  				  }
		  		  			   });
		  		  		  }
	   		  		  }
				   }
				}).start();			   
		   }
	   }
	   
	   @Override
	   public void onStop() {

	      super.onStop();
	      FlurryAgent.onEndSession(this);
	   }
	   
	   // pulls the clicked pet from the appstate list so we can get the LostPet object	  
	   private LostPet GetLostPet(int submitId) 
	   {
		  // Ids of 0 or less skip the search and return null.
		  if (submitId>0)
		  {
			  PetRescuerApp appState = (PetRescuerApp)this.getApplication();
			  // Linear scan of the shared list. With duplicate ids, the first match wins.
			  for (LostPet pet : appState.LostPetList)
			  {
				  if (pet.submitId == submitId)
					  return pet;
			  }
		  }
		  return null;
	   }	
		   
	   //sets all of the data in the screen out to the lostPet object that should have been set already
	   private void LoadPetDetails()
	   {		   
		   //store both avatar views instead of calling findViewById over and over
		   ImageView avatar1 = (ImageView) findViewById(R.id.detailAvatar1);	   
		   ImageView avatar2 = (ImageView) findViewById(R.id.detailAvatar2);
		   
		   //set the image, or the default if none
		   if (lostPet.largeImage != null)
		   {
			   avatar1.setImageBitmap(lostPet.largeImage);
			   avatar2.setImageBitmap(lostPet.largeImage);
		   }
		   else 
		   {
			   // Species is compared ignoring case, and may be null after a failed fetch. Any species
			   // other than cat or dog keeps whatever image the layout already shows.
			   if ("cat".equalsIgnoreCase(lostPet.species)) {
				   avatar1.setImageResource(R.drawable.detail_cat_icon_large);
				   avatar2.setImageResource(R.drawable.detail_cat_icon_large);
			   } else if ("dog".equalsIgnoreCase(lostPet.species)) {
				   avatar1.setImageResource(R.drawable.detail_dog_icon_large);
				   avatar2.setImageResource(R.drawable.detail_dog_icon_large);
			   }
		   }
		   
		   //set name and last seen tab
		   TextView label = (TextView) findViewById(R.id.detailName1);
		   label.setText(lostPet.name);
		   label = (TextView) findViewById(R.id.detailName2);
		   label.setText(lostPet.name);
		   
		   label = (TextView) findViewById(R.id.lastSeenLocation);
		   label.setText(lostPet.lastSeenText);
		   label = (TextView) findViewById(R.id.lastSeenAddress);
		   label.setText(lostPet.address);
		   
		   //if this pet is found set the found banner, otherwise set the alert banner
		   if ("true".equals(lostPet.isFound))
		   {
			   // Reached only when isFound is exactly the string "true". Null or any other value
			   // takes the else branch, which shows the alert bar and both found buttons.
			   findViewById(R.id.lostAlertBar).setVisibility(View.GONE);
			   findViewById(R.id.btnFoundThisPet1).setVisibility(View.GONE);
			   findViewById(R.id.btnFoundThisPet2).setVisibility(View.GONE);
			   findViewById(R.id.foundPetStamp1).setVisibility(View.VISIBLE);
			   findViewById(R.id.foundPetStamp2).setVisibility(View.VISIBLE);
		   }
		   else 
		   {
			   findViewById(R.id.foundPetStamp1).setVisibility(View.GONE);
			   findViewById(R.id.foundPetStamp2).setVisibility(View.GONE);
			   findViewById(R.id.lostAlertBar).setVisibility(View.VISIBLE);
			   findViewById(R.id.btnFoundThisPet1).setVisibility(View.VISIBLE);
			   findViewById(R.id.btnFoundThisPet2).setVisibility(View.VISIBLE);
		   }

		   //Additional Information for this pet
		   if (LostPet.IsNullOrEmpty(lostPet.breed))
		   {
		      label = (TextView) findViewById(R.id.breedLabel);
		      label.setVisibility(View.GONE);
		      label = (TextView) findViewById(R.id.detailBreed);
		      label.setVisibility(View.GONE);
		   }
		   else
		   {
		      label = (TextView) findViewById(R.id.detailBreed);
		      label.setText(lostPet.breed);
		   }

		   if (LostPet.IsNullOrEmpty(lostPet.primaryColor) && LostPet.IsNullOrEmpty(lostPet.secondaryColor))
		   {
		      label = (TextView) findViewById(R.id.colorLabel);
		      label.setVisibility(View.GONE);
		      label = (TextView) findViewById(R.id.detailColor);
		      label.setVisibility(View.GONE);
		   }
		   else
		   {
		      // Joins the colors with a comma only when both are present. For example, "brown" and
		      // "white" give "brown, white"; a null primary and "black" give "black"; "tan" and an
		      // empty secondary give "tan".
		      String colors = lostPet.primaryColor == null ? "" : lostPet.primaryColor;
		      if (!LostPet.IsNullOrEmpty(lostPet.secondaryColor))
		      {
		         if (!colors.equals("")) colors += ", ";
		         colors += lostPet.secondaryColor;
		      }
		      label = (TextView) findViewById(R.id.detailColor);
		      label.setText(LostPet.FirstLetterToUpper(colors));
		   }

		   if (LostPet.IsNullOrEmpty(lostPet.species))
		   {
		      label = (TextView) findViewById(R.id.speciesLabel);
		      label.setVisibility(View.GONE);
		      label = (TextView) findViewById(R.id.detailSpecies);
		      label.setVisibility(View.GONE);
		   }
		   else
		   {
		      label = (TextView) findViewById(R.id.detailSpecies);
		      label.setText(lostPet.species);
		   }

		   if (lostPet.weight > 0)
		   {
		      label = (TextView) findViewById(R.id.detailWeight);
		      // A weight of 12 shows as "12 lbs."; zero or negative hides both weight views
		      // instead.
		      label.setText(String.valueOf(lostPet.weight) + " lbs.");
		   }
		   else
		   {
		      label = (TextView) findViewById(R.id.weightLabel);
		      label.setVisibility(View.GONE);
		      label = (TextView) findViewById(R.id.detailWeight);
		      label.setVisibility(View.GONE);
		   }

		   // Microchip id and date lost are set without an empty check, so their views stay
		   // visible even when blank.
		   label = (TextView) findViewById(R.id.detailMicrochipId);
		   label.setText(lostPet.microchipId);
		   label = (TextView) findViewById(R.id.detailDateLost);
		   label.setText(lostPet.lostDate);

		   if (LostPet.IsNullOrEmpty(lostPet.characteristics))
		   {
		      label = (TextView) findViewById(R.id.characteristicsLabel);
		      label.setVisibility(View.GONE);
		      label = (TextView) findViewById(R.id.detailCharacteristics);
		      label.setVisibility(View.GONE);
		   }
		   else
		   {
		      label = (TextView) findViewById(R.id.detailCharacteristics);
		      label.setText(lostPet.characteristics);
		   }

		   label = (TextView) findViewById(R.id.detailAge);
		   // Age is always shown, with the text built by GetPetAge from the birthday.
		   label.setText(LostPet.GetPetAge(lostPet.birthday));

		   // The header is hidden only when additional info, medical condition and medical info are
		   // all empty.
		   if (LostPet.IsNullOrEmpty(lostPet.additionalInfo) && LostPet.IsNullOrEmpty(lostPet.medicalCondition)
				   && LostPet.IsNullOrEmpty(lostPet.medicalInfo))
		   {
		      //hide the additional info header as well
		      findViewById(R.id.additionalInfoHeader).setVisibility(View.GONE);
		   }

		   // The header check above is separate; each field still hides its own label and value.
		   if (LostPet.IsNullOrEmpty(lostPet.additionalInfo))
		   {
		      label = (TextView) findViewById(R.id.additionalInfoLabel);
		      label.setVisibility(View.GONE);
		      label = (TextView) findViewById(R.id.detailAdditionalInfo);
		      label.setVisibility(View.GONE);
		   }
		   else
		   {
		      label = (TextView) findViewById(R.id.detailAdditionalInfo);
		      label.setText(lostPet.additionalInfo);
		   }

		   if (LostPet.IsNullOrEmpty(lostPet.medicalCondition))
		   {
		      label = (TextView) findViewById(R.id.medicalConditionLabel);
		      label.setVisibility(View.GONE);
		      label = (TextView) findViewById(R.id.detailMedicalCondition);
		      label.setVisibility(View.GONE);
		   }
		   else
		   {
		      label = (TextView) findViewById(R.id.detailMedicalCondition);
		      label.setText(lostPet.medicalCondition);
		   }

		   if (LostPet.IsNullOrEmpty(lostPet.medicalInfo))
		   {
		      label = (TextView) findViewById(R.id.medicalInfoLabel);
		      label.setVisibility(View.GONE);
		      label = (TextView) findViewById(R.id.detailMedicalInfo);
		      label.setVisibility(View.GONE);
		   }
		   else
		   {
		      label = (TextView) findViewById(R.id.detailMedicalInfo);
		      label.setText(lostPet.medicalInfo);
		   }		   
		   
		   LinearLayout lastSeenButton = (LinearLayout) findViewById(R.id.btnLastSeenMain);
		   // The listener reads lostPet when clicked, so it uses whichever pet object is current
		   // at that moment.
		   lastSeenButton.setOnClickListener(new View.OnClickListener() {
		   	public void onClick(View v)
		   	{
			      //launch the pet map activity for this pet!
			      Intent returnIntent = new Intent (LostPetDetailActivity.this, PetMapActivity.class);
			      // REORDER_TO_FRONT brings an existing map activity in the task forward instead
			      // of stacking a new one.
			      returnIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			      returnIntent.putExtra("PetSubmitId", lostPet.submitId);
			      LostPetDetailActivity.this.startActivity(returnIntent);
		   	}
		   });
	  }

	  public void btnBackClick(View target) {
		  // Only the back button finishes; any other view id is ignored.
		  switch (target.getId())
		  {
		  case R.id.btnBack:
			  this.finish();
			  break;
		  default:
			  break;
		  }
	  }

	  public void homeClick(View target) {
	      Intent homeIntent = new Intent (this, HomeActivity.class);
	      // CLEAR_TOP finishes any activities above an existing HomeActivity in the task, so home
	      // is not stacked twice.
	      homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	      this.startActivity(homeIntent);
	  }

	  public void btnFoundThisPetClick(View target)
	  {
		  // No extras are passed, so the form is not given this pet's id.
		  Intent foundPetIntent = new Intent(this, FoundPetActivity.class);
		  this.startActivity(foundPetIntent);
	  }
	  
	  /**
	   * Child 0 of the flipper is the last-seen page and child 1 is pet info. The selected button
	   * gets the selected background and the other gets btn_lostfilter_right; other ids change
	   * nothing.
	   */
	  public void SwitchViews(View target)
	  {
		  Button filterLastSeen = (Button) findViewById(R.id.filterLastSeen);
		  Button filterPetInfo = (Button) findViewById(R.id.filterPetInfo);
		  ViewFlipper viewFlipper = (ViewFlipper) findViewById(R.id.lostDetailViewFlipper);
		  switch (target.getId())
		  {
		  case R.id.filterLastSeen:
			  filterLastSeen.setBackgroundResource(R.drawable.btn_lostfilter_selected);
			  filterPetInfo.setBackgroundResource(R.drawable.btn_lostfilter_right);
			  viewFlipper.setDisplayedChild(0);
			  break;
		  case R.id.filterPetInfo:
			  filterLastSeen.setBackgroundResource(R.drawable.btn_lostfilter_right);
			  filterPetInfo.setBackgroundResource(R.drawable.btn_lostfilter_selected);
			  viewFlipper.setDisplayedChild(1);
			  break;
		  }
	  }
	  
}
