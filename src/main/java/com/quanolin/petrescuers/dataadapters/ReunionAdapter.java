/*
 * Binds each Reunion story to a reunion_row view, which is reused when the list supplies one. The
 * row shows the story's title and intro text. The avatar background is the story's bitmap, or a
 * blank paw icon when the story has none.
 */
package com.quanolin.petrescuers.dataadapters;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quanolin.petrescuers.R;
import com.quanolin.petrescuers.classes.Reunion;

import java.util.ArrayList;

public class ReunionAdapter extends ArrayAdapter<Reunion> {
		
		static final String TAG = "ReunionAdapter";    
	    private ArrayList<Reunion> items;
	    	    
	    public ReunionAdapter(Context context, int textViewResourceId, ArrayList<Reunion> objects) {
	        super(context, textViewResourceId, objects);
	        this.items = objects;
	    }
      
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) 
	    {
	        View v = convertView;
	        // A row is inflated only when no view is offered for reuse. For a non-null story every
	        // field is overwritten below, so nothing from an earlier story stays visible.
	        if (v == null) 
	        {
	            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v = vi.inflate(R.layout.reunion_row, null);
	        }
	        
	        Reunion story = items.get(position);
	        if (story != null) 
	        {	        	
	        	TextView title = (TextView) v.findViewById(R.id.storyTitle);
	            title.setText(story.title);
	            
	            TextView info = (TextView) v.findViewById(R.id.storyIntro);
	            info.setText(story.introText);               
                
	            // setAsDefault turns true once the story's own bitmap is applied. Otherwise the
	            // blank paw replaces whatever background a reused row carried.
	            boolean setAsDefault = false;
	            if(story.imageBitmap != null) {
		            BitmapDrawable image = new BitmapDrawable(story.imageBitmap); 
		            if(image != null && image.getBitmap() != null) {
		        	   v.findViewById(R.id.avatar).setBackgroundDrawable(image);
		        	   setAsDefault = true;
		            }
	            }
	            if(!setAsDefault) {
	              v.findViewById(R.id.avatar).setBackgroundResource(R.drawable.icon_blank_paw);
	            }	        	
	        }
	        return v;
	    }
	    
	}
