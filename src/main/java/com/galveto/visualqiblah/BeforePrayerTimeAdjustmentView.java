/*
 * Shows a row for one prayer where the user sets how many minutes before it a reminder fires, from
 * 10 to 45. The offset is stored in PrayerPrefs in milliseconds under the key read from XML
 * attributes. The seek bar holds minutes minus 10. Dragging it refreshes the label on every change
 * but saves only on release. The minus and plus labels step the stored value by one minute and
 * move the bar by one. The notify checkbox is loaded and wired only when loadNotifyState is
 * called.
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

public class BeforePrayerTimeAdjustmentView extends LinearLayout {
  private String prayerKey;
  private String prayerName;
  private CheckBox notifyCheckBox;
  private AppCompatSeekBar adjustmentSeekBar;
  private TextView adjustmentText;
  private Context context;

  /**
   * Only stores the context. It reads no attributes and inflates no children, so the view fields
   * stay null on this path.
   */
  public BeforePrayerTimeAdjustmentView(Context context) {
    super(context);
    this.context = context;
  }

  public BeforePrayerTimeAdjustmentView(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;

    // Load attributes
    TypedArray a =
        context
            .getTheme()
            .obtainStyledAttributes(
                attrs,
                R.styleable.BeforePrayerAdjustmentView,
                0,
                0);

    this.prayerKey = a.getString(R.styleable.BeforePrayerAdjustmentView_timePrefKey);
    this.prayerName = a.getString(R.styleable.BeforePrayerAdjustmentView_timeLabel);

    // The styled-attribute array must be recycled after reading. Both strings are copied out
    // first.
    a.recycle();

    this.initViews(context);
  }

  private void initViews(final Context context) {
    View view = inflate(context, R.layout.view_before_prayer_adjustment, this);

    TextView prayerNameText = view.findViewById(R.id.tvBeforePrayerName);
    prayerNameText.setText(this.prayerName);

    this.adjustmentText = view.findViewById(R.id.tvAdjustBeforePrayer);
    long adjustment = PrayerPrefs.getReminderOffset(context, this.prayerKey);
    // Milliseconds are converted to whole minutes with truncation. For example, 900000 ms gives
    // 15.
    int adjustmentTimeMinutes = (int) (adjustment / (60.0 * 1000.0));
    String tf =
        String.valueOf(adjustmentTimeMinutes);
    // Formats with the default locale so the digits follow the user's locale. If formatting
    // throws, String.valueOf is kept, and the finally block sets the label either way.
    try {
      tf =
          String.format(
              Locale.getDefault(),
              "%d",
              adjustmentTimeMinutes);
    } catch (Exception e) {
      // Default to string conversion
    } finally {
      this.adjustmentText.setText(
          context.getString(R.string.x_minutes_before_event, tf, this.prayerName));
    }

    this.adjustmentSeekBar = findViewById(R.id.seekBarAdjustBeforePrayer);
    // Bar progress is minutes minus 10. For example, 10 minutes gives progress 0 and 15 minutes
    // gives 5.
    this.adjustmentSeekBar.setProgress(adjustmentTimeMinutes - 10);
    this.adjustmentSeekBar.setOnSeekBarChangeListener(
        new SeekBar.OnSeekBarChangeListener() {
          // Seeded with the progress set just above, so a touch that is released without moving
          // saves the same value again.
          int currentProgress = adjustmentSeekBar.getProgress();

          @Override
          public void onProgressChanged(
              SeekBar seekBar, int progress, boolean fromUser) {
            // fromUser is not checked, so programmatic setProgress calls from plus, minus and
            // reset also rewrite the label here.
            currentProgress = progress;
            String tf =
                String.valueOf(currentProgress + 10);
            try {
              tf =
                  String.format(
                      Locale.getDefault(),
                      "%d",
                      currentProgress + 10);
            } catch (Exception e) {
              // Default to string conversion
            } finally {
              adjustmentText.setText(
                      context.getString(R.string.x_minutes_before_event, tf, prayerName));
            }

          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {}

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
            String tf =
                String.valueOf(currentProgress + 10);
            try {
              tf =
                  String.format(
                      Locale.getDefault(),
                      "%d",
                      currentProgress + 10);
            } catch (Exception e) {
              // Default to string conversion
            } finally {
              adjustmentText.setText(
                      context.getString(R.string.x_minutes_before_event, tf, prayerName));
            }

            // The value is saved only when the drag ends. The 1000L operand makes the product a
            // long. For example, progress 5 stores (5 + 10) × 60000 = 900000 ms.
            PrayerPrefs.setReminderOffset(
                    context, prayerKey, (currentProgress + 10) * 60 * 1000L);
          }
        });

    TextView minusText = view.findViewById(R.id.tvBeforePrayerMinus);
    TextView plusText = view.findViewById(R.id.tvBeforePrayerPlus);

    minusText.setOnClickListener(v -> decreaseAdjustment(context, v));
    plusText.setOnClickListener(v -> increaseAdjustment(context, v));

    // The checkbox gets no listener here. loadNotifyState attaches it after setting the stored
    // state.
    this.notifyCheckBox = view.findViewById(R.id.checkNotifyOnBeforePrayer);
  }

  /**
   * Reads the stored offset rather than the bar position. Below 45 minutes it adds one minute, so
   * 44 becomes 45; at 45 nothing changes.
   */
  private void increaseAdjustment(Context context, View v) {
    long adjustment = PrayerPrefs.getReminderOffset(context, this.prayerKey);
    if (adjustment < 45 * 60 * 1000) {
      adjustment = adjustment + (60 * 1000);
      int adjustmentTime = (int) (adjustment / (60.0 * 1000.0));

      String tf =
          String.valueOf(adjustmentTime);
      try {
        tf =
            String.format(Locale.getDefault(), "%d", adjustmentTime);
      } catch (Exception e) {
        // Default to string conversion
      } finally {
        this.adjustmentText.setText(
            context.getString(R.string.x_minutes_before_event, tf, this.prayerName));
      }

      PrayerPrefs.setReminderOffset(context, this.prayerKey, adjustment);

      // Moving the bar by one keeps progress equal to minutes minus 10 and triggers
      // onProgressChanged, which refreshes the label again.
      this.adjustmentSeekBar.setProgress(this.adjustmentSeekBar.getProgress() + 1);
    }
  }

  /**
   * Mirrors increaseAdjustment with a floor of 10 minutes. For example, 11 becomes 10, and at 10
   * nothing changes.
   */
  private void decreaseAdjustment(Context context, View v) {
    long adjustment = PrayerPrefs.getReminderOffset(context, this.prayerKey);
    if (adjustment > 10 * 60 * 1000) {
      adjustment = adjustment - (60 * 1000);
      int adjustmentTime = (int) (adjustment / (60.0 * 1000.0));

      String tf =
          String.valueOf(adjustmentTime);
      try {
        tf =
            String.format(Locale.getDefault(), "%d", adjustmentTime);
      } catch (Exception e) {
        // Default to string conversion
      } finally {
        this.adjustmentText.setText(
            context.getString(R.string.x_minutes_before_event, tf, this.prayerName));
      }

      PrayerPrefs.setReminderOffset(context, this.prayerKey, adjustment);

      this.adjustmentSeekBar.setProgress(this.adjustmentSeekBar.getProgress() - 1);
    }
  }

  private void onNotifyChanged(CompoundButton buttonView, boolean isChecked) {
    PrayerPrefs.setPrayerNotify(context, this.prayerKey, isChecked);
  }

  public void loadNotifyState() {
    Boolean notify = PrayerPrefs.getPrayerNotify(context, this.prayerKey);

    // The checked state is set before the listener is attached, so loading the saved value does
    // not write it straight back.
    this.notifyCheckBox.setChecked(notify);
    this.notifyCheckBox.setOnCheckedChangeListener((b,c) -> onNotifyChanged(b,c));
  }

  /**
   * Progress 0 and 600000 ms both mean 10 minutes. Once loadNotifyState has run, unchecking the
   * box fires onNotifyChanged and stores notify as false too.
   */
  public void resetAdjustment() {
    this.adjustmentSeekBar.setProgress(0);
    PrayerPrefs.setReminderOffset(context, this.prayerKey, 10 * 60 * 1000);

    String tf =
        String.valueOf(10);
    try {
      tf = String.format(Locale.getDefault(), "%d", 10);
    } catch (Exception e) {
      // Default to string conversion
    } finally {
      this.adjustmentText.setText(
          context.getString(R.string.x_minutes_before_event, tf, this.prayerName));
    }

    this.notifyCheckBox.setChecked(false);
  }
}
