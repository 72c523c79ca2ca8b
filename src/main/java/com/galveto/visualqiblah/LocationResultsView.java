package com.galveto.visualqiblah;

import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

/**
 * @Purpose: Class to show location result
 * @Pre-condition: TextView  and implements LocationResultsUpdater
 *             
 * @Post-condition:   show location result
 *
 */

public class LocationResultsView extends TextView implements LocationResultsUpdater 
{
	 VisualQiblahApplication app;

	 
	public LocationResultsView(Context context) 
     {
	   super(context);
      }
	
	public LocationResultsView(Context context, AttributeSet attrs) 
	 {
		
		super(context, attrs);
		
	 }
	
	@Override
	public void showLocation(Location currLocation, LatLng qiblahLocation, QiblahResult result) 
	 {

		  // SPANNABLE stores the text so its spans can be changed after it is set.
		  this.setText(result.locationText, BufferType.SPANNABLE);
		
	 }
	
	@Override
    protected void onAttachedToWindow() 
     {
		
        super.onAttachedToWindow();
        
        app = (VisualQiblahApplication) this.getContext().getApplicationContext();
        // Results arrive only while this view is attached: it registers on every attach and
        // unregisters on every detach.
        app.getLocationResults().addLocationResultsUpdater(this);
        
     }
	
	@Override
    protected void onDetachedFromWindow() 
     {
        app.getLocationResults().removeLocationResultsUpdater(this);
        super.onDetachedFromWindow();
     }
	
}
