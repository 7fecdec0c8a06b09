/*
 * Binds each LostPet to a lost_pets_row view, which is reused when the list supplies one. Each row
 * shows the name, a bold breed label ahead of the description, a lost or found stamp and the lost
 * date. The avatar uses the pet's own bitmap when there is one, otherwise an icon chosen by
 * species.
 */
package com.quanolin.petrescuers.dataadapters;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanolin.petrescuers.R;
import com.quanolin.petrescuers.classes.LostPet;

import java.util.ArrayList;

public class LostPetAdapter extends ArrayAdapter<LostPet> {
		
		static final String TAG = "LostPetAdapter";    
	    private ArrayList<LostPet> items;
	    private Context context;
	    	    
	    public LostPetAdapter(Context context, int textViewResourceId, ArrayList<LostPet> objects) {
	        super(context, textViewResourceId, objects);
	        // getView reads rows by position from this same list object.
	        this.items = objects;
	        this.context = context;
	    }
      
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View v = convertView;
	        // A row is inflated only when no view is offered for reuse. A reused view keeps the
	        // previous pet's values until each field below overwrites them.
	        if (v == null) {
	            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v = vi.inflate(R.layout.lost_pets_row, null);
	        }
	        
	        LostPet pet = items.get(position);
	        // A null entry leaves the inflated or reused row exactly as it was.
	        if (pet != null) {
	        	
	            TextView tv = (TextView) v.findViewById(R.id.name);
	            tv.setText(pet.name);
	            
	            TextView petInfo = (TextView) v.findViewById(R.id.petInfo);
	            // The black_color resource's int value is written into the font tag as a decimal
	            // number. The bold breed label is followed by the plain description.
	            petInfo.setText(Html.fromHtml("<font color=\"" + getContext().getResources().getColor(R.color.black_color) + "\"><b>" + pet.breed + ": </b></font>" + pet.description));                                    
                  
	            // Any isFound other than "true", in any letter case, shows the lost stamp. isFound
	            // must not be null here.
	            if(!pet.isFound.equalsIgnoreCase("true")){
	               ImageView foundStamp = (ImageView) v.findViewById(R.id.reunionStamp);
	               foundStamp.setImageResource(R.drawable.reunions_lost_stamp);
                }
                else{
                   ImageView foundStamp = (ImageView) v.findViewById(R.id.reunionStamp);
                   foundStamp.setImageResource(R.drawable.reunions_found_stamp);
                }
	            
	            TextView lostDate = (TextView) v.findViewById(R.id.dateLost);
	            lostDate.setText(pet.lostDate);
                      
                boolean setAsDefault = false;
                // setAsDefault turns true once the pet's own bitmap is applied, and that skips the
                // species icon below.
                if(pet.imageBitmap != null) {
                	BitmapDrawable image = new BitmapDrawable(this.context.getResources(), pet.imageBitmap);
	                if(image != null && image.getBitmap() != null) {
	                  v.findViewById(R.id.avatar).setBackgroundDrawable(image);
	                  setAsDefault = true;
	                }
                }
                // Without a usable bitmap, only cat and dog get an icon. Other species get no
                // background, so a recycled row keeps no earlier pet's picture.
                if(!setAsDefault) {
                    if(pet.species.equalsIgnoreCase("cat")){
                        v.findViewById(R.id.avatar).setBackgroundResource(R.drawable.detail_cat_icon);
                    }
                    else if(pet.species.equalsIgnoreCase("dog")){
                        v.findViewById(R.id.avatar).setBackgroundResource(R.drawable.detail_dog_icon);
                    }
                    else {
                        v.findViewById(R.id.avatar).setBackgroundResource(0);
                    }
                }
	        }
	        return v;
	    }
	    
	}
