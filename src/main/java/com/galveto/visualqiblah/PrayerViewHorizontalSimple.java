/*
 * Shows one prayer as a grid row with its name, time and a notification switch bound to the
 * per-prayer flag stored through PrayerPrefs. The XML constructor reads the prayer type and name
 * from attributes, then inflates the layout and tints the switch. Unlike the card view it has no
 * image, adjustment, status or tap-to-toggle; only the switch changes the flag, and only after
 * updateSwitch has attached its listener. The prayer type must be set before updateSwitch, since
 * it is the key for each read and write.
 */
package com.galveto.visualqiblah;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.GridLayout;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.GregorianCalendar;

public class PrayerViewHorizontalSimple extends GridLayout {

    private Context context;
    private TextView nameView;
    private TextView timeView;
    private SwitchCompat notifySwitch;
    /**
     * Preference key for this row's flag; null if neither the attribute nor setPrayerType supplies
     * it.
     */
    private String prayerType;
    private String prayerName;

    public PrayerViewHorizontalSimple(Context context) {
        super(context);
        this.context = context;
    }

    public PrayerViewHorizontalSimple(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.PrayerViewHorizontalSimple,
                0, 0);

        // A missing attribute reads as null.
        prayerType = typedArray.getString(R.styleable.PrayerViewHorizontalSimple_prayerType);
        prayerName = typedArray.getString(R.styleable.PrayerViewHorizontalSimple_prayerName);
        // Recycled after both reads and before initViews, which shows prayerName.
        typedArray.recycle();
        initViews(context);
    }

    private void initViews(Context context) {
        final View view = inflate(context, R.layout.view_prayer_horizontal_simple, this);
        nameView = view.findViewById(R.id.tvPrayerName);
        nameView.setText(prayerName);
        timeView = view.findViewById(R.id.tvPrayerTime);
        notifySwitch = view.findViewById(R.id.switchNotifyForPrayer);
        setSwitchColor(notifySwitch);
    }

    private void onNotifyChecked(CompoundButton buttonView, boolean isChecked) {
        // Writes the switch's new state as the flag for the current prayer type.
        PrayerPrefs.setNotificationEnabled(context, prayerType, isChecked);
    }

    private void setSwitchColor(SwitchCompat notifySwitch) {
        @ColorInt int colorAccent = this.context.getResources().getColor(R.color.colorAccent);
        // Accent hue at alpha 55 of 255 for the checked track; the first matching state set wins,
        // so the empty default set is listed last in each list.
        @ColorInt int semiTransparentColor = Color.argb(55, Color.red(colorAccent), Color.green(colorAccent), Color.blue(colorAccent));
        Drawable thumb = notifySwitch.getThumbDrawable();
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
        // The sync happens before the listener goes on, so the first call writes nothing back.
        notifySwitch.setChecked(notifyForThisPrayer);
        notifySwitch.setOnCheckedChangeListener((compoundButton, b) -> onNotifyChecked(compoundButton, b));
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

    public void setPrayerType(String type) {
        // Affects only later flag reads and writes; call updateSwitch to refresh the switch.
        prayerType = type;
    }

}
