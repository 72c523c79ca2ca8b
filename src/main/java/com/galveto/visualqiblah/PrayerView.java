/*
 * Shows one prayer as a card with its name, time, minute adjustment, image, a colored status strip
 * and a notification switch, and ties the switch to a per-prayer flag stored through PrayerPrefs.
 * The XML constructor reads the prayer type, name and image name from attributes, then inflates
 * the layout and wires the children. The prayer type is the key for each flag read and write, so
 * it must be set, by attribute or setPrayerType, before updateSwitch or a tap. Callers push data
 * in through the setters; tapping the image writes the flag, and so does flipping the switch once
 * updateSwitch has attached its listener.
 */
package com.galveto.visualqiblah;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.galveto.visualqiblah.utils.DeviceSupport;

import java.util.GregorianCalendar;
import java.util.Locale;

public class PrayerView extends CardView {

    private SwitchCompat notifySwitch;
    private Context context;
    private ImageView prayerImage;
    private TextView nameView;
    private TextView timeView;
    private TextView adjustmentView;
    private TextView statusView;
    /**
     * Key passed to PrayerPrefs for this prayer's notification flag; null when neither the
     * attribute nor setPrayerType supplies it.
     */
    private String prayerType;
    private String prayerName;
    /**
     * Name of the picture handed to DeviceSupport.loadImage when the children are built.
     */
    private String imageName;

    public PrayerView(Context context) {
        super(context);
        this.context = context;
    }

