/*
 * Draws the same stored data into a smaller layout holding just the next prayer's name and time;
 * the update handling is inherited, so only draw differs.
 */
package com.galveto.visualqiblah;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

/** Small form of WidgetTodayPrayers: only the next prayer the Flutter handler stored. */
public class WidgetTodayPrayersMini extends WidgetTodayPrayers {

    @Override
    RemoteViews draw(Context context, SharedPreferences pref) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_watch_layout);
        views.setTextViewText(R.id.tvNextPrayerName, pref.getString("next_prayer_name", ""));
        views.setTextViewText(R.id.tvNextPrayerTime, pref.getString("next_prayer_time", ""));
        return views;
    }
}
