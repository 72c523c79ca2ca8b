/*
 * An image view whose measured size keeps the drawable's aspect ratio: an exact height sets the
 * width, and otherwise the width spec's size sets the height, rounded up. Without a drawable it
 * measures like a plain ImageView.
 */
package com.galveto.visualqiblah;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ScaledImageView extends ImageView {

    public ScaledImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            int newWidth;
            int newHeight;
            // A fixed height drives the width, e.g. height 300
            // with a 200x100 drawable gives width 600.
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
                newHeight = MeasureSpec.getSize(heightMeasureSpec);
                newWidth = (int) Math.ceil((float) newHeight * (float)
                        drawable.getIntrinsicWidth() / (float)
                        drawable.getIntrinsicHeight());
            } else {
                // Width drives the height here, e.g. width 400 with a 200x100 drawable gives
                // height 200.
                newWidth = MeasureSpec.getSize(widthMeasureSpec);
                newHeight = (int) Math.ceil((float) newWidth * (float)
                        drawable.getIntrinsicHeight() / (float)
                        drawable.getIntrinsicWidth());
            }
            setMeasuredDimension(newWidth, newHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
