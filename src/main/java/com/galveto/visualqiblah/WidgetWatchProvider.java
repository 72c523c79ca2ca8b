/*
 * Renders a compact widget showing the name and time of the next prayer. onReceive keeps each
 * broadcast in receivedIntent. For an update broadcast it redraws every widget id of this provider
 * through onUpdate and updateWidget, which reads the name and time extras from the stored intent.
 * onEnabled schedules the next alarm and installs a tap target that opens PrayersNextActivity;
 * redraws make the tap open OnboardingActivity instead.
 */
package com.galveto.visualqiblah;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.galveto.visualqiblah.services.AlarmReceiver;

public class WidgetWatchProvider extends AppWidgetProvider {

    private Intent receivedIntent;

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        new AlarmReceiver().scheduleNextAlarm(context, false);

        PendingIntent mPendingIntent = PendingIntent.getActivity(context, 0,
                new Intent(context, PrayersNextActivity.class), 0);

        RemoteViews mView = new RemoteViews(context.getPackageName(), R.layout.widget_watch_layout);
        mView.setOnClickPendingIntent(R.id.layout, mPendingIntent);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.updateAppWidget(new ComponentName(context.getPackageName(),
                WidgetWatchProvider.class.getName()), mView);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // Stored before onUpdate runs, so that updateWidget sees this broadcast's extras.
        receivedIntent = intent;
        if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_ENABLED)) {
            onEnabled(context);
        } else if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            ComponentName component = new ComponentName(context.getPackageName(), WidgetWatchProvider.class.getName());
            onUpdate(context, manager, manager.getAppWidgetIds(component));
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        final int N = appWidgetIds.length;
        for (int i = 0; i < N; i++) {
            updateWidget(context, appWidgetManager, appWidgetIds[i]);
        }
    }

    private void updateWidget(Context context, AppWidgetManager appWidgetManager, int widgetId) {
        RemoteViews mView = new RemoteViews(context.getPackageName(), R.layout.widget_watch_layout);

        // Each field is bound on its own, so a broadcast that carries only one of the two extras
        // still fills that one.
        if (receivedIntent != null) {
            String nextPrayerName = receivedIntent.getStringExtra("next_prayer_name");
            long nextPrayerTime = receivedIntent.getLongExtra("next_prayer_time", -1);

            // A null or empty name leaves the layout's default text.
            if (nextPrayerName != null && !nextPrayerName.equals("")) {
                mView.setTextViewText(R.id.tvNextPrayerName, nextPrayerName);
            }

            // Reads as -1 when absent; any non-positive time is skipped rather than formatted.
            if (nextPrayerTime > 0) {
                CharSequence time = DateFormatter.formatTime(context, nextPrayerTime, false, true);
                mView.setTextViewText(R.id.tvNextPrayerTime, time);
            }
        }

        // Set on every redraw, replacing the PrayersNextActivity target from onEnabled.
        PendingIntent mPendingIntent = PendingIntent.getActivity(context, 0,
                new Intent(context, OnboardingActivity.class), 0);

        mView.setOnClickPendingIntent(R.id.layout, mPendingIntent);
        appWidgetManager.updateAppWidget(widgetId, mView);
    }

}
