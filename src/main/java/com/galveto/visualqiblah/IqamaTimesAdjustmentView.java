/*
 * Lets the user set how many minutes after a prayer time its iqama falls, and whether to be
 * notified of it. The prayer key and label come from XML attributes, and the key selects the
 * stored values in PrayerPrefs, which hold the interval in milliseconds. The seek bar, the plus
 * and minus buttons and resetToDefault all keep one mapping: seek bar progress equals minutes
 * minus 5. The label is rebuilt from whichever of these changed. The notify checkbox saves its
 * state only after loadNotifyState has attached its listener.
 */
package com.galveto.visualqiblah;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

public class IqamaTimesAdjustmentView extends LinearLayout {

    /**
     * Kept for PrayerPrefs calls from the listeners and public methods.
     */
    private Context context;
    private AppCompatSeekBar seekBar;
    private CheckBox notifyCheckBox;
    private String prayerName, displayName;
    private TextView adjustmentText;


    /**
     * Builds no children: initViews, prayerName and displayName are set only by the attribute
     * constructor.
     */
    public IqamaTimesAdjustmentView(Context context) {
        super(context);
        this.context = context;
    }

    public IqamaTimesAdjustmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Reads the pref key and label from the view's XML attributes; the TypedArray is recycled
        // before initViews uses the strings.
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.IqamaTimesAdjustmentView, 0, 0);

        prayerName = a.getString(R.styleable.IqamaTimesAdjustmentView_timePrefKey);
        displayName = a.getString(R.styleable.IqamaTimesAdjustmentView_timeLabel);

        a.recycle();
        initViews(context);
    }

    private void initViews(final Context context) {

        View v = inflate(context, R.layout.view_iqama_times_adjustment, this);
        TextView iqamaTextView = (TextView)v.findViewById(R.id.tvIqamaName);
        iqamaTextView.setText(displayName);
        adjustmentText = v.findViewById(R.id.tvAdjustIqama);

        // Stored milliseconds are truncated to whole minutes; for example, 1,230,000 ms gives
        // 20.5, which shows as 20.
        double minutesDouble = (double)PrayerPrefs.getIqamaInterval(context, prayerName) / 60000d;

        int minutes = (int) minutesDouble;

        String minutesStr = String.valueOf(minutes);

        try {
            // Formats with the default locale so the digits follow the user's locale; the finally
            // block sets the label with whichever string was built.
            minutesStr = String.format(Locale.getDefault(), "%d", minutes);

        } catch (Exception e) {
            minutesStr = String.valueOf(minutes);

        } finally {

            adjustmentText.setText(
                    context.getString(
                            R.string.x_minutes_after_event,
                            minutesStr,
                            displayName));
        }

        // the seek bar's progress 0 stands for 5 minutes
        seekBar = (AppCompatSeekBar)findViewById(R.id.seekBarAdjustIqama);
        // For example, 20 minutes puts the thumb at progress 15.
        seekBar.setProgress(minutes - 5);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Captured after the setProgress call above, so releasing the thumb without moving it
            // saves the current value.
            int progress = seekBar.getProgress();

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Also runs for setProgress calls made in code by the buttons and resetToDefault,
                // which keeps this.progress and the label in step; nothing is saved here.
                this.progress = progress;

                String minutesStr = String.valueOf(this.progress + 5);

                try {

                    minutesStr = String.format(Locale.getDefault(), "%d", this.progress + 5);
                } catch (Exception e) {

                    minutesStr = String.valueOf(this.progress + 5);

                } finally {

                    adjustmentText.setText(
                            context.getString(
                                    R.string.x_minutes_after_event,
                                    minutesStr,
                                    displayName));

                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                String minutesStr = String.valueOf(this.progress + 5);

                try {

                    minutesStr = String.format(Locale.getDefault(), "%d", this.progress + 5);
                } catch (Exception e) {

                    minutesStr = String.valueOf(this.progress + 5);

                } finally {

                    adjustmentText.setText(
                            context.getString(
                                    R.string.x_minutes_after_event,
                                    minutesStr,
                                    displayName));

                    // Only releasing the thumb saves, converting progress back to milliseconds:
                    // progress 15 saves 20 * 60 * 1000 = 1,200,000.
                    PrayerPrefs.setIqamaInterval(context, prayerName, (this.progress + 5) * 60 * 1000L);
                }
            }
        });

        TextView decrementBtn = (TextView)v.findViewById(R.id.tvIqamaMinus);
        TextView incrementBtn = (TextView)v.findViewById(R.id.tvIqamaPlus);

        decrementBtn.setOnClickListener(view -> this.decrementMinute(context, view));
        incrementBtn.setOnClickListener(view -> this.incrementMinute(context, view));

        notifyCheckBox = (CheckBox)v.findViewById(R.id.checkNotifyOnIqama);
    }

    private void incrementMinute(Context context, View view) {

        long curIqamaInterval = PrayerPrefs.getIqamaInterval(context, prayerName);

        // Applies only below 30 minutes (1,800,000 ms), so the buttons cap the interval at 30; for
        // example, 29 becomes 30, and at 30 a tap does nothing.
        if (curIqamaInterval < 1800000L) {

            curIqamaInterval += 60 * 1000; //increase by 1 minute

            double minutesDouble = (double)curIqamaInterval / 60000d;

            int minutes = (int)minutesDouble;

            String minutesStr = String.valueOf(minutes);

            try {

                minutesStr = String.format(Locale.getDefault(), "%d", minutes);

            } catch (Exception e) {

                minutesStr = String.valueOf(minutes);

            } finally {

                adjustmentText.setText(
                        context.getString(
                                R.string.x_minutes_after_event,
                                minutesStr,
                                displayName));
            }

            PrayerPrefs.setIqamaInterval(context, prayerName, curIqamaInterval);

            // Moves the thumb one step to match the saved value; this also fires
            // onProgressChanged, which rewrites the same label.
            seekBar.setProgress(seekBar.getProgress() + 1);
        }
    }

    private void onNotifyToggled(CompoundButton buttonView, boolean isChecked) {

        PrayerPrefs.setNotifyOnIqama(context, prayerName, isChecked);
    }

    private void decrementMinute(Context context, View view) {

        long curIqamaInterval = PrayerPrefs.getIqamaInterval(context, prayerName);

        // Applies only above 5 minutes (300,000 ms), the value that progress 0 stands for, so the
        // buttons never take it below 5.
        if (curIqamaInterval > 300000L) {

            curIqamaInterval -= 60 * 1000; // decrease by 1 minute

            double minutesDouble = (double)curIqamaInterval / 60000d;

            int minutes = (int)minutesDouble;

            String minutesStr = String.valueOf(minutes);

            try {

                minutesStr = String.format(Locale.getDefault(), "%d", minutes);

            } catch (Exception e) {

                minutesStr = String.valueOf(minutes);

            } finally {

                adjustmentText.setText(
                        context.getString(
                                R.string.x_minutes_after_event,
                                minutesStr,
                                displayName));

            }

            PrayerPrefs.setIqamaInterval(context, prayerName, curIqamaInterval);

            seekBar.setProgress(seekBar.getProgress() - 1);
        }
    }

    /**
     * Sets the stored state before attaching the listener, so loading does not write it back;
     * toggles are saved only after this has been called.
     */
    public void loadNotifyState() {

        Boolean state = PrayerPrefs.isNotifyOnIqama(context, prayerName);
        notifyCheckBox.setChecked(state);
        notifyCheckBox.setOnCheckedChangeListener(this::onNotifyToggled);

    }

    public void hideNotifyCheckBox() { notifyCheckBox.setVisibility(INVISIBLE); }

    /**
     * Defaults are 30 minutes for Fajr, 10 for Maghrib and 20 for every other key; for example,
     * Maghrib sets progress 5 and saves 600,000 ms.
     */
    public void resetToDefault() {

        int defaultIqamaInterval = prayerName.equals("Fajr") ?
                30 :
                prayerName.equals("Maghrib") ?
                        10 :
                        20;

        seekBar.setProgress(defaultIqamaInterval - 5);
        PrayerPrefs.setIqamaInterval(context, prayerName, defaultIqamaInterval * 60 * 1000L);

        String minutesStr = String.valueOf(defaultIqamaInterval);

        try {

            minutesStr = String.format(Locale.getDefault(), "%d", defaultIqamaInterval);
        } catch (Exception e) {

            minutesStr = String.valueOf(defaultIqamaInterval);

        } finally {

            adjustmentText.setText(
                    context.getString(
                            R.string.x_minutes_after_event,
                            minutesStr,
                            displayName));
        }

        // If loadNotifyState has already attached the listener, this also saves false through
        // onNotifyToggled.
        notifyCheckBox.setChecked(false);
    }
}
