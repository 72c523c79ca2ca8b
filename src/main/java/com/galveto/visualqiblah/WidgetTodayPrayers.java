/*
 * Redraws every placed widget of this provider from the prayer names and times kept in the default
 * shared preferences. onReceive turns each update broadcast into an onUpdate over all ids of this
 * class, onUpdate checks that data exists, and draw builds the RemoteViews, which a subclass
 * replaces with its own layout.
 */
package com.galveto.visualqiblah;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

/**
 * Today widget drawn from what the Flutter handler (app.widget.WidgetUpdateHandler) stored in the
 * default preferences: today's five names and times and the next prayer. The handler's
 * APPWIDGET_UPDATE carries no widget ids, so they are looked up here.
 */
public class WidgetTodayPrayers extends AppWidgetProvider {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())) {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            // getClass() makes the lookup find the subclass's own widgets when a subclass receives
            // the broadcast, so each provider redraws only its own ids.
            onUpdate(context, manager, manager.getAppWidgetIds(new ComponentName(context, getClass())));
        } else {
            // Other actions keep the base class's dispatch.
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Nothing stored yet: the layout's defaults stay.
        if (pref.getString("fajr_prayer_time", null) != null) {
            // One RemoteViews is applied to all ids at once.
            appWidgetManager.updateAppWidget(appWidgetIds, draw(context, pref));
        }
    }

    RemoteViews draw(Context context, SharedPreferences pref) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_today_layout);
        // The three arrays are parallel: index i pairs a key prefix with its title and time views,
        // e.g. "asr" puts asr_prayer_name into tvAsrTitle and asr_prayer_time into tvAsrTime.
        String[] keys = {"fajr", "zuhr", "asr", "maghrib", "isha"};
        int[] titles = {R.id.tvFajrTitle, R.id.tvZuhrTitle, R.id.tvAsrTitle, R.id.tvMaghribTitle, R.id.tvIshaTitle};
        int[] times = {R.id.tvFajrTime, R.id.tvZuhrTime, R.id.tvAsrTime, R.id.tvMaghribTime, R.id.tvIshaTime};
        for (int i = 0; i < keys.length; i++) {
            views.setTextViewText(titles[i], pref.getString(keys[i] + "_prayer_name", ""));
            views.setTextViewText(times[i], pref.getString(keys[i] + "_prayer_time", ""));
        }
        // A missing key reads as empty text between the spaces.
        views.setTextViewText(R.id.tvNextPrayerName, pref.getString("next", "") + " " + pref.getString("next_prayer_name", "")
                + " " + pref.getString("on", "") + " " + pref.getString("next_prayer_time", ""));
        views.setViewVisibility(R.id.tvNextPrayerName, View.VISIBLE);
        return views;
    }
}