    public PrayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.PrayerView,
                0, 0);

        // An attribute left out of the XML reads as null.
        prayerType = typedArray.getString(R.styleable.PrayerView_prayerType);
        prayerName = typedArray.getString(R.styleable.PrayerView_prayerName);
        imageName = typedArray.getString(R.styleable.PrayerView_imageName);

        // Recycled only after all three reads, and before initViews, which depends on prayerName
        // and imageName already being set.
        typedArray.recycle();
        initViews(context);
    }

    private void initViews(Context context) {
        final View view = inflate(context, R.layout.view_prayer_short, this);
        nameView = view.findViewById(R.id.tvPrayerName);
        nameView.setText(prayerName);
        adjustmentView = view.findViewById(R.id.tvPrayerAdjustment);
        timeView = view.findViewById(R.id.tvPrayerTime);
        prayerImage = view.findViewById(R.id.imgPrayer);
        DeviceSupport.loadImage(context, imageName, "IMAGE_KEY_PLACEHOLDER", prayerImage);
        // A tap on the image flips the stored flag rather than the switch itself; updateSwitch
        // then brings the switch in line.
        prayerImage.setOnClickListener(v -> toggleNotification(context, v));
        statusView = view.findViewById(R.id.tvPrayerStatus);
        notifySwitch = view.findViewById(R.id.switchNotifyForPrayer);
        setSwitchColor(notifySwitch);
    }

    private void toggleNotification(Context context, View view) {
        // Detaching first keeps updateSwitch's setChecked from firing onNotifyChecked and writing
        // the flag a second time; updateSwitch reattaches it.
        notifySwitch.setOnCheckedChangeListener(null);

        // Stores the negation of the current flag, so true becomes false and each tap alternates
        // the setting.
        Boolean notifyForThisPrayer = PrayerPrefs.isNotificationEnabled(context, prayerType);
        PrayerPrefs.setNotificationEnabled(context, prayerType, !notifyForThisPrayer);
        updateSwitch();
    }

    private void onNotifyChecked(CompoundButton buttonView, boolean isChecked) {
        PrayerPrefs.setNotificationEnabled(context, prayerType, isChecked);
    }

    private void setSwitchColor(SwitchCompat notifySwitch) {
        @ColorInt int colorAccent = this.context.getResources().getColor(R.color.colorAccent);
        // Same accent hue at alpha 55 of 255, used for the checked track so it stays fainter than
        // the thumb.
        @ColorInt int semiTransparentColor = Color.argb(55, Color.red(colorAccent), Color.green(colorAccent), Color.blue(colorAccent));
        Drawable thumb = notifySwitch.getThumbDrawable();
        // A ColorStateList takes the first state set that matches; the empty set matches any
        // state, so it must stay last as the unchecked fallback.
        DrawableCompat.setTintList(thumb, new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_checked},
                        new int[]{}
                },
                new int[]{
                        colorAccent,
                        Color.DKGRAY
                }));
        Drawable track = notifySwitch.getTrackDrawable();
        DrawableCompat.setTintList(track, new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_checked},
                        new int[]{}
                },
                new int[]{
                        semiTransparentColor,
                        Color.parseColor("#4D000000")
                }));
    }

    /**
     * Syncs the switch with the stored preference and listens for changes.
     */
    public void updateSwitch() {
        Boolean notifyForThisPrayer = PrayerPrefs.isNotificationEnabled(context, prayerType);
        // Set before the listener is attached, so on a first call the sync writes nothing back; on
        // later calls the old listener passes the same value to onNotifyChecked.
        notifySwitch.setChecked(notifyForThisPrayer);
        notifySwitch.setOnCheckedChangeListener((compoundButton, b) -> onNotifyChecked(compoundButton, b));
    }

    /**
     * Colors the status view by prayer state; state 0 is shaded by how much of the window has passed.
     */
    public void setStatusColor(int prayerState, int percentageWindowPassed) {

        // States -1, 1 and 2 map to fixed colors; any other value leaves the background unchanged.
        switch (prayerState) {
            case -1:
                statusView.setBackgroundColor(ContextCompat.getColor(context, R.color.gray));
                break;
            case 2:
                statusView.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
                break;
            case 1:
                statusView.setBackgroundColor(ContextCompat.getColor(context, R.color.blue));
                break;
            case 0:
                // Bands for state 0: 67 and above is red, 34 to 66 orange, below 34 green; e.g. 50
                // falls to orange and 33 to green.
                if (percentageWindowPassed >= 67)
                    statusView.setBackgroundColor(ContextCompat.getColor(context, R.color.red));
                if (percentageWindowPassed < 67 && percentageWindowPassed >= 34)
                    statusView.setBackgroundColor(ContextCompat.getColor(context, R.color.orange));
                if (percentageWindowPassed < 34)
                    statusView.setBackgroundColor(ContextCompat.getColor(context, R.color.green));
                break;
            default:
                break;
        }
    }

    /**
     * @param image The new image.
     */
    public void setPrayerImage(Drawable image) {
        prayerImage.setImageDrawable(image);
    }

    /**
     * @param name The new prayer's name.
     */
    public void setPrayerName(String name) {
        nameView.setText(name);
    }

    /**
     * @param time The prayer time to show.
     */
    public void setPrayerTime(GregorianCalendar time) {
        timeView.setText(DateFormatter.formatTime(context, time, false, false));
    }

    /**
     * Set if the prayer is natural or not natural.
     *
     * @param isNatural Set to {@code true} if natural, {@code false} otherwise.
     */
    public void setPrayerTimeNaturality(boolean isNatural) {
        // A null typeface with a style picks the default family in that style, so an unnatural
        // time shows in italics.
        timeView.setTypeface(null, isNatural ? Typeface.NORMAL : Typeface.ITALIC);
    }

    public void setPrayerType(String type) {
        // Changes only which flag later reads and writes use; call updateSwitch afterwards to show
        // the new prayer's setting.
        prayerType = type;
    }

    public void setTvPrayerAdjustment(long minute) {
        // Positive values get an explicit plus, e.g. 5 shows "+5"; zero clears the text; negatives
        // keep their own sign, so -3 shows "-3".
        if (minute > 0) adjustmentView.setText(String.format(Locale.getDefault(), "%s%d", "+", minute));
        else if (minute == 0) adjustmentView.setText("");
        else adjustmentView.setText(String.valueOf(minute));
    }
}
