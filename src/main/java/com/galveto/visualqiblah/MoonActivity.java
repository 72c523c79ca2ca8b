/*
 * Shows the moon for the device's location: updateMoonData computes the moon's position, phase,
 * rise, transit and set times, the next first-crescent sighting and the sun's positions at prayer
 * times, feeds them to a GL sky renderer and fills a bottom sheet of text. onResume creates the
 * renderer, reads preferences, finds a location from the sensor tracker, from stored preferences
 * or through a delayed retry, attaches a fresh GLSurfaceView, draws once and starts a timer that
 * recomputes every second for ten minutes. onLocationChanged also recomputes when the fix has
 * moved or aged enough. onPause undoes this by cancelling the timer, unregistering the listener
 * and detaching the surface, while onStart and onStop share a static activity count to start and
 * stop the sensor tracker. The topocentric switch persists a preference that selects which set of
 * ephemeris figures the text shows.
 */
package com.galveto.visualqiblah;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.location.Location;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galveto.visualqiblah.utils.AngleFormatter;
import com.galveto.visualqiblah.utils.DeviceSupport;
import com.galveto.visualqiblah.utils.DialogFactory;
import com.galveto.visualqiblah.utils.PermissionHelper;
import com.galveto.visualqiblah.location.listeners.LocationInfoListener;
import com.galveto.visualqiblah.render.QiblahRenderer;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Registers itself as a LocationInfoListener in onResume and removes itself in onPause, so
 * onLocationUpdated only receives addresses while the screen is in the foreground.
 */
