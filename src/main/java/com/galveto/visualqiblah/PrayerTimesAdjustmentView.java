/*
 * Compound view for one prayer's time adjustment in whole minutes from -60 to +60, stored under
 * the key from the timePrefKey XML attribute, with its label from timeLabel. The two-argument
 * constructor reads both and inflates the layout. The seek bar holds the adjustment shifted up by
 * 60; dragging saves when the touch ends, each minus or plus tap changes the stored value by one
 * minute and nudges the bar, and resetAdjustment sets the text, bar and stored value back to zero.
 */
package com.galveto.visualqiblah;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class PrayerTimesAdjustmentView extends LinearLayout {
    private Context context;
    private String prefKey, textString;

    private TextView adjustText;

    private AppCompatSeekBar adjustSeekBar;

    public PrayerTimesAdjustmentView(Context context) {
        super(context);
        this.context = context;  
    }

    public PrayerTimesAdjustmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        TypedArray theAttributes = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.PrayerTimesAdjustmentView, 0, 0);
        prefKey = theAttributes.getString(R.styleable.PrayerTimesAdjustmentView_timePrefKey);
        textString = theAttributes.getString(R.styleable.PrayerTimesAdjustmentView_timeLabel);
        theAttributes.recycle();
        initViews(context);
    }

    private void initViews(Context context) {
        View rootView = inflate(context, R.layout.view_prayer_times_adjustment,
                this);

        TextView textView = (TextView) rootView.findViewById(R.id.tvPrayerName);
        textView.setText(textString);

        adjustText = (TextView) rootView.findViewById(R.id.tvAdjustPrayer);
        long value = PrayerPrefs.getPrayerAdjustment(context, prefKey);
        // The label is the number, a space and the abbreviated minutes string, so -5 shows as "-5"
        // followed by the abbreviation.
        adjustText.setText(String.format("%s%s%s", String.valueOf(value), " ", getContext().getString(R.string.minutes_abbreviated)));

        // the seek bar runs from 0 to 120 for an adjustment of -60 to +60 minutes
        adjustSeekBar = (AppCompatSeekBar) findViewById(R.id.seekBarAdjustPrayer);
        // An adjustment of -15 puts the bar at 45 and +60 at 120.
        adjustSeekBar.setProgress((int)value + 60);

        // bind on offset change listener
        adjustSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Starts at the bar's current progress, so a touch that ends without moving saves the
            // value unchanged.
            int currentValue = adjustSeekBar.getProgress();

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Also runs when plus, minus or reset call setProgress; here only the text
                // changes, and those paths save the value themselves.
                currentValue = progress;
                adjustText.setText(String.format("%s%s%s", String.valueOf(currentValue - 60), " ", getContext().getString(R.string.minutes_abbreviated)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                adjustText.setText(String.format("%s%s%s", String.valueOf(currentValue - 60), " ", getContext().getString(R.string.minutes_abbreviated)));
                // save the value
                PrayerPrefs.setPrayerAdjustment(context, prefKey, currentValue - 60);
            }
        });

        TextView minusTextView = (TextView) rootView.findViewById(R.id.tvPrayerMinus);
        TextView plusTextView = (TextView) rootView.findViewById(R.id.tvPrayerPlus);

        // Both taps use the constructor's context to read and write the stored value.
        minusTextView.setOnClickListener(view -> onMinusClicked(context,view));

        plusTextView.setOnClickListener(view -> onPlusClicked(context,view));
    }

    private void onPlusClicked(Context context, View view) {
        // Read from preferences on each tap rather than from the bar, so the stored value is the
        // one stepped.
        long value = PrayerPrefs.getPrayerAdjustment(context, prefKey);
        // Stops at +60, the top end the bar can show.
        if (value < 60) {
            value++;
            adjustText.setText(String.format("%s%s%s", String.valueOf(value), " ", getContext().getString(R.string.minutes_abbreviated)));
            PrayerPrefs.setPrayerAdjustment(context, prefKey, value);
            // move slider to new position
            adjustSeekBar.setProgress(adjustSeekBar.getProgress() + 1);
        }
    }

    private void onMinusClicked(Context context, View view) {
        long value = PrayerPrefs.getPrayerAdjustment(context, prefKey);
        // Stops at -60, which is progress 0.
        if (value > -60) {
            value--;
            adjustText.setText(String.format("%s%s%s", String.valueOf(value), " ", getContext().getString(R.string.minutes_abbreviated)));
            PrayerPrefs.setPrayerAdjustment(context, prefKey, value);
            // move slider to new position
            adjustSeekBar.setProgress(adjustSeekBar.getProgress() - 1);
        }
    }

    public void resetAdjustment() {
        adjustText.setText(getContext().getString(R.string.zero_minute));
        // Progress 60 is an adjustment of zero.
        adjustSeekBar.setProgress(60);
        PrayerPrefs.setPrayerAdjustment(context, prefKey, (long)0);
    }
}
