/*
 * Moves a bubble image around a resting point by changing its layout margins, and colours it by
 * state. The resting point is read from the view's own margins once it is attached to a window,
 * and each updatePosition call offsets it by the given point.
 */
package com.galveto.visualqiblah;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * @Purpose: Class to create and manipulate the fading bubble level
 *             
 * @Post-condition:  create and manipulate the fading bubble level
 *
 */


public class LevelView extends ImageView implements LevelPositionUpdater {
	/**
	 * Stays null until onAttachedToWindow runs, so position updates that arrive earlier are
	 * ignored.
	 */
	private FrameLayout.LayoutParams layoutParams = null;
	private int centerX, centerY = 0;	
	
	public LevelView(Context context) 
	{
		super(context);
	}
	
	
	public LevelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Rounds to the nearest pixel, e.g. 10 dp at density 2.0 gives 10 * 2.0 + 0.5 = 20.5,
	 * truncated to 20 px.
	 */
	public int dpToPx(int dp) {
		return (int) (dp * MainActivity.displayMetrics.density + 0.5f);
	}
	
	@Override
	public void updatePosition(Point loc, int state) 
	 {
		
	        if (layoutParams != null) 
			{
			
	            // Offsets are worked out in dp, then converted; e.g. centerY 100 and loc.y 10 give
	            // a top margin of 90 dp. Larger loc values shrink the top and right margins.
	            layoutParams.setMargins(0, dpToPx(centerY - loc.y), dpToPx(centerX - loc.x), 0);
		        setLayoutParams(layoutParams);
		        // State 1 shows the red bubble; 0 and any other value show green.
		        switch (state) 
			      {
			          case 0 : 
				      {
				           setImageDrawable(getResources().getDrawable(R.drawable.bubble_round_green));
					       break;
				      }
				      case 1: 
				      {
					        setImageDrawable(getResources().getDrawable(R.drawable.bubble_round_red));
					        break;
				      }
				     default:
				     {
				        	setImageDrawable(getResources().getDrawable(R.drawable.bubble_round_green));
				        	break;
				     }
			    }
	         }
	}
	
	public int pxToDp(int px) {
	       return (int) (px / MainActivity.displayMetrics.density + 0.5f);
	}
	
	
	
	@Override
	protected void onAttachedToWindow() 
	 {
		
	       super.onAttachedToWindow();
	       // The cast requires a FrameLayout parent. The initial top and right margins, converted
	       // back to dp, become the resting point that updatePosition offsets.
	       layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
	       centerY = pxToDp(layoutParams.topMargin);
	       centerX = pxToDp(layoutParams.rightMargin);
	
	 }
	
	
	
	

}
