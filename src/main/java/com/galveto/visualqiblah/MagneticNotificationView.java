/*
 * Shows or hides a clickable notice on the magnetic screen according to an integer state. While
 * the notice stays shown, each later update checks how long it has been up, and past a delay
 * raises the shared magnetic tutorial view once. The notified flag and the tutorial-done setting
 * live on the application object, which is fetched on attach; an update that shows the notice
 * needs the view attached first.
 */
package com.galveto.visualqiblah;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;

/**
 * @Purpose: class to show Notification for magnetic screen
 * @Pre-condition: TextView and implements MagneticNotificationUpdater
 *             
 * @Post-condition:  Show Notification on magnetic screen
 *
 */

public class MagneticNotificationView extends TextView implements MagneticNotificationUpdater

{
	
	private VisualQiblahApplication app;
	/**
	 * Time the notice was last made visible; it is reset to 0 whenever the notice is hidden.
	 */
	Long lastShownTime = 0L;
	volatile boolean shown = false;
	
	public MagneticNotificationView(Context context)

	{
		super(context);
	}

	
	public MagneticNotificationView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	 
	  @Override
	 public void update(int state) 
	   {
			// States 0 and 2 show the notice; state 1 and any other value hide it.
			switch (state) 
			{
			case 0: {
				
							if(!shown)  
							{
								setVisibility(View.VISIBLE);
								lastShownTime = Calendar.getInstance().getTimeInMillis();
								shown = true;
							 }
	                          // The delay is measured from the first show, not from this call.
	                          // Example: shown at t = 1000 ms, an update at t = 4200 ms sees 3200
	                          // > 3000 and raises the tutorial. Setting the application's notified
	                          // flag blocks any further raise until that flag is cleared.
	                          if(!app.isMagneticTutorialDone() && !app.isNotified() && (Calendar.getInstance().getTimeInMillis()-lastShownTime) > 3000) 
									{
										app.setNotified(true);
								        MainActivity.magneticTutorialView.setVisibility(View.VISIBLE);
								    }
	                                break;
						}
			case 1: {
					// View.INVISIBLE: the view keeps its layout space. Clearing shown lets
					// the next show restart the timer.
					setVisibility(View.INVISIBLE);
					shown = false;
					lastShownTime = 0L;
							  break;
							}
			case 2: {
			                   if(!shown)  
							   {
								setVisibility(View.VISIBLE);
							    lastShownTime = Calendar.getInstance().getTimeInMillis();
							    shown = true;
							  }
			                  // Same as state 0 but with a 4000 ms delay, and it also requires the
			                  // application's visible flag to be set.
			                  if(!app.isMagneticTutorialDone() && !app.isNotified() && (Calendar.getInstance().getTimeInMillis()-lastShownTime) > 4000 && app.isVisible()) 
									{
										app.setNotified(true);
								        MainActivity.magneticTutorialView.setVisibility(View.VISIBLE);
								    }
										break;
						        }
				default:
					  {
						 setVisibility(View.INVISIBLE);
						 shown = false;
						 lastShownTime = 0L;
						 break;
					  }
		     }
	 }
	
	  @Override
      protected void onAttachedToWindow() 
	  {
          super.onAttachedToWindow();
          
          // Make this view clickable
          super.setClickable(true); 
      	  super.setOnClickListener(new MagneticNotificationClickListener(this));
	      // Must run before update is called with state 0 or 2, since those paths read this field.
	      app = (VisualQiblahApplication) getContext().getApplicationContext();
	    }
	
	
}
