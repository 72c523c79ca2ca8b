package com.galveto.visualqiblah;

import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

/**
 * @Purpose: View that shows the QiblahResults
 * @Pre-condition: TextView  and implements QiblahResultsUpdater

 *             
 * @Post-condition:  shows the QiblahResults
 *
 */

public class QiblahResultsView extends TextView implements QiblahResultsUpdater
{
   VisualQiblahApplication app;

   public QiblahResultsView(Context context)
     {
	
	   super(context);
	
	 }
	
    public QiblahResultsView(Context context, AttributeSet attrs)
    {
	  super(context, attrs);
	
    }
	
    @Override
    public void showResult(Location currLocation, LatLng qiblahLocation, QiblahResult result) 
      {
	
		  // SPANNABLE stores the text so its spans can be changed after it is set.
		  this.setText(result.qiblahText, BufferType.SPANNABLE);
		
	  }

     @Override
     protected void onAttachedToWindow() 
	  {
	      super.onAttachedToWindow();
         app = (VisualQiblahApplication) this.getContext().getApplicationContext();
	      // Results arrive only while this view is attached: it registers on every attach and
	      // unregisters on every detach.
	      app.getLocationResults().addQiblahResultsUpdater(this);
	       
	  }

     @Override
     protected void onDetachedFromWindow() 
	  {
	      app.getLocationResults().removeQiblahResultsUpdater(this);
	      super.onDetachedFromWindow();
	  }
	
	
}
