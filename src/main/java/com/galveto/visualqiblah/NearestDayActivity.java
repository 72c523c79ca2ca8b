/*
 * Finds the first earlier date on which the prayer-time calculation for the last stored location
 * passes its checks, and lets the user store that date's Fajr and Isha offsets as the
 * high-latitude setting. A tap on the find card computes today's times with no high-latitude rule.
 * A search starts only when today fails the checks and neither of the first two calculation
 * methods is Umm al-Qura; it then runs on a worker thread that steps the date back one day at a
 * time. The worker fills searchParams, builds displayParams from today's times with Fajr and Isha
 * borrowed from the found day where today's are invalid, and pushes every view change through
 * runOnUiThread helpers. The save card writes the found date and offsets to PrayerPrefs and closes
 * the activity, and onResume reports any date saved earlier.
 */
package com.galveto.visualqiblah;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galveto.visualqiblah.utils.DeviceSupport;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class NearestDayActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_nearest_day;
    }

    private Context context;
    private TextView resultsText;

    private LinearLayout resultsLayout;
    private ProgressBar progressBar;

    private CardView findNearestDayCard;
    private PrayerViewHorizontalSimpleNoAlarm prayerViewFajr;
    private PrayerViewHorizontalSimpleNoAlarm prayerViewSunrise;
    private PrayerViewHorizontalSimpleNoAlarm prayerViewZuhr;
    private PrayerViewHorizontalSimpleNoAlarm prayerViewAsr;
    private PrayerViewHorizontalSimpleNoAlarm prayerViewMaghrib;
    private PrayerViewHorizontalSimpleNoAlarm prayerViewIsha;

    /**
     * Read at indexes 0 and 1 before a search may start.
     */
    private String[] calculationMethods;
    /**
     * locationParams holds today's times for the stored location, searchParams the day being
     * tested and finally found, and displayParams the mix shown on screen; the worker thread
     * writes both searchParams and displayParams.
     */
    private MoonParams locationParams = new MoonParams();
    private MoonParams searchParams = new MoonParams();
    private MoonParams displayParams = new MoonParams();
    /**
     * Set to the current time when the activity instance is created, so every find in this
     * instance tests that same date.
     */
    private GregorianCalendar today = new GregorianCalendar();

    /**
     * Days added per search step; -1 walks backwards, which is why the give-up test measures how
     * far the date lies before startTime.
     */
    private int dayStep = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());

        context = this;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        resultsText = (TextView) findViewById(R.id.tvResults);
        findNearestDayCard = (CardView) findViewById(R.id.fabFindNearestDay);
        resultsLayout = (LinearLayout) findViewById(R.id.layoutResults);
        CardView keepNearestDayCard = (CardView) findViewById(R.id.fabSetNearestDay);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        prayerViewFajr = (PrayerViewHorizontalSimpleNoAlarm) findViewById(R.id.prayerViewFajrHorizontalSimpleNoAlarm);
        prayerViewSunrise = (PrayerViewHorizontalSimpleNoAlarm) findViewById(R.id.prayerViewSunriseHorizontalSimpleNoAlarm);
        prayerViewZuhr = (PrayerViewHorizontalSimpleNoAlarm) findViewById(R.id.prayerViewZuhrHorizontalSimpleNoAlarm);
        prayerViewAsr = (PrayerViewHorizontalSimpleNoAlarm) findViewById(R.id.prayerViewAsrHorizontalSimpleNoAlarm);
        prayerViewMaghrib = (PrayerViewHorizontalSimpleNoAlarm) findViewById(R.id.prayerViewMaghribHorizontalSimpleNoAlarm);
        prayerViewIsha = (PrayerViewHorizontalSimpleNoAlarm) findViewById(R.id.prayerViewIshaHorizontalSimpleNoAlarm);

        findNearestDayCard.setOnClickListener(view -> onFindClicked(view));
        keepNearestDayCard.setOnClickListener(view -> onSaveClicked(view));
    }

    @Override
    public void onResume() {

        super.onResume();

        // Reloaded on every resume, so a changed preference is seen by the next find.
        calculationMethods = PrayerPrefs.getCalculationMethods(context);
        // A stored value above zero means a date was saved earlier; zero or less shows the
        // not-calculated text instead.
        if (PrayerPrefs.getNearestDayDate(context) > 0) {

            GregorianCalendar timeFound = new GregorianCalendar();
            timeFound.setTimeInMillis(PrayerPrefs.getNearestDayDate(context));
            String calendarFormatStr = DateFormatter.formatDateTime(context, timeFound, false, false, true, true, true);

            resultsText.setText(String.format(context.getString(R.string.last_nearest_day), calendarFormatStr));
        } else {

            resultsText.setText(context.getString(R.string.last_nearest_day_not_calculated_yet));
        }
    }

    /**
     * Each post helper wraps its static setter in runOnUiThread, because searchNearestDay and
     * showNearestDayResults call them from the worker thread; when already on the UI thread,
     * runOnUiThread runs the action at once.
     */
    private void postCardEnabled(CardView card, boolean enabled) {
        NearestDayActivity.this.runOnUiThread(() -> setCardEnabled(card, enabled));
    }

    private static void setCardEnabled(CardView card, boolean enabled) {
        card.setEnabled(enabled);
    }

    private void postLayoutVisibility(LinearLayout layout, int visibility) {
        NearestDayActivity.this.runOnUiThread(() -> setLayoutVisibility(layout, visibility));
    }

    private static void setLayoutVisibility(LinearLayout layout, int visibility) {
        layout.setVisibility(visibility);
    }

    private void postProgressVisibility(ProgressBar bar, int visibility) {
        NearestDayActivity.this.runOnUiThread(() -> setProgressVisibility(bar, visibility));
    }

    private static void setProgressVisibility(ProgressBar bar, int visibility) {
        bar.setVisibility(visibility);
    }

    private void postText(TextView textView, String text) {
        NearestDayActivity.this.runOnUiThread(() -> setResultText(textView, text));
    }

    private static void setResultText(TextView textView, String text) {
        textView.setText(text);
    }

    private void postTypeface(PrayerViewHorizontalSimpleNoAlarm prayerView, int style) {
        NearestDayActivity.this.runOnUiThread(() -> applyTypeface(prayerView, style));
    }

    private static void applyTypeface(PrayerViewHorizontalSimpleNoAlarm prayerView, int style) {
        prayerView.setPrayerTimeTypeface(style);
    }

    private void postPrayerTime(PrayerViewHorizontalSimpleNoAlarm prayerView, GregorianCalendar time) {
        NearestDayActivity.this.runOnUiThread(() -> applyPrayerTime(prayerView, time));
    }

    private static void applyPrayerTime(PrayerViewHorizontalSimpleNoAlarm prayerView, GregorianCalendar time) {
        prayerView.setPrayerTime(time);
    }

    private void postAlarmEnabled(PrayerViewHorizontalSimpleNoAlarm prayerView, boolean enabled) {
        NearestDayActivity.this.runOnUiThread(() -> applyAlarmEnabled(prayerView, enabled));
    }

    private static void applyAlarmEnabled(PrayerViewHorizontalSimpleNoAlarm prayerView, boolean enabled) {
        prayerView.setNotificationVisible(enabled);
    }

    /**
     * Neutral-button listener for the missing-location dialog; the id argument is ignored.
     */
    private static void dismissDialog(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    private void onFindClicked(View view) {

        showCurrentLocationTimes();
    }

    private void showCurrentLocationTimes() {

        // Null means no fix has been stored yet; then only the dialog is shown and no calculation
        // runs.
        Location location = PrayerPrefs.getLastLocation(context);

        if (location != null) {

            locationParams.latitude = location.getLatitude();
            locationParams.longitude = location.getLongitude();

            locationParams.altitude = location.getAltitude();

            // Location.getAltitude returns 0 when no altitude is known, so this also catches such
            // fixes; calculate then always gets a positive altitude.
            if (location.getAltitude() <= 0)
                locationParams.altitude = 0.01;

            locationParams.timeZone = PrayerPrefs.getTimeZone(context);
            locationParams.daylightSaving = PrayerPrefs.getDaylightSaving(context);

            locationParams.setDate(today);

            locationParams.horizonCorrection = 0;
            locationParams.refraction = 0.5667;

            // Calculated without a high-latitude rule so the check sees unadjusted times. The
            // stored setting changes only when saveNearestDay writes "nearest_day".
            locationParams.highLatitudeRule = "none";
            locationParams.calculate(context, true, false);

            // Both checks must pass to stop here, so a day whose times are valid but fail
            // hasRegularTimes still goes on to the search.
            if (CalendarChecks.hasValidTimes(locationParams) && CalendarChecks.hasRegularTimes(locationParams)) {

                resultsText.setText(context.getString(R.string.high_latitude_not_required));
            } else {

                if (!(DeviceSupport.isUmmAlQura(calculationMethods[0])) && !(DeviceSupport.isUmmAlQura(calculationMethods[1]))) {

                    findNearestDayInBackground();
                } else {

                    resultsText.setText(R.string.high_latitude_umm_alqura_not_compatible);
                }
            }
        } else {

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.unknown_location);
            builder.setMessage(R.string.location_not_ready);
            builder.setCancelable(false);
            builder.setNeutralButton(android.R.string.ok, (dialog, id) -> dismissDialog(dialog, id));
            builder.show();
        }
    }

    private void findNearestDayInBackground() {

        // Disabled here on the UI thread, so a second tap cannot start another search before the
        // worker's own post takes effect.
        findNearestDayCard.setEnabled(false);
        // The thread runs searchNearestDay, which also calls showNearestDayResults, so both run
        // off the UI thread and touch views only through the post helpers.
        new Thread(() -> searchNearestDay()).start();
    }

    /**
     * Builds the on-screen times from today's results, borrowing Fajr and Isha from the found day
     * when today's are invalid, and clearing any other invalid time with its mark hidden.
     */
    private void showNearestDayResults() {

        // Must run first, since the branches below only override what it seeds.
        resetDisplay();

        if (!CalendarChecks.isValidTime(locationParams.fajr)) {

            // Shifts the found day's Fajr onto today: if searchParams.fajr lies 10,800,000 ms (3
            // h) after searchParams.baseTime, the displayed Fajr lies 3 h after
            // locationParams.baseTime. Italic is applied only to such borrowed times.
            displayParams.fajr.setTimeInMillis(locationParams.baseTime + searchParams.fajr.getTimeInMillis() - searchParams.baseTime);
            postTypeface(prayerViewFajr, Typeface.ITALIC);
        } else {

            displayParams.fajr.setTimeInMillis(locationParams.fajr.getTimeInMillis());
            postTypeface(prayerViewFajr, Typeface.NORMAL);
        }

        // Sunrise, Zuhr, Asr and Maghrib have no borrowed value, so an invalid one is emptied with
        // Calendar.clear and its mark is turned off.
        if (!CalendarChecks.isValidTime(locationParams.sunrise)) {

            displayParams.sunrise.clear();
            postAlarmEnabled(prayerViewSunrise, false);
        } else {

            displayParams.sunrise.setTimeInMillis(locationParams.sunrise.getTimeInMillis());
            postTypeface(prayerViewSunrise, Typeface.NORMAL);
        }

        if (!CalendarChecks.isValidTime(locationParams.zuhr)) {

            displayParams.zuhr.clear();
            postAlarmEnabled(prayerViewZuhr, false);
        } else {

            displayParams.zuhr.setTimeInMillis(locationParams.zuhr.getTimeInMillis());
            postTypeface(prayerViewZuhr, Typeface.NORMAL);
        }

        if (!CalendarChecks.isValidTime(locationParams.asr)) {

            displayParams.asr.clear();
            postAlarmEnabled(prayerViewAsr, false);
        } else {

            displayParams.asr.setTimeInMillis(locationParams.asr.getTimeInMillis());
            postTypeface(prayerViewAsr, Typeface.NORMAL);
        }

        if (!CalendarChecks.isValidTime(locationParams.maghrib)) {

            displayParams.maghrib.clear();
            postAlarmEnabled(prayerViewMaghrib, false);
        } else {

            displayParams.maghrib.setTimeInMillis(locationParams.maghrib.getTimeInMillis());
            postTypeface(prayerViewMaghrib, Typeface.NORMAL);
        }

        if (!CalendarChecks.isValidTime(locationParams.isha)) {

            // Same offset shift as for Fajr, using the found day's Isha.
            displayParams.isha.setTimeInMillis(locationParams.baseTime + searchParams.isha.getTimeInMillis() - searchParams.baseTime);
            postTypeface(prayerViewIsha, Typeface.ITALIC);
        } else {

            displayParams.isha.setTimeInMillis(locationParams.isha.getTimeInMillis());
            postTypeface(prayerViewIsha, Typeface.NORMAL);
        }

        // Show the displayed times on screen

        postPrayerTime(prayerViewFajr, displayParams.fajr);
        postPrayerTime(prayerViewSunrise, displayParams.sunrise);
        postPrayerTime(prayerViewZuhr, displayParams.zuhr);
        postPrayerTime(prayerViewAsr, displayParams.asr);
        postPrayerTime(prayerViewMaghrib, displayParams.maghrib);
        postPrayerTime(prayerViewIsha, displayParams.isha);

        // Set alarm notification marks as needed

        if ((displayParams.isha.getTimeInMillis() - displayParams.fajr.getTimeInMillis()) > (24 * 60 * 60 * 1000)) {

            // Reached when displayed Isha lies more than 86,400,000 ms (24 h) after displayed
            // Fajr; the same marks are also set below when Zuhr falls after Asr or Asr after
            // Maghrib, so they flag pairs with unusual spacing or order.
            postAlarmEnabled(prayerViewFajr, true);
            postAlarmEnabled(prayerViewIsha, true);
        }

        if (displayParams.zuhr.after(displayParams.asr)) {

            postAlarmEnabled(prayerViewZuhr, true);
            postAlarmEnabled(prayerViewAsr, true);
        }

        if (displayParams.asr.after(displayParams.maghrib)) {

            postAlarmEnabled(prayerViewAsr, true);
            postAlarmEnabled(prayerViewMaghrib, true);
        }
    }

    /**
     * Starts each display pass from today's times in normal style with all marks off, so italics
     * and marks from an earlier search do not carry over.
     */
    private void resetDisplay() {

        displayParams.fajr.setTimeInMillis(locationParams.fajr.getTimeInMillis());
        postTypeface(prayerViewFajr, Typeface.NORMAL);
        postAlarmEnabled(prayerViewFajr, false);

        displayParams.sunrise.setTimeInMillis(locationParams.sunrise.getTimeInMillis());
        postTypeface(prayerViewSunrise, Typeface.NORMAL);
        postAlarmEnabled(prayerViewSunrise, false);

        displayParams.zuhr.setTimeInMillis(locationParams.zuhr.getTimeInMillis());
        postTypeface(prayerViewZuhr, Typeface.NORMAL);
        postAlarmEnabled(prayerViewZuhr, false);

        displayParams.asr.setTimeInMillis(locationParams.asr.getTimeInMillis());
        postTypeface(prayerViewAsr, Typeface.NORMAL);
        postAlarmEnabled(prayerViewAsr, false);

        displayParams.maghrib.setTimeInMillis(locationParams.maghrib.getTimeInMillis());
        postTypeface(prayerViewMaghrib, Typeface.NORMAL);
        postAlarmEnabled(prayerViewMaghrib, false);

        displayParams.isha.setTimeInMillis(locationParams.isha.getTimeInMillis());
        postTypeface(prayerViewIsha, Typeface.NORMAL);
        postAlarmEnabled(prayerViewIsha, false);
    }

    private void onSaveClicked(View view) {
        saveNearestDay();
    }

    /**
     * Fajr and Isha are stored as offsets from the found day's baseTime, the same offsets
     * showNearestDayResults adds to today's baseTime, not as absolute instants.
     */
    private void saveNearestDay() {

        PrayerPrefs.setHighLatitudeMethod(context, "nearest_day");
        PrayerPrefs.setNearestDayDate(context, searchParams.date.getTimeInMillis());
        PrayerPrefs.setNearestDayFajr(context, searchParams.fajr.getTimeInMillis() - searchParams.baseTime);
        PrayerPrefs.setNearestDayIsha(context, searchParams.isha.getTimeInMillis() - searchParams.baseTime);

        finish();
    }

    private void searchNearestDay() {

        // Works on a copy of today's inputs so stepping the date leaves locationParams intact for
        // showNearestDayResults. This first calculate tests today itself; if today already passes
        // hasValidTimes, the loop body never runs.
        locationParams.copyTo(searchParams);
        searchParams.calculate(context, true, false);

        // Wall-clock reference for the one-year limit.
        long startTime = System.currentTimeMillis();

        postCardEnabled(findNearestDayCard, false);
        postProgressVisibility(progressBar, View.VISIBLE);

        // Step the date by one day at a time until a day passes the check,
        // giving up after about a year.

        while (!CalendarChecks.hasValidTimes(searchParams)) {

            // Each step moves the date by dayStep days and recalculates; from a date near
            // startTime, about 367 steps of -1 put it more than 366 days back and end the search.
            searchParams.addToDate(Calendar.DAY_OF_YEAR, dayStep);
            searchParams.calculate(context, true, false);

            // The L suffix keeps this in long arithmetic: 366 * 86,400,000 = 31,622,400,000 ms,
            // far past the int maximum of 2,147,483,647. The test can only fire once the searched
            // date lies more than 366 days before startTime.
            if ((startTime - searchParams.date.getTimeInMillis()) > (366 * 24 * 60 * 60 * 1000L)) {

                // Didn't find good conditions in reasonable time.

                postProgressVisibility(progressBar, View.INVISIBLE);
                postCardEnabled(findNearestDayCard, true);
                postText(resultsText, context.getString(R.string.nearest_day_not_possible));

                // Replaced with a fresh MoonParams so the stepped-back date is not kept.
                searchParams = new MoonParams();
                return;
            }
        }

        // Reached only once hasValidTimes has passed; progress is hidden, the card re-enabled and
        // the results layout shown before the text is filled.
        postProgressVisibility(progressBar, View.INVISIBLE);
        postCardEnabled(findNearestDayCard, true);
        postLayoutVisibility(resultsLayout, View.VISIBLE);

        // The found date, not today's, goes into the results text; the display update that follows
        // runs on this same worker thread.
        String calendarFormatStr = DateFormatter.formatDateTime(context, searchParams.date, false, false, true, true, true);
        postText(resultsText, String.format(context.getString(R.string.nearest_day_results), calendarFormatStr));

        // Show new results on screen

        showNearestDayResults();
    }
}
