/*
 * Renders a home-screen widget that names the next prayer, gives its time and shows how far the
 * current prayer period has run. onReceive stores the incoming broadcast in receivedIntent. For an
 * update broadcast it looks up every widget id of this provider and passes them through onUpdate
 * to updateWidget, which reads the extras from that stored intent and builds a fresh RemoteViews
 * per widget. onEnabled schedules the next alarm through AlarmReceiver and pushes an initial view
 * whose tap opens PrayersNextActivity; later redraws from updateWidget make the tap open
 * OnboardingActivity instead.
 */
package com.galveto.visualqiblah;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.widget.RemoteViews;

import com.galveto.visualqiblah.services.AlarmReceiver;

public class WidgetNextPrayerProvider extends AppWidgetProvider {

    /**
     * Broadcast being handled; updateWidget reads all of its extras from here, so it stays null
     * until onReceive has run.
     */
    private Intent receivedIntent;

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // Arms the next alarm as soon as the provider is enabled, so that update broadcasts start
        // arriving.
        new AlarmReceiver().scheduleNextAlarm(context, false);

        PendingIntent mPendingIntent = PendingIntent.getActivity(context, 0,
                new Intent(context, PrayersNextActivity.class), 0);

        RemoteViews mView = new RemoteViews(context.getPackageName(), R.layout.widget_next_prayer_layout);
        mView.setOnClickPendingIntent(R.id.layout, mPendingIntent);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Uses the provider's ComponentName, so the same view is applied to every instance at
        // once.
        manager.updateAppWidget(new ComponentName(context.getPackageName(),
                WidgetNextPrayerProvider.class.getName()), mView);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // Stored before the explicit onUpdate call below, so that updateWidget reads the extras of
        // this broadcast.
        receivedIntent = intent;
        if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_ENABLED)) {
            onEnabled(context);
        } else if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            // Covers every instance of this provider, not only the ids named in the intent.
            ComponentName component = new ComponentName(context.getPackageName(), WidgetNextPrayerProvider.class.getName());
            onUpdate(context, manager, manager.getAppWidgetIds(component));
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // An empty id array skips the loop and updates nothing.
        final int N = appWidgetIds.length;
        for (int i = 0; i < N; i++) {
            updateWidget(context, appWidgetManager, appWidgetIds[i]);
        }
    }

    private void updateWidget(Context context, AppWidgetManager appWidgetManager, int widgetId) {
        RemoteViews mView = new RemoteViews(context.getPackageName(), R.layout.widget_next_prayer_layout);

        // With no stored intent, only the click target is set, so the widget shows the layout's
        // own defaults.
        if (receivedIntent != null) {
            String nextPrayerName = receivedIntent.getStringExtra("next_prayer_name");
            String currentPrayer = receivedIntent.getStringExtra("next_prayer_type");
            int currentPrayerGoneTimePercentage =
                    receivedIntent.getIntExtra("current_prayer_gone_time_percentage", -1);

            if (currentPrayer != null && currentPrayerGoneTimePercentage >= 0) {
                // Picks the icon for the prayer type; the literal string "null" and any
                // unrecognised value both fall back to the Zuhr icon.
                switch (currentPrayer) {
                    case "Fajr":
                        mView.setImageViewResource(R.id.imgNextPrayer, R.drawable.fajr_md);
                        break;
                    case "Zuhr":
                        mView.setImageViewResource(R.id.imgNextPrayer, R.drawable.zuhr_md);
                        break;
                    case "Asr":
                        mView.setImageViewResource(R.id.imgNextPrayer, R.drawable.asr_md);
                        break;
                    case "Maghrib":
                        mView.setImageViewResource(R.id.imgNextPrayer, R.drawable.maghrib_md);
                        break;
                    case "Isha":
                        mView.setImageViewResource(R.id.imgNextPrayer, R.drawable.isha_md);
                        break;
                    case "null":
                        mView.setImageViewResource(R.id.imgNextPrayer, R.drawable.zuhr_md);
                        break;
                    default:
                        mView.setImageViewResource(R.id.imgNextPrayer, R.drawable.zuhr_md);
                }

                // A missing time extra gives -1, which is passed to the formatter unchanged.
                CharSequence time = DateFormatter.formatTime(context,
                        receivedIntent.getLongExtra("next_prayer_time", -1), false, true);

                // Builds two lines, "<next label> <name>" and then "<at label> <time>". Both the
                // name and the time are bold; the name is 10% larger and the time 20% larger.
                SpannableString ss1 = new SpannableString(context.getString(R.string.next_small_letters) + " ");
                SpannableString ss2 = new SpannableString(nextPrayerName);
                ss2.setSpan(new RelativeSizeSpan(1.1f), 0, ss2.length(), 0);
                ss2.setSpan(new StyleSpan(Typeface.BOLD), 0, ss2.length(), 0);
                SpannableString ss3 = new SpannableString(context.getString(R.string.at_time) + " ");
                SpannableString ss4 = new SpannableString(time);
                ss4.setSpan(new RelativeSizeSpan(1.2f), 0, ss4.length(), 0);
                ss4.setSpan(new StyleSpan(Typeface.BOLD), 0, ss4.length(), 0);

                SpannableStringBuilder ssb = new SpannableStringBuilder();
                ssb.append(ss1);
                ssb.append(ss2);
                ssb.append('\n');
                ssb.append(ss3);
                ssb.append(ss4);

                mView.setTextViewText(R.id.tvNextPrayerName, ssb);
                // Progress is measured against a maximum of 100, so a value of 45 fills 45% of the
                // bar.
                mView.setProgressBar(R.id.progressBar, 100, currentPrayerGoneTimePercentage, false);
            }
        }

        // Set on every redraw; because the whole view is replaced, this overrides the
        // PrayersNextActivity target installed by onEnabled.
        PendingIntent mPendingIntent = PendingIntent.getActivity(context, 0,
                new Intent(context, OnboardingActivity.class), 0);

        mView.setOnClickPendingIntent(R.id.layout, mPendingIntent);
        appWidgetManager.updateAppWidget(widgetId, mView);
    }

}