public class MoonActivity
        extends BaseNavigationActivity
        implements LocationInfoListener {

    private LinearLayout firstEventLayout;
    private LinearLayout secondEventLayout;
    private LinearLayout thirdEventLayout;
    private TextView firstEventText;
    private ImageView firstEventIcon;
    private TextView secondEventText;
    private ImageView secondEventIcon;
    private TextView thirdEventText;
    private ImageView thirdEventIcon;
    private TextView phaseText;
    private TextView visibilitySummaryText;
    private ImageView sheetArrow;
    private TextView ageText;
    private TextView illuminationText;
    private TextView azimuthText;
    private TextView altitudeText;
    private TextView distanceText;
    private TextView conjunctionText;
    private TextView firstQuarterText;
    private TextView fullMoonText;
    private TextView thirdQuarterText;
    private TextView nextConjunctionText;
    private SwitchCompat topocentricSwitch;
    private FrameLayout container;
    private GLSurfaceView glSurface;
    /**
     * Replaced by a new renderer on every onResume; setupGlView and updateMoonData both use it, so
     * neither may run before onResume has built it.
     */
    private QiblahRenderer moonRenderer;

    /**
     * At most one timer runs: every place that starts one first cancels and clears the previous
     * one, and onPause cancels it.
     */
    private CountDownTimer countDownTimer;
    /**
     * Mirrors the stored preference and the switch; updateMoonData reads it to choose between
     * topocentric and geocentric figures for the bottom sheet.
     */
    private boolean topocentric = false;
    /**
     * Filled by onLocationUpdated and forwarded as the lastKnownAddress extra; it stays null until
     * the first address arrives, and null is then what is passed.
     */
    private String lastKnownAddress;
    /**
     * Read from preferences on each onResume and copied into MoonParams by updateMoonData;
     * distanceUnit holds the localized unit label, not the raw preference value.
     */
    private String calculationMethod, asrMethod, highLatitudeRule, distanceUnit;
    private ProgressBar progressBar;

    /**
     * Get a string resource representation of the phase value passed in.
     */
    private int getPhaseStringRes(double phase) {
        // The phase angle is signed: negative values map to the waning half and positive ones to
        // the waxing half, with bands about five degrees wide around -90 and 90 for the quarters
        // and beyond -177.5 or 177.5 for full moon. New moon covers -1 up to 8.5. For example -120
        // gives waning gibbous, 45 gives waxing crescent and 90 gives first quarter.
        if (phase < -177.5) {
            return R.string.full_moon;
        } else if ((phase < -92.5) && (phase > -177.5)) {
            return R.string.waning_gibbous;
        } else if ((phase < -87.5) && (phase > -92.5)) {
            return R.string.third_quarter;
        } else if ((phase < -1) && (phase > -87.5)) {
            return R.string.waning_crescent;
        } else if ((phase >= -1) && (phase < 8.5)) {
            return R.string.new_moon;
        } else if ((phase > 8.5) && (phase < 87.5)) {
            return R.string.waxing_crescent;
        } else if ((phase > 87.5) && (phase < 92.5)) {
            return R.string.first_quarter;
        } else if ((phase > 92.5) && (phase < 177.5)) {
            return R.string.waxing_gibbous;
        } else if (phase > 177.5) {
            return R.string.full_moon;
        } else {
            return R.string.waning_crescent;
        }
    }

    /**
     * Cancels the given dialog.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        // Has the DialogInterface.OnClickListener signature so the OK button lambda can delegate
        // to it; the button index is ignored.
        dialog.cancel();
    }

    /**
     * Opens the Hilal Visibility Activity in order to calculate and display Hilal Visibility,
     * or tells the user that the location is not ready yet.
     */
    private void openHilalVisibility(View view) {
        // currentLocation is used only as a readiness check; the intent carries just the address
        // text, which may still be null.
        if (currentLocation != null) {
            Intent hilalIntent = new Intent(context, HilalVisibilityActivity.class);
            hilalIntent.putExtra("lastKnownAddress", lastKnownAddress);
            startActivity(hilalIntent);
        } else {
            AlertDialog.Builder errorDialogBuilder = new AlertDialog.Builder(context);
            errorDialogBuilder.setTitle(R.string.unknown_location);
            errorDialogBuilder.setMessage(R.string.location_not_ready);
            // Not cancelable, so the dialog closes only through its OK button.
            errorDialogBuilder.setCancelable(false);
            // OK button that cancels the dialog.
            errorDialogBuilder.setNeutralButton(android.R.string.ok, (dialog, which) -> {
                    dismissDialog(dialog, which);
            });
            errorDialogBuilder.show();
        }

    }

    /**
     * Switched state listener to handle switching calculation between topocentric and geocentric.
     */
    private void onTopocentricToggled(CompoundButton buttonView, boolean isChecked) {
        // Persisting the value means the next onResume restores the same mode. The displayed
        // figures change only on the next updateMoonData call, from a timer tick or a location
        // update, not here.
        PrayerPrefs.setTopocentric(context, isChecked);
        topocentric = isChecked;
    }

    /**
     * The method which calls and updates the ephemeris for the provided Location and time values
     *
     * @param simulated when true the given calendar's time is used instead of the current time
     */
    private void updateMoonData(GregorianCalendar dateCalendar, Location location, boolean simulated) {

        // Runs in a fixed sequence: MoonParams is filled and calculated, the ephemeris is built
        // from it, then calculate, calculatePhases and calculateRiseSet run before
        // previousNewMoon, nextNewMoon and the rise, transit and set times are read below.
        MoonParams moonParams = new MoonParams();
        moonParams.latitude = location.getLatitude();
        moonParams.longitude = location.getLongitude();
        moonParams.calculationMethod = calculationMethod;
        moonParams.asrMethod = asrMethod;
        moonParams.highLatitudeRule = highLatitudeRule;
        moonParams.setDate(dateCalendar);
        moonParams.altitude = 0.0D;
        moonParams.refraction = 0.5667D;
        moonParams.calculate(context, true, false);
        MoonEphemeris moonEphemeris = new MoonEphemeris(moonParams);
        moonEphemeris.calculate();
        moonEphemeris.calculatePhases();
        moonEphemeris.calculateRiseSet(moonParams.date, moonParams.timeZone);

        // The three results for indices 0, 1 and 2 are always passed together to isCalculable and
        // getFirstVisibilityDate. hilalVisibleTime keeps its default only when nothing is visible, and
        // it is then not shown.
        AstroResult conjunctionAstroResult = new AstroResult(context, moonParams, moonEphemeris.previousNewMoon, 0);
        AstroResult plusOneDayAstroResult = new AstroResult(context, moonParams, moonEphemeris.previousNewMoon, 1);
        AstroResult plusTwoDaysAstroResult = new AstroResult(context, moonParams, moonEphemeris.previousNewMoon, 2);
        boolean hilalCalculable = AstroResult.isCalculable(conjunctionAstroResult, plusOneDayAstroResult, plusTwoDaysAstroResult);
        GregorianCalendar hilalVisibleTime = new GregorianCalendar();
        if (hilalCalculable) {
            hilalVisibleTime = AstroResult.getFirstVisibilityDate(conjunctionAstroResult, plusOneDayAstroResult, plusTwoDaysAstroResult);
            GregorianCalendar userTime = new GregorianCalendar();
            // With simulated false, as every call here passes, the comparison uses the device
            // clock rather than dateCalendar.
            userTime.setTimeInMillis(!simulated ? System.currentTimeMillis() : dateCalendar.getTimeInMillis());
            // If the first sighting after the previous conjunction is already in the past, the
            // search moves on to the next conjunction. For example, with the previous new moon on
            // the 1st, a first sighting on the evening of the 2nd and the clock on the 10th, the
            // 1st-based result is dropped and the three days from the next new moon are evaluated
            // instead.
            if (userTime.getTimeInMillis() > hilalVisibleTime.getTimeInMillis()) {
                AstroResult nextConjunctionAstroResult = new AstroResult(context, moonParams, moonEphemeris.nextNewMoon, 0);
                AstroResult nextPlusOneDayAstroResult = new AstroResult(context, moonParams, moonEphemeris.nextNewMoon, 1);
                AstroResult nextPlusTwoDaysAstroResult = new AstroResult(context, moonParams, moonEphemeris.nextNewMoon, 2);
                // Both the flag and the date are replaced here; when the next cycle is not
                // calculable the date is still overwritten, but the summary below then uses the
                // not-possible message and ignores it.
                hilalCalculable = AstroResult.isCalculable(nextConjunctionAstroResult, nextPlusOneDayAstroResult, nextPlusTwoDaysAstroResult);
                hilalVisibleTime = AstroResult.getFirstVisibilityDate(nextConjunctionAstroResult, nextPlusOneDayAstroResult, nextPlusTwoDaysAstroResult);
            }
        }

        String hilalVisibilitySummary;
        if (hilalCalculable) {
            // The formatted date is substituted into the localized template's placeholder.
            String hilalVisibleTimeString = DateFormatter.formatDateTime(context, hilalVisibleTime, true, true, false, true, true);
            hilalVisibilitySummary = String.format(getString(R.string.first_hilal_visibility_in_your_location), hilalVisibleTimeString);
        } else
            hilalVisibilitySummary = getString(R.string.sorry_calculating_hilal_visibility_not_possible_in_your_location);

        // Built only to read the sun's azimuth and altitude at each prayer time for the sky-view
        // markers; no prayer times are shown as text on this screen.
        PrayerTimesCalculator prayerTimesCalculator = new PrayerTimesCalculator(moonParams);
        // Every renderer input is narrowed from double to float.
        moonRenderer.setSunPath((float) moonParams.sunDeclination, (float) moonParams.latitude);
        moonRenderer.setSun(
                (float) moonParams.sunAzimuth,
                (float) moonParams.sunAltitude,
                (float) moonParams.sunriseAzimuth,
                (float) moonParams.sunsetAzimuth);
        // The parallactic angle is shifted by 90 degrees before it is handed to the renderer as
        // the moon's last orientation value.
        moonRenderer.setMoon(
                (float) moonEphemeris.azimuth,
                (float) moonEphemeris.topoAltitude,
                (float) moonEphemeris.topoDistance,
                (float) moonEphemeris.positionAngle,
                (float) (moonEphemeris.parallacticAngle - 90.0D));
        moonRenderer.setFajrPosition(
                (float) prayerTimesCalculator.fajr.azimuth,
                (float) prayerTimesCalculator.fajr.altitude);
        moonRenderer.setSunrisePosition(
                (float) prayerTimesCalculator.sunrise.azimuth,
                (float) prayerTimesCalculator.sunrise.altitude);
        moonRenderer.setZuhrPosition(
                (float) prayerTimesCalculator.zuhr.azimuth,
                (float) prayerTimesCalculator.zuhr.altitude);
        moonRenderer.setAsrPosition(
                (float) prayerTimesCalculator.asr.azimuth,
                (float) prayerTimesCalculator.asr.altitude);
        moonRenderer.setSunsetPosition(
                (float) prayerTimesCalculator.sunset.azimuth,
                (float) prayerTimesCalculator.sunset.altitude);
        moonRenderer.setMaghribPosition(
                (float) prayerTimesCalculator.maghrib.azimuth,
                (float) prayerTimesCalculator.maghrib.altitude);
        moonRenderer.setIshaPosition(
                (float) prayerTimesCalculator.isha.azimuth,
                (float) prayerTimesCalculator.isha.altitude);

        // True when the date lies outside the sunrise to sunset span.
        boolean isNight = !dateCalendar.after(moonParams.sunrise) || !dateCalendar.before(moonParams.sunset);
        moonRenderer.setNight(isNight);
        // Each of moonrise, transit and moonset is listed only when its hour field is set and it
        // falls on the same year and day of year as the calculation date; an event on the previous
        // or next day, or with no hour set, is left out, so the list holds zero to three entries.
        List<MoonEvent> moonEvents = new ArrayList<MoonEvent>();
        if (moonEphemeris.moonrise.isSet(Calendar.HOUR_OF_DAY) &&
                (moonEphemeris.moonrise.get(Calendar.YEAR) == moonParams.date.get(Calendar.YEAR)) &&
                (moonEphemeris.moonrise.get(Calendar.DAY_OF_YEAR) == moonParams.date.get(Calendar.DAY_OF_YEAR)))
            moonEvents.add(new MoonEvent(moonEphemeris.moonrise, MoonEvent.TYPE_MOONRISE));
        if (moonEphemeris.transit.isSet(Calendar.HOUR_OF_DAY) &&
                (moonEphemeris.transit.get(Calendar.YEAR) == moonParams.date.get(Calendar.YEAR)) &&
                (moonEphemeris.transit.get(Calendar.DAY_OF_YEAR) == moonParams.date.get(Calendar.DAY_OF_YEAR)))
            moonEvents.add(new MoonEvent(moonEphemeris.transit, MoonEvent.TYPE_TRANSIT));
        if (moonEphemeris.moonset.isSet(Calendar.HOUR_OF_DAY) &&
                (moonEphemeris.moonset.get(Calendar.YEAR) == moonParams.date.get(Calendar.YEAR)) &&
                (moonEphemeris.moonset.get(Calendar.DAY_OF_YEAR) == moonParams.date.get(Calendar.DAY_OF_YEAR)))
            moonEvents.add(new MoonEvent(moonEphemeris.moonset, MoonEvent.TYPE_MOONSET));

        // Sorts by event time through MoonEvent.compareTo. For example, a set at 09:05 and a rise
        // at 21:10 with no transit that day put the set in the first row and the rise in the
        // second, and the third row is hidden.
        Collections.sort(moonEvents);

        // Each row is shown only when the list has an entry for its index and is otherwise set to
        // GONE, so events from an earlier update do not stay on screen.
        if (moonEvents.size() > 0) {
            firstEventLayout.setVisibility(View.VISIBLE);
            firstEventText.setText(moonEvents.get(0).toString());
            firstEventIcon.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(context, moonEvents.get(0).iconRes));
        } else {
            firstEventLayout.setVisibility(View.GONE);
        }

        if (moonEvents.size() > 1) {
            secondEventLayout.setVisibility(View.VISIBLE);
            secondEventText.setText(moonEvents.get(1).toString());
            secondEventIcon.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(context, moonEvents.get(1).iconRes));
        } else {
            secondEventLayout.setVisibility(View.GONE);
        }

        if (moonEvents.size() > 2) {
            thirdEventLayout.setVisibility(View.VISIBLE);
            thirdEventText.setText(moonEvents.get(2).toString());
            thirdEventIcon.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(context, moonEvents.get(2).iconRes));
        } else {
            thirdEventLayout.setVisibility(View.GONE);
        }

        double moonIllumination = moonEphemeris.illumination;
        phaseText.setText(context.getResources().getString(getPhaseStringRes(moonEphemeris.phaseAngle)));
        // The summary is followed by a space and a tappable see-more link that opens the same
        // screen as the floating button.
        SpannableStringBuilder visibilityDescription = new SpannableStringBuilder(hilalVisibilitySummary + " ");
        SpannableString moreText = new SpannableString(getString(R.string.see_more));
        // The link is built only inside updateMoonData, which every caller passes a location, so
        // it does not repeat openHilalVisibility's location check.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent hilalIntent = new Intent(context, HilalVisibilityActivity.class);
                hilalIntent.putExtra("lastKnownAddress", lastKnownAddress);
                startActivity(hilalIntent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Keeps the default link colour from the superclass but removes the underline.
                ds.setUnderlineText(false);
            }
        };
        // SPAN_EXCLUSIVE_EXCLUSIVE covers exactly the see-more characters, so text inserted at
        // either edge is not made clickable.
        moreText.setSpan(clickableSpan, 0, moreText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        visibilityDescription.append(moreText);
        visibilitySummaryText.setText(visibilityDescription);
        // Without LinkMovementMethod the TextView would draw the span but ignore taps on it.
        visibilitySummaryText.setMovementMethod(LinkMovementMethod.getInstance());
        // The age template is filled with ageDays and ageHours, in that order.
        ageText.setText(String.format(getString(R.string.age_in_days), AngleFormatter.formatNumber(moonEphemeris.ageDays), AngleFormatter.formatNumber(moonEphemeris.ageHours)));
        // Illumination is scaled to a percentage, so for example 0.42 is shown as 42.
        illuminationText.setText(String.format(getString(R.string.illumination), AngleFormatter.formatNumber(moonIllumination * 100.0D)));
        // Azimuth is the same in both modes; only altitude, distance and the phase dates switch
        // with the topocentric flag.
        azimuthText.setText(String.format(getString(R.string.azimuth), AngleFormatter.formatAngle(context, moonEphemeris.azimuth)));
        if (topocentric) {
            altitudeText.setText(String.format(getString(R.string.altitude), AngleFormatter.formatAngle(context, moonEphemeris.topoAltitude)));
            // The distance template takes three values: the converted number, a separating space
            // and the unit label chosen in onResume.
            distanceText.setText(String.format(getString(R.string.distance), AngleFormatter.formatNumber(AngleFormatter.convertDistance(context, moonEphemeris.topoDistance)), " ", distanceUnit));
            conjunctionText.setText(String.format(getString(R.string.conjunction_date), DateFormatter.formatDateTime(context, moonEphemeris.topoConjunction, true, false, false, true, false)));
            firstQuarterText.setText(String.format(getString(R.string.first_quarter_moon_date), DateFormatter.formatDateTime(context, moonEphemeris.topoFirstQuarter, true, false, false, true, false)));
            fullMoonText.setText(String.format(getString(R.string.full_moon_date), DateFormatter.formatDateTime(context, moonEphemeris.topoFullMoon, true, false, false, true, false)));
            thirdQuarterText.setText(String.format(getString(R.string.third_quarter_moon_date), DateFormatter.formatDateTime(context, moonEphemeris.topoThirdQuarter, true, false, false, true, false)));
            nextConjunctionText.setText(String.format(getString(R.string.next_conjunction_date), DateFormatter.formatDateTime(context, moonEphemeris.topoNextConjunction, true, false, false, true, false)));
        } else {
            // Geocentric mode shows previousNewMoon and nextNewMoon as the conjunction dates, the
            // same values the sighting search above starts from.
            altitudeText.setText(String.format(getString(R.string.altitude), AngleFormatter.formatAngle(context, moonEphemeris.geoAltitude)));
            distanceText.setText(String.format(getString(R.string.distance), AngleFormatter.formatNumber(AngleFormatter.convertDistance(context, moonEphemeris.geoDistance)), " ", distanceUnit));
            conjunctionText.setText(String.format(getString(R.string.conjunction_date), DateFormatter.formatDateTime(context, moonEphemeris.previousNewMoon, true, false, false, true, false)));
            firstQuarterText.setText(String.format(getString(R.string.first_quarter_moon_date), DateFormatter.formatDateTime(context, moonEphemeris.firstQuarter, true, false, false, true, false)));
            fullMoonText.setText(String.format(getString(R.string.full_moon_date), DateFormatter.formatDateTime(context, moonEphemeris.fullMoon, true, false, false, true, false)));
            thirdQuarterText.setText(String.format(getString(R.string.third_quarter_moon_date), DateFormatter.formatDateTime(context, moonEphemeris.thirdQuarter, true, false, false, true, false)));
            nextConjunctionText.setText(String.format(getString(R.string.next_conjunction_date), DateFormatter.formatDateTime(context, moonEphemeris.nextNewMoon, true, false, false, true, false)));
        }
    }

    /**
     * Touch listener for GL View to detect tap
     */
    private boolean onGlTouch(View v, MotionEvent motionEvent) {

        // Returns the renderer's result, so the touch counts as consumed only when the renderer
        // handles it.
        return moonRenderer.handleTouch(motionEvent);
    }

    /**
     * Show and hide bottom sheet.
     */
    private void toggleBottomSheet(final View view) {

        // Acts only in the collapsed and expanded states; while the sheet is dragging or settling,
        // a tap does nothing. The 300 ms animations match those in the bottom sheet callback in
        // onCreate, so both paths leave the button, navigation bar and arrow in the same state.
        if (sheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
            sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            fab
                    .animate()
                    .scaleX(0)
                    .scaleY(0)
                    .setDuration(300)
                    .start();
            // Slides the navigation bar down by its own height, moving it fully out of its resting
            // position.
            bottomNavigation
                    .animate()
                    .translationY(bottomNavigation.getHeight())
                    .setDuration(300)
                    .start();
            // A 180-degree turn flips the arrow to point the other way while the sheet is open.
            sheetArrow
                    .animate()
                    .rotation(180)
                    .setDuration(300)
                    .start();

        } else if (sheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            fab
                    .animate()
                    .scaleX(1)
                    .scaleY(1)
                    .setDuration(300)
                    .start();
            bottomNavigation
                    .animate()
                    .translationY(0)
                    .setDuration(300)
                    .start();
            sheetArrow
                    .animate()
                    .rotation(0)
                    .setDuration(300)
                    .start();
        }
    }

    /**
     * These three hooks do nothing on this screen; its data is refreshed by onResume, the timer
     * ticks and onLocationChanged instead.
     */
    @Override
    void refreshLocation() {

    }

    @Override
    void refreshOrientation() {

    }

    @Override
    void refreshDisplay() {

    }

    @Override
    protected int getLayoutId() {

        // Lets the layout draw behind the status bar with stable insets; it runs as a side effect
        // each time the layout id is requested.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        return R.layout.activity_moon;
    }

    @Override
    int getNavigationItemId() {

        return R.id.navigation_moon;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Only view lookup and listener wiring happen here; the location, renderer and GL surface
        // are set up in onResume, which runs after onCreate.
        super.onCreate(savedInstanceState);
        container = (FrameLayout) findViewById(R.id.container);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        firstEventLayout = (LinearLayout) findViewById(R.id.layoutEventFirst);
        secondEventLayout = (LinearLayout) findViewById(R.id.layoutEventSecond);
        thirdEventLayout = (LinearLayout) findViewById(R.id.layoutEventThird);
        firstEventText = (TextView) findViewById(R.id.tvMoonEventFirst);
        firstEventIcon = (ImageView) findViewById(R.id.imgMoonEventFirst);
        secondEventText = (TextView) findViewById(R.id.tvMoonEventSecond);
        secondEventIcon = (ImageView) findViewById(R.id.imgMoonEventSecond);
        thirdEventText = (TextView) findViewById(R.id.tvMoonEventThird);
        thirdEventIcon = (ImageView) findViewById(R.id.imgMoonEventThird);
        phaseText = (TextView) findViewById(R.id.tvMoonPhase);
        visibilitySummaryText = (TextView) findViewById(R.id.tvFirstCrescentVisibilitySummary);
        sheetArrow = (ImageView) findViewById(R.id.imgSheetArrow);
        sheetArrow.setOnClickListener(view -> toggleBottomSheet(view));
        ageText = (TextView) findViewById(R.id.tvBottomSheetMoonAge);
        illuminationText = (TextView) findViewById(R.id.tvBottomSheetMoonIllumination);
        azimuthText = (TextView) findViewById(R.id.tvBottomSheetMoonAzimuth);
        altitudeText = (TextView) findViewById(R.id.tvBottomSheetMoonAltitude);
        distanceText = (TextView) findViewById(R.id.tvBottomSheetMoonDistance);
        conjunctionText = (TextView) findViewById(R.id.tvBottomSheetConjunction);
        firstQuarterText = (TextView) findViewById(R.id.tvBottomSheetFirstQuarterMoon);
        fullMoonText = (TextView) findViewById(R.id.tvBottomSheetFullMoon);
        thirdQuarterText = (TextView) findViewById(R.id.tvBottomSheetThirdQuarterMoon);
        nextConjunctionText = (TextView) findViewById(R.id.tvBottomSheetNextNewMoon);
        topocentricSwitch = (SwitchCompat) findViewById(R.id.switchTopocentric);
        // The switch is set before its listener is attached, so restoring the saved state does not
        // call onTopocentricToggled.
        topocentricSwitch.setChecked(PrayerPrefs.isTopocentric(context));
        topocentric = PrayerPrefs.isTopocentric(context);
        topocentricSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onTopocentricToggled(buttonView, isChecked));
        fab.setOnClickListener(view -> openHilalVisibility(view));
        // Dragging hides the floating button and navigation bar and flips the arrow, as opening by
        // tap does; returning to collapsed restores them. Expanded and settling states are not
        // handled here, so the open look comes from the dragging branch or from toggleBottomSheet.
        sheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                if (BottomSheetBehavior.STATE_DRAGGING == newState) {
                    fab
                            .animate()
                            .scaleX(0)
                            .scaleY(0)
                            .setDuration(300)
                            .start();
                    bottomNavigation
                            .animate()
                            .translationY(bottomNavigation.getHeight())
                            .setDuration(300)
                            .start();
                    sheetArrow
                            .animate()
                            .rotation(180)
                            .setDuration(300)
                            .start();
                } else if (BottomSheetBehavior.STATE_COLLAPSED == newState) {
                    fab
                            .animate()
                            .scaleX(1)
                            .scaleY(1)
                            .setDuration(300)
                            .start();
                    bottomNavigation
                            .animate()
                            .translationY(0)
                            .setDuration(300)
                            .start();
                    sheetArrow
                            .animate()
                            .rotation(0)
                            .setDuration(300)
                            .start();
                }
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {

            }
        });
    }

    @Override
    public void onPause() {

        // The timer is stopped first so no tick recomputes while paused, and the listener is
        // removed so location info stops arriving.
        super.onPause();
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        app.getLocationInfoNotifier().removeListener(this);
        if (container != null) {
            if (glSurface != null) {
                // The GL thread is paused before the view is detached. The view is then dropped,
                // and onResume builds a new one through setupGlView rather than resuming this one.
                glSurface.onPause();
                container.removeView(glSurface);
            }
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        // A fresh renderer on each resume pairs with the fresh GLSurfaceView created in
        // setupGlView.
        moonRenderer = new QiblahRenderer(context, QiblahRenderer.ViewMode.MOON);
        // All seven prayer-time markers are drawn with the same 0.25 alpha.
        moonRenderer.setFajrAlpha(0.25F);
        moonRenderer.setSunriseAlpha(0.25F);
        moonRenderer.setZuhrAlpha(0.25F);
        moonRenderer.setAsrAlpha(0.25F);
        moonRenderer.setSunsetAlpha(0.25F);
        moonRenderer.setMaghribAlpha(0.25F);
        moonRenderer.setIshaAlpha(0.25F);
        calculationMethod = PrayerPrefs.getCalculationMethod(context);
        asrMethod = PrayerPrefs.getAsrMethod(context);
        highLatitudeRule = PrayerPrefs.getHighLatitudeMethod(context);
        // Any units value other than imperial, including none, shows kilometres.
        distanceUnit = getString("imperial".equals(PrayerPrefs.getUnits(context)) ? R.string.unit_mi : R.string.unit_km);
        topocentric = PrayerPrefs.isTopocentric(context);
        // The listener is already attached at this point, so if the stored value differs from the
        // switch, this call runs onTopocentricToggled, which writes the same value back.
        topocentricSwitch.setChecked(topocentric);
        // There are three outcomes: without the fine location permission it is requested; with
        // location services off a settings dialog is shown; otherwise a location is taken from the
        // tracker or, failing that, from preferences.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (sensorTracker.isLocationEnabled()) {
                Location lastKnownLocation = sensorTracker.getLastLocation();
                if (lastKnownLocation != null) {
                    hideProgress();
                    currentLocation = lastKnownLocation;
                    currentLatLng = AngleFormatter.toLatLng(lastKnownLocation);
                    setupGlView();
                    // Draws once right away, and the timer below keeps the view current.
                    updateMoonData(new GregorianCalendar(), currentLocation, false);
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                        countDownTimer = null;
                    }
                    // Ticks every 1000 ms for 600000 ms, about 600 recomputations over ten
                    // minutes. onFinish does nothing, so periodic refresh stops after that until
                    // the next onResume or startLocationUpdates, though location changes still
                    // recompute.
                    countDownTimer = new CountDownTimer(600000, 1000) {
                        @Override
                        public void onTick(long l) {
                            // Ticks are skipped while the sensor tracker is stopped, which onStop
                            // does once the shared activity count reaches zero.
                            if (sensorTracker.isRunning()) {
                                GregorianCalendar gregorianCalendar = new GregorianCalendar();
                                updateMoonData(gregorianCalendar, currentLocation, false);
                            }
                        }

                        @Override
                        public void onFinish() {
                        }
                    }.start();

                } else {
                    // Falls back to the location stored in preferences.
                    lastKnownLocation = PrayerPrefs.getLastLocation(context);
                    if (lastKnownLocation == null) {
                        showProgress();
                        // With no location at all, a spinner is shown and startLocationUpdates is
                        // tried once after 15 seconds. By then onLocationChanged may have filled
                        // currentLocation; otherwise an error is shown.
                        final Runnable retry = () -> startLocationUpdates();
                        handler.postDelayed(retry, 15000L);
                    } else {
                        hideProgress();
                        currentLocation = lastKnownLocation;
                        currentLatLng = AngleFormatter.toLatLng(lastKnownLocation);
                        setupGlView();
                        updateMoonData(new GregorianCalendar(), currentLocation, false);
                        if (countDownTimer != null) {
                            countDownTimer.cancel();
                            countDownTimer = null;
                        }
                        countDownTimer = new CountDownTimer(600000, 1000) {
                            @Override
                            public void onTick(long l) {
                                if (sensorTracker.isRunning()) {
                                    GregorianCalendar gregorianCalendar = new GregorianCalendar();
                                    updateMoonData(gregorianCalendar, currentLocation, false);
                                }
                            }

                            @Override
                            public void onFinish() {
                            }
                        }.start();
                    }
                }
            } else {
                // Location services are off, so the user is offered the settings screen instead of
                // any moon data.
                DialogFactory.LocationSettingsDialog settingsDialog = DialogFactory.LocationSettingsDialog.newInstance(LOCATION_SETTINGS);
                settingsDialog.show(getSupportFragmentManager(), "location_settings_dialog");
            }
        } else {
            requestLocationPermission();
        }

        // Registered on every path, including the permission and settings branches, so an address
        // can arrive before any location is shown.
        app.getLocationInfoNotifier().addListener(this);
    }

    @Override
    public void onLocationChanged(Location location, LatLng latLng) {

        super.onLocationChanged(location, latLng);
        GregorianCalendar gregorianCalendar;
        if (currentLocation != null) {
            // A fix is applied only when it is more than 10 m from the current one or more than
            // 10000 ms newer. For example, a fix 4 m away and 3 s later returns without
            // recomputing.
            if ((location.distanceTo(currentLocation) > 10) || (location.getTime() - currentLocation.getTime() > 10000)) {
                if (lastGeocodedLocation != null) {
                    // The address is looked up again only after moving more than 1000 m from where
                    // it was last fetched. set copies the new fix into lastGeocodedLocation for the
                    // next check.
                    if (location.distanceTo(lastGeocodedLocation) > 1000) {
                        AngleFormatter.geocode(location.getLatitude(), location.getLongitude(), context, geocodeCallback);
                        lastGeocodedLocation.set(location);
                    }
                } else {
                    AngleFormatter.geocode(location.getLatitude(), location.getLongitude(), context, geocodeCallback);
                    lastGeocodedLocation = new Location(location);
                }
                // The replaced fix is kept in previousLocation before currentLocation moves on.
                previousLocation = currentLocation;
                currentLocation = location;
                currentLatLng = latLng;
                gregorianCalendar = new GregorianCalendar();
            } else {
                return;
            }
        } else {
            // The first fix is always accepted and geocoded, and it becomes the reference for the
            // 1000 m geocoding check.
            currentLocation = location;
            currentLatLng = latLng;
            AngleFormatter.geocode(currentLocation.getLatitude(), currentLocation.getLongitude(), context, geocodeCallback);
            lastGeocodedLocation = new Location(currentLocation);
            gregorianCalendar = new GregorianCalendar();
        }
        // Recomputes for the accepted fix using the current time.
        updateMoonData(gregorianCalendar, currentLocation, false);
    }

    @Override
    public void onLocationUpdated(LocationInfo locationInfo) {

        // Only the address is kept; it is read when the hilal screen is opened.
        lastKnownAddress = locationInfo.address;
    }

    @Override
    protected void showPendingDialogs() {

        super.showPendingDialogs();
        // The rationale dialog is shown once per denial, because the flag is cleared right after
        // it is shown.
        if (locationPermissionDenied) {
            PermissionHelper.PermissionRationaleDialog permissionRationaleDialog = PermissionHelper.PermissionRationaleDialog.newInstance(false, R.string.permission_rationale_location, R.string.permission_denied);
            permissionRationaleDialog.show(getSupportFragmentManager(), "dialog");
            locationPermissionDenied = false;
        }
    }

    @Override
    protected void onStart() {

        super.onStart();
        // ActivityCounter.count is shared static state: the tracker starts only when the first
        // counted activity starts (checked before incrementing) and stops only when the count
        // drops back to zero (checked after decrementing).
        if (ActivityCounter.count == 0) {
            sensorTracker.start();
        }
        ActivityCounter.increment();
    }

    @Override
    protected void onStop() {

        super.onStop();
        ActivityCounter.decrement();
        if (ActivityCounter.count == 0) {
            sensorTracker.stop();
        }
    }

    private void startLocationUpdates() {

        // Reached from the delayed retry in onResume; it hides the spinner whether or not a
        // location has arrived since.
        hideProgress();
        if (currentLocation != null) {
            // Same start-up as onResume: attach the surface, draw once, then restart the
            // ten-minute timer.
            setupGlView();
            updateMoonData(new GregorianCalendar(), currentLocation, false);
            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }
            countDownTimer = new CountDownTimer(600000, 1000) {
                @Override
                public void onTick(long l) {
                    if (sensorTracker.isRunning()) {
                        GregorianCalendar gregorianCalendar = new GregorianCalendar();
                        updateMoonData(gregorianCalendar, currentLocation, false);
                    }
                }

                @Override
                public void onFinish() {

                }
            }.start();
        } else {
            // No fix arrived during the 15-second wait, so only an error is shown and no further
            // retry is scheduled.
            DeviceSupport.showError(context, R.string.location_not_ready);
        }
    }

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    private void setupGlView() {

        // Builds a new surface on each call, because setRenderer may be called only once per
        // GLSurfaceView.
        glSurface = new GLSurfaceView(context);
        glSurface.setEGLContextClientVersion(2);
        // Places this surface above any other SurfaceView in the window, while it stays below the
        // window's regular views.
        glSurface.setZOrderMediaOverlay(true);
        // Requests 8 bits each for red, green, blue and alpha, a 16-bit depth buffer and no
        // stencil buffer, on OpenGL ES 2.0.
        glSurface.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        // The translucent format together with the alpha channel lets transparent pixels show the
        // layout behind the sky view.
        glSurface.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        glSurface.setRenderer(moonRenderer);
        glSurface.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The surface is added only if the container was found; the renderer and touch listener
        // are attached either way.
        if (container != null) {
            container.addView(glSurface);
        }

        glSurface.setOnTouchListener((view, motionEvent) -> onGlTouch(view, motionEvent));
        // No heading correction is applied on this screen.
        moonRenderer.setHeadingOffset(0F);
    }

    /**
     * A moon rise, transit or set event.
     */
    class MoonEvent
            implements Comparable {

        /**
         * Type codes from which the constructor picks the icon; any other code leaves iconRes at
         * 0.
         */
        private static final int TYPE_MOONRISE = 0;
        private static final int TYPE_TRANSIT = 1;
        private static final int TYPE_MOONSET = 2;
        int type;
        int iconRes;
        GregorianCalendar date;

        MoonEvent(GregorianCalendar gregorianCalendar, int type) {

            date = gregorianCalendar;
            this.type = type;
            switch (type) {
                case TYPE_MOONRISE:
                    iconRes = R.drawable.ic_moon_rise;
                    break;
                case TYPE_TRANSIT:
                    iconRes = R.drawable.ic_moon_transit;
                    break;
                case TYPE_MOONSET:
                    iconRes = R.drawable.ic_moon_set;
                    break;
            }
        }

        /**
         * Compare dates in order to sort events by date. Returns 0 if either date is null.
         */
        public int compareDates(MoonEvent moonEvent) {

            // An event with a null date is treated as equal to any other event, so it has no fixed
            // place in the sort.
            if ((getDate() != null) && (moonEvent.getDate() != null)) {
                return getDate().compareTo(moonEvent.getDate());
            } else {
                return 0;
            }
        }

        /**
         * Get the date of this moon event
         */
        GregorianCalendar getDate() {

            return date;
        }

        /**
         * Raw Comparable: the argument is cast to MoonEvent, so comparing with any other type
         * throws ClassCastException. The list in updateMoonData holds only MoonEvent objects.
         */
        @Override
        public int compareTo(Object o) {

            return compareDates((MoonEvent) o);
        }

        @Override
        public String toString() {

            String returnString;
            // Shows a placeholder when the hour field is unset, although updateMoonData adds only
            // events whose hour is set.
            if (date.isSet(Calendar.HOUR_OF_DAY)) {
                returnString = DateFormatter.formatTime(context, date, false, false);
            } else {
                returnString = "-- : -- : --";
            }

            return returnString;
        }
    }
}
