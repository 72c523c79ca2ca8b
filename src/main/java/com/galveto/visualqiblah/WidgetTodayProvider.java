/*
 * Renders a widget listing today's five prayer times, each with a status icon, and highlights the
 * row of the current prayer. onReceive keeps each broadcast in receivedIntent and sends update
 * broadcasts to every widget id of this provider; updateWidget then redraws each id. updateWidget
 * first copies the elapsed-time percentage into a field and then calls bindPrayerRow for each
 * prayer. bindPrayerRow reads that field along with the row's time and status extras, so the field
 * must be set before any row is bound. onEnabled schedules the next alarm and installs a tap
 * target that opens PrayersNextActivity.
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

public class WidgetTodayProvider extends AppWidgetProvider {

    /**
     * Broadcast currently being handled; bindPrayerRow reads from it without a null check and
     * relies on the guard in updateWidget.
     */
    private Intent receivedIntent;

    /**
     * Share of the current prayer period already elapsed. It is refreshed from each update
     * broadcast and used by bindPrayerRow to colour the current prayer's indicator.
     */
    private int currentPrayerGoneTimePercentage = 0;

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        new AlarmReceiver().scheduleNextAlarm(context, false);

        PendingIntent mPendingIntent = PendingIntent.getActivity(context, 0,
                new Intent(context, PrayersNextActivity.class), 0);

        RemoteViews mView = new RemoteViews(context.getPackageName(), R.layout.widget_today_layout);
        mView.setOnClickPendingIntent(R.id.layout, mPendingIntent);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.updateAppWidget(new ComponentName(context.getPackageName(),
                WidgetTodayProvider.class.getName()), mView);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // Stored before onUpdate is called below, so that the rows are bound from this broadcast's
        // extras.
        receivedIntent = intent;
        if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_ENABLED)) {
            onEnabled(context);
        } else if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            ComponentName component = new ComponentName(context.getPackageName(), WidgetTodayProvider.class.getName());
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
        RemoteViews mView = new RemoteViews(context.getPackageName(), R.layout.widget_today_layout);

        if (receivedIntent != null) {
            // Set before any row is bound because bindPrayerRow reads this field; a missing extra
            // counts as 0.
            currentPrayerGoneTimePercentage = receivedIntent.getIntExtra("current_prayer_gone_time_percentage", 0);
            long fajrTime = receivedIntent.getLongExtra("fajr_prayer_time", -1);
            // A missing or non-positive Fajr time skips all five rows and leaves the layout's
            // defaults in place.
            if(fajrTime > 0) {

                bindPrayerRow(context, mView, R.id.layoutFajr, R.id.tvFajrTime, "fajr_prayer_time",
                        R.id.imgFajrStatus, "fajr_prayer_status");

                // Only the Zuhr row takes its title from the broadcast; the other titles come from
                // the layout.
                String zuhrName = receivedIntent.getStringExtra("zuhr_prayer_name");
                mView.setTextViewText(R.id.tvZuhrTitle, zuhrName);
                bindPrayerRow(context, mView, R.id.layoutZuhr, R.id.tvZuhrTime, "zuhr_prayer_time",
                        R.id.imgZuhrStatus, "zuhr_prayer_status");

                bindPrayerRow(context, mView, R.id.layoutAsr, R.id.tvAsrTime, "asr_prayer_time",
                        R.id.imgAsrStatus, "asr_prayer_status");

                bindPrayerRow(context, mView, R.id.layoutMaghrib, R.id.tvMaghribTime, "maghrib_prayer_time",
                        R.id.imgMaghribStatus, "maghrib_prayer_status");

                bindPrayerRow(context, mView, R.id.layoutIsha, R.id.tvIshaTime, "isha_prayer_time",
                        R.id.imgIshaStatus, "isha_prayer_status");
            }

        }

        PendingIntent mPendingIntent = PendingIntent.getActivity(context, 0,
                new Intent(context, OnboardingActivity.class), 0);

        mView.setOnClickPendingIntent(R.id.layout, mPendingIntent);
        appWidgetManager.updateAppWidget(widgetId, mView);
    }

    /**
     * Fills one prayer row. It formats the time stored under receivedIntentTime, then picks the
     * row background and status icon from the integer stored under receivedIntentStatus. A missing
     * status extra reads as 0 and is treated as the current prayer.
     */
    private void bindPrayerRow(Context context, RemoteViews view, int mainLayoutId, int textViewId, String receivedIntentTime,
                               int imageViewId, String receivedIntentStatus) {
        // Prayer time
        String time = DateFormatter.formatTime(context,
                receivedIntent.getLongExtra(receivedIntentTime, -1), false, true);

        // Prayer status
        int prayerStatus = receivedIntent.getIntExtra(receivedIntentStatus, 0);

        // Status values other than 1, 2, 0 and -1 match no case, so the background and icon stay
        // as the layout defines them and only the time is set.
        switch (prayerStatus){
            case 1:
                // Next
                view.setInt(mainLayoutId, "setBackgroundResource", android.R.color.transparent);
                view.setImageViewResource(imageViewId, R.drawable.circle_next);
                break;
            case 2:
                // Coming
                view.setInt(mainLayoutId, "setBackgroundResource", android.R.color.transparent);
                view.setImageViewResource(imageViewId, R.drawable.circle_coming);
                break;
            case 0:
                // Current
                view.setInt(mainLayoutId, "setBackgroundResource", R.color.white_trans);

                // The thresholds split 0 to 100 into thirds: 67 and above is red, 34 to 66 is
                // orange and below 34 is green. For example, 50 gives orange and 33 gives green;
                // negative values also fall into green.
                if (currentPrayerGoneTimePercentage >= 67) {
                    // Show the indicator in red
                    view.setImageViewResource(imageViewId, R.drawable.circle_current_red);
                }

                if (currentPrayerGoneTimePercentage < 67 && currentPrayerGoneTimePercentage >= 34) {
                    // Show the indicator in orange
                    view.setImageViewResource(imageViewId, R.drawable.circle_current_orange);
                }

                if (currentPrayerGoneTimePercentage < 34) {
                    // Show the indicator in green
                    view.setImageViewResource(imageViewId, R.drawable.circle_current_green);
                }
                break;
            case -1:
                // Done
                view.setInt(mainLayoutId, "setBackgroundResource", android.R.color.transparent);
                view.setImageViewResource(imageViewId, R.drawable.circle_done);
                break;
        }

        // The time text is set whatever the status.
        view.setTextViewText(textViewId, time);
    }
}
