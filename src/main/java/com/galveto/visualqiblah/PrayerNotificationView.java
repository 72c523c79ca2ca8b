/*
 * Compound view showing a labelled checkbox that turns one prayer's notification on or off under a
 * preference key. The key and label come from the timePrefKey and timeLabel XML attributes, read
 * only by the two-argument constructor, which also inflates the layout. loadChecked must be called
 * before toggles are saved: it loads the stored state and only then attaches the listener that
 * writes each change back.
 */
package com.galveto.visualqiblah;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PrayerNotificationView extends LinearLayout {
    private Context context;
    private String prefKey, textString;

    private CheckBox checkBox;

    public PrayerNotificationView(Context context) {
        super(context);
        this.context = context;  
    }

    public PrayerNotificationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        TypedArray theAttributes = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.PrayerNotificationView, 0, 0);
        prefKey = theAttributes.getString(R.styleable.PrayerNotificationView_timePrefKey);
        textString = theAttributes.getString(R.styleable.PrayerNotificationView_timeLabel);
        theAttributes.recycle();
        initViews(context);
    }

    private void initViews(Context context) {
        View rootView = inflate(context, R.layout.view_prayer_notification,
                this);

        TextView textView = (TextView) rootView.findViewById(R.id.tvPrayerNotificationName);
        textView.setText(textString);

        checkBox = (CheckBox) rootView.findViewById(R.id.checkNotifyForPrayer);
    }

    private void onNotifyChanged(CompoundButton buttonView, boolean isChecked) {
        PrayerPrefs.setNotificationEnabled(context, prefKey, isChecked);
    }

    public void loadChecked() {
        Boolean notify = PrayerPrefs.isNotificationEnabled(context, prefKey);
        checkBox.setChecked(notify);

        // Attached after setChecked, so loading the stored value does not fire a save.
        checkBox.setOnCheckedChangeListener(this::onNotifyChanged);
    }
}
