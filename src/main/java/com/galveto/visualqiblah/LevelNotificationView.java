package com.galveto.visualqiblah;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;

/**
 * @Purpose: To display  Notification on the level tab/screen
 * @Pre-condition: This class extends TextView  and implements
 *                 LevelNotificationUpdater
 *             
 * @Post-condition:  view Notification on level screen
 *
 */

public class LevelNotificationView extends TextView implements  LevelNotificationUpdater 
{
	/**
	 * Set in onAttachedToWindow, so update() must not run before this view is attached.
	 */
	private VisualQiblahApplication app;
	private volatile Long lastShownTime = 0L;
	private volatile boolean shown = false;
	
	public LevelNotificationView(Context context) 
	  {
		super(context);
	   }
	
	public LevelNotificationView(Context context, AttributeSet attrs) 
	  {
		super(context, attrs);
	   }
	
	// Displays Notification on Level screen
	@Override
	public void update(int state) 
	 {
		// State 1 shows the notice, and 0 or any other value hides it. Hiding resets the timer, so
		// the next show restarts the 4 s count.
		switch (state) 
		   {
		    case 0: 
			{  
			   // View.INVISIBLE: the view is hidden but keeps its layout space.
			   setVisibility(View.INVISIBLE);
			   shown = false; 
			   lastShownTime = 0L;
			    break;
			}
		    case 1: 
			{
			       // Only the first call of a showing period sets the start time, and repeated
			       // state-1 updates keep the original time.
			       if(!shown)  
			       {
			        setVisibility(View.VISIBLE);
			        lastShownTime = Calendar.getInstance().getTimeInMillis();
			        shown = true; 
			       }
			       // The tutorial opens only after the notice has stayed up over 4000 ms while the
			       // app is visible. For example, shown at 10000 ms, it fires on the first update
			       // after 14000 ms. The shared notified flag limits this to once.
			       if(!app.isLevelTutorialDone() && !app.isNotified() && (Calendar.getInstance().getTimeInMillis()-lastShownTime) > 4000 && app.isVisible()) 
			       {
				        app.setNotified(true);
				        MainActivity.levelTutorialView.setVisibility(View.VISIBLE);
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
    	// The listener receives this view, so a click can act on the notice itself.
    	super.setOnClickListener(new LevelNotificationClickListener(this));
		app = (VisualQiblahApplication) getContext().getApplicationContext();	
    }
	
	
}
