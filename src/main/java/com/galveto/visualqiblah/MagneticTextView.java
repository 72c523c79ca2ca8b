/*
 * Shows a magnetic field reading as a whole number over a µT unit line, coloured by an integer
 * state.
 */
package com.galveto.visualqiblah;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * @Purpose: Class to show Magnetic Field Reading value
 * @Pre-condition: TextView and implements MagneticIntensityUpdater
 *             
 * @Post-condition:  show Magnetic Field Reading value
 *
 */
public class MagneticTextView extends TextView implements MagneticIntensityUpdater 
{
	public MagneticTextView(Context context) 
    {
		super(context);
	}
	
	public MagneticTextView(Context context, AttributeSet attrs) 
    {
		   super(context, attrs);
		
	 }

	@Override
	public void showReading(float magneticField, int state) 
	 {
		     // The cast truncates toward zero, so 47.8 shows as "47" with "µT" on the next line.
		     this.setText(String.valueOf((int)magneticField) + "\nµT");
		     
		     // State 2 gives light red, 1 dark green, 0 dark orange, and any other value falls
		     // back to dark green.
		     switch (state) 
			  {
			 case    2: 
					{
					   this.setTextColor(getResources().getColor(R.color.light_red));
					   break;
					}
			 case   1: 
			      {
				       this.setTextColor(getResources().getColor(R.color.dark_green));
				       break;
			      }
			 case   0: 
			       {
				       this.setTextColor(getResources().getColor(R.color.dark_orange));
				        break;
			        }
			 default:
			      {
				       this.setTextColor(getResources().getColor(R.color.dark_green));
				       break;
			      }
		   }
	}
}
