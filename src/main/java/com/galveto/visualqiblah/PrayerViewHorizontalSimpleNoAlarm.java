/*
 * Shows one prayer as a grid row with its name, time and a notification icon whose visibility,
 * time color and time style are all set by the caller; it reads and writes no stored flag. The XML
 * constructor reads the prayer type and name through the PrayerViewHorizontalSimple attribute set,
 * then inflates the layout and fills in the name.
 */
package com.galveto.visualqiblah;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.GridLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.GregorianCalendar;

public class PrayerViewHorizontalSimpleNoAlarm extends GridLayout {

    private Context context;
    private TextView nameView;
    private TextView timeView;
    private ImageView notificationIcon;
    private String prayerType;
    private String prayerName;

    public PrayerViewHorizontalSimpleNoAlarm(Context context) {
        super(context);
        this.context = context;
    }

    public PrayerViewHorizontalSimpleNoAlarm(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        // Shares the attribute set of PrayerViewHorizontalSimple, so both rows accept the same
        // prayerType and prayerName attributes.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.PrayerViewHorizontalSimple,
                0, 0);

        prayerType = typedArray.getString(R.styleable.PrayerViewHorizontalSimple_prayerType);
        prayerName = typedArray.getString(R.styleable.PrayerViewHorizontalSimple_prayerName);
        typedArray.recycle();
        initViews(context);
    }

    private void initViews(Context context) {
        final View view = inflate(context, R.layout.view_prayer_horizontal_simple_no_alarm, this);
        nameView = view.findViewById(R.id.tvPrayerName);
        nameView.setText(prayerName);
        timeView = view.findViewById(R.id.tvPrayerTime);
        notificationIcon = view.findViewById(R.id.imgPrayerNotification);
    }

    public void setNotificationVisible(boolean visible) {
        // GONE rather than INVISIBLE, so a hidden icon takes no space in the row.
        if (visible) notificationIcon.setVisibility(VISIBLE);
        else notificationIcon.setVisibility(GONE);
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
     * @param resId Color resource for the time text.
     */
    public void setPrayerTimeColor(int resId) {
        // Expects a color resource id, not a color value; it is resolved through the view's
        // resources.
        timeView.setTextColor(getResources().getColor(resId));
    }

    public void setPrayerTimeTypeface(int typefaceStyle) {
        // Takes a Typeface style constant such as Typeface.ITALIC; the null typeface keeps the
        // default family.
        timeView.setTypeface(null, typefaceStyle);
    }

    public void setPrayerType(String type) {
        prayerType = type;
    }

}
