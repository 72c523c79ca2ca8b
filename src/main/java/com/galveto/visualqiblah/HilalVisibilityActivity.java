/*
 * Shows when the new crescent should first be visible at the device's last saved location. On each
 * resume, or when a date is picked, updateHilalVisibility does the work. It feeds the location and
 * the stored temperature and pressure into MoonParams, finds the surrounding new moons with
 * MoonEphemeris, and builds AstroResult objects for the conjunction day and the two days after it.
 * Those results fill a vertical timeline of up to four TimeLineView rows, and each day row is
 * paired with a MoonViewingTimesAdjustmentView detail card that a click on the row highlights.
 * Address updates arrive through LocationInfoListener only between onResume and onPause, and
 * picking another date is offered only to pro users.
 */
package com.galveto.visualqiblah;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.galveto.visualqiblah.location.listeners.LocationInfoListener;
import com.galveto.visualqiblah.utils.AngleFormatter;
import com.galveto.visualqiblah.utils.DialogFactory;

import java.util.GregorianCalendar;

public class HilalVisibilityActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener, LocationInfoListener {

    /**
     * Shows the address, first from the launching intent's extra and later from location updates.
     */
    private TextView locationView;
    /**
     * Top timeline row for the new moon itself; the three rows below it are the conjunction day
     * and the two days after it, each linked to the detail card of the same day.
     */
    private TimeLineView conjunctionEventTimeLine;
    private TimeLineView conjunctionDayTimeLine;
    private TimeLineView conjunctionDayPlusOneTimeLine;
    private TimeLineView conjunctionDayPlusTwoTimeLine;
    private MoonViewingTimesAdjustmentView conjunctionDayView;
    private MoonViewingTimesAdjustmentView conjunctionDayPlusOneView;
    private MoonViewingTimesAdjustmentView conjunctionDayPlusTwoView;
    private TextView summaryView;
    private TextView coordinatesView;
    /**
     * Set in onCreate and used to build the store link in the share text.
     */
    private String packageName;


    /**
     * Shared negative-button handler; it only cancels the dialog.
     */
    private static void cancelDialog(DialogInterface d, int which) {
        d.cancel();
    }

    /**
     * Non-pro users get a purchase prompt instead of the picker: yes starts the in-app purchase
     * and cancel just closes the prompt.
     */
    private void showDatePicker(View view) {

        if (!isPro()) {

            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);

            alertBuilder.setTitle(R.string.confirm_purchase);
            alertBuilder.setMessage(R.string.miqat_pro_desc);
            alertBuilder.setPositiveButton(android.R.string.yes, (d, which) ->
                    purchaseProVersion(d, which));
            alertBuilder.setNegativeButton(android.R.string.cancel, (d, which) -> cancelDialog(d, which));
            alertBuilder.show();

        } else {

            DialogFactory.DatePickerFragment fragment = new DialogFactory.DatePickerFragment();
            fragment.show(getSupportFragmentManager(), "datePicker");
        }
    }

    /**
     * Finds the first evening the crescent is visible after the most recent new moon. If that
     * evening is already past the reference time, it switches to the next new moon.
     * simulated makes the passed calendar the reference time instead of the clock.
     */
    private void updateHilalVisibility(GregorianCalendar calendar, Location location, boolean simulated) {

        // All inputs are set before calculate runs, and the ephemeris below reads them back
        // through moonParams.
        MoonParams moonParams = new MoonParams();
        moonParams.latitude = location.getLatitude();
        moonParams.longitude = location.getLongitude();
        moonParams.altitude = location.getAltitude();
        // A zero or negative altitude from the fix is replaced by 0.01, so the calculation always
        // gets a positive height; for example, a fix reporting -3 m is treated as 0.01.
        if (location.getAltitude() <= 0.0) moonParams.altitude = 0.01;

        moonParams.temperature = PrayerPrefs.getTemperature(context);
        moonParams.pressure = PrayerPrefs.getPressure(context);

        moonParams.setDate(calendar);
        // Horizon correction and refraction are fixed here rather than read from preferences.
        moonParams.horizonCorrection = 0.0;
        moonParams.refraction = 0.5667;
        moonParams.calculate(context, true, false);

        MoonEphemeris me = new MoonEphemeris(moonParams);
        me.calculate();
        // After this call, me.previousNewMoon and me.nextNewMoon are read below to anchor the
        // three evenings.
        me.findConjunctions(moonParams.julianDay, moonParams.timeZone);

        // One result per evening: the conjunction day (offset 0) and the next two days, all
        // counted from the previous new moon.
        AstroResult astroResult = new AstroResult(context, moonParams, me.previousNewMoon, 0);
        AstroResult astroResult_plusOneDay = new AstroResult(context, moonParams, me.previousNewMoon, 1);
        AstroResult astroResult_plusTwoDays = new AstroResult(context, moonParams, me.previousNewMoon, 2);

        boolean hilalCalculable = AstroResult.isCalculable(astroResult, astroResult_plusOneDay, astroResult_plusTwoDays);

        // Placeholder that is only read once a visibility date has been calculated.
        GregorianCalendar conjunctionEventDate = new GregorianCalendar();

        if (hilalCalculable) {

            conjunctionEventDate = AstroResult.getFirstVisibilityDate(astroResult, astroResult_plusOneDay,
                    astroResult_plusTwoDays);

            // Reference time: the picked date at local midnight when simulated, otherwise the
            // clock.
            GregorianCalendar d = new GregorianCalendar();
            d.setTimeInMillis(simulated ? calendar.getTimeInMillis() : System.currentTimeMillis());

            // If the first visible evening for the previous new moon is already behind the
            // reference time, all three results are rebuilt for the next new moon. For example,
            // with a reference of the 20th and first visibility on the 12th, the view moves to the
            // coming new moon; with first visibility on the 22nd it stays.
            if (d.getTimeInMillis() > conjunctionEventDate.getTimeInMillis()) {

                astroResult = new AstroResult(context, moonParams, me.nextNewMoon, 0);
                astroResult_plusOneDay =
                        new AstroResult(context, moonParams, me.nextNewMoon, 1);
                astroResult_plusTwoDays =
                        new AstroResult(context, moonParams, me.nextNewMoon, 2);

                // Calculability is checked again because the next month's evenings can give a
                // different answer, and that answer decides the branch below.
                hilalCalculable =
                        AstroResult.isCalculable(astroResult, astroResult_plusOneDay, astroResult_plusTwoDays);

                conjunctionEventDate =
                        AstroResult.getFirstVisibilityDate(astroResult, astroResult_plusOneDay, astroResult_plusTwoDays);

                // The top row shows whichever new moon the three results were built from.
                conjunctionEventTimeLine.setDate(me.nextNewMoon);

            } else {

                conjunctionEventTimeLine.setDate(me.previousNewMoon);
            }
        }

        // Either the timeline rows and cards are filled from the chosen month's results, or the
        // rows are hidden and an apology is shown.
        if (hilalCalculable) {

            conjunctionEventTimeLine.setVisibility(View.VISIBLE);
            conjunctionDayTimeLine.setVisibility(View.VISIBLE);
            conjunctionDayView.setVisibility(View.VISIBLE);
            conjunctionEventTimeLine.setTitle(context.getString(R.string.conjunction));
            conjunctionEventTimeLine.setDescription(context.getString(R.string.birth_of_new_moon));
            conjunctionEventTimeLine.setImage(R.drawable.ic_moon_new);
            conjunctionEventTimeLine.setFirst(true);

            conjunctionEventTimeLine.setSeeMoreVisibility(View.GONE);

            String dateStr = DateFormatter.formatDateTime(context, conjunctionEventDate, true,
                    true, false, true, true);

            // The formatted first-visibility date is inserted into a localized sentence for the
            // summary.
            dateStr = String.format(context.getString(R.string.first_hilal_visibility_in_your_location), dateStr);
            summaryView.setText(dateStr);

            conjunctionDayTimeLine.setDate(astroResult.bestTime);
            conjunctionDayTimeLine.setTitle(
                    astroResult.visible ? context.getString(R.string.moon_visible) :
                    context.getString(R.string.moon_not_visible));
            conjunctionDayTimeLine.setDescription(astroResult.description);
            conjunctionDayTimeLine.setImage(astroResult.imageResId);
            // Links this row to its detail card so that focusConjunctionDay can highlight it.
            conjunctionDayTimeLine.setFocusView(conjunctionDayView);
            conjunctionDayTimeLine.setOnClickListener(this::focusConjunctionDay);

            // The detail card gets every figure of the evening's result and shows them in full
            // below the timeline.
            conjunctionDayView.setYallop(astroResult);
            conjunctionDayView.setMoonViewingDate(astroResult.bestTime);
            conjunctionDayView.setNewMoon(me.nextNewMoon);
            conjunctionDayView.setSunMoonTimes(astroResult.sunset, astroResult.moonset);
            conjunctionDayView.setBestTime(astroResult.bestTime);
            conjunctionDayView.setLag(astroResult.lag);
            conjunctionDayView.setElongation(astroResult.elongation);
            conjunctionDayView.setAge(astroResult.age);
            conjunctionDayView.setWidth(astroResult.width);
            conjunctionDayView.setAltitude(astroResult.altitude);
            conjunctionDayView.setAzimuth(astroResult.azimuth);
            conjunctionDayView.setResult(astroResult.description + ".");
            conjunctionDayView.setImage(astroResult.imageResId);

            // At or below 0.216 the next evening is added; above it the timeline ends on the
            // conjunction day. For example, a qValue of 0.1 shows the plus-one row and card, while
            // 0.5 hides both later rows and cards.
            if (astroResult.qValue <= 0.216) {

                conjunctionDayTimeLine.setLast(false);
                conjunctionDayPlusOneTimeLine.setVisibility(View.VISIBLE);
                conjunctionDayPlusOneTimeLine.setDate(astroResult_plusOneDay.bestTime);
                conjunctionDayPlusOneTimeLine.setTitle(astroResult_plusOneDay.visible ? context.getString(R.string.moon_visible) : context.getString(R.string.moon_not_visible));
                conjunctionDayPlusOneTimeLine.setDescription(astroResult_plusOneDay.description);
                conjunctionDayPlusOneTimeLine.setImage(astroResult_plusOneDay.imageResId);

                conjunctionDayPlusOneTimeLine.setFocusView(conjunctionDayPlusOneView);
                conjunctionDayPlusOneTimeLine.setOnClickListener(this::focusConjunctionDayPlusOne);

                conjunctionDayPlusOneView.setVisibility(View.VISIBLE);
                conjunctionDayPlusOneView.setYallop(astroResult_plusOneDay);
                conjunctionDayPlusOneView.setMoonViewingDate(astroResult_plusOneDay.bestTime);
                conjunctionDayPlusOneView.setNewMoon(me.nextNewMoon);
                conjunctionDayPlusOneView.setSunMoonTimes(astroResult_plusOneDay.sunset, astroResult_plusOneDay.moonset);
                conjunctionDayPlusOneView.setBestTime(astroResult_plusOneDay.bestTime);
                conjunctionDayPlusOneView.setLag(astroResult_plusOneDay.lag);
                conjunctionDayPlusOneView.setElongation(astroResult_plusOneDay.elongation);
                conjunctionDayPlusOneView.setAge(astroResult_plusOneDay.age);
                conjunctionDayPlusOneView.setWidth(astroResult_plusOneDay.width);
                conjunctionDayPlusOneView.setAltitude(astroResult_plusOneDay.altitude);
                conjunctionDayPlusOneView.setAzimuth(astroResult_plusOneDay.azimuth);
                conjunctionDayPlusOneView.setResult(astroResult_plusOneDay.description + ".");
                conjunctionDayPlusOneView.setImage(astroResult_plusOneDay.imageResId);

            } else {

                // setLast marks which visible row closes the timeline.
                conjunctionEventTimeLine.setLast(false);
                conjunctionDayTimeLine.setLast(true);
                conjunctionDayPlusOneTimeLine.setVisibility(View.GONE);
                conjunctionDayPlusTwoTimeLine.setVisibility(View.GONE);
                conjunctionDayPlusOneView.setVisibility(View.GONE);
                conjunctionDayPlusTwoView.setVisibility(View.GONE);
            }

            // The same threshold is applied to the next evening: at or below 0.216 the third
            // evening is added and becomes the last row.
            if (astroResult_plusOneDay.qValue <= 0.216) {

                conjunctionDayPlusTwoTimeLine.setVisibility(View.VISIBLE);
                conjunctionDayPlusTwoTimeLine.setDate(astroResult_plusTwoDays.bestTime);
                conjunctionDayPlusTwoTimeLine.setTitle(astroResult_plusTwoDays.visible ? context.getString(R.string.moon_visible) : context.getString(R.string.moon_not_visible));
                conjunctionDayPlusTwoTimeLine.setDescription(astroResult_plusTwoDays.description);
                conjunctionDayPlusTwoTimeLine.setImage(astroResult_plusTwoDays.imageResId);

                conjunctionDayPlusTwoTimeLine.setFocusView(conjunctionDayPlusTwoView);
                conjunctionDayPlusTwoTimeLine.setOnClickListener(this::focusConjunctionDayPlusTwo);

                conjunctionEventTimeLine.setLast(false);
                conjunctionDayPlusOneTimeLine.setLast(false);
                conjunctionDayPlusTwoTimeLine.setLast(true);

                conjunctionDayPlusTwoView.setVisibility(View.VISIBLE);
                conjunctionDayPlusTwoView.setYallop(astroResult_plusTwoDays);
                conjunctionDayPlusTwoView.setMoonViewingDate(astroResult_plusTwoDays.bestTime);
                conjunctionDayPlusTwoView.setNewMoon(me.nextNewMoon);
                conjunctionDayPlusTwoView.setSunMoonTimes(astroResult_plusTwoDays.sunset, astroResult_plusTwoDays.moonset);
                conjunctionDayPlusTwoView.setBestTime(astroResult_plusTwoDays.bestTime);
                conjunctionDayPlusTwoView.setLag(astroResult_plusTwoDays.lag);
                conjunctionDayPlusTwoView.setElongation(astroResult_plusTwoDays.elongation);
                conjunctionDayPlusTwoView.setAge(astroResult_plusTwoDays.age);
                conjunctionDayPlusTwoView.setWidth(astroResult_plusTwoDays.width);
                conjunctionDayPlusTwoView.setAltitude(astroResult_plusTwoDays.altitude);
                conjunctionDayPlusTwoView.setAzimuth(astroResult_plusTwoDays.azimuth);
                conjunctionDayPlusTwoView.setResult(astroResult_plusTwoDays.description + ".");
                conjunctionDayPlusTwoView.setImage(astroResult_plusTwoDays.imageResId);
                // Returns early so that the final statement, which hides the plus-two card, is
                // skipped on this path only.
                return;

            } else {

                // Otherwise the plus-one row closes the timeline and the third row is hidden.
                conjunctionEventTimeLine.setLast(false);
                conjunctionDayPlusOneTimeLine.setLast(true);
                conjunctionDayPlusTwoTimeLine.setVisibility(View.GONE);
            }

        } else {

            // With no calculable evening, the rows and cards are hidden and only the summary text
            // remains.
            summaryView.setText(context.getString(R.string.sorry_calculating_hilal_visibility_not_possible_in_your_location));
            conjunctionEventTimeLine.setVisibility(View.GONE);
            conjunctionEventTimeLine.setLast(true);
            conjunctionDayTimeLine.setVisibility(View.GONE);
            conjunctionDayPlusOneTimeLine.setVisibility(View.GONE);
            conjunctionDayPlusTwoTimeLine.setVisibility(View.GONE);
            conjunctionDayView.setVisibility(View.GONE);
            conjunctionDayPlusOneView.setVisibility(View.GONE);
        }

        // Reached on every path except the early return above, so the plus-two card stays hidden
        // unless it was just filled.
        conjunctionDayPlusTwoView.setVisibility(View.GONE);
    }

    /**
     * Ignores the dialog arguments and starts the in-app purchase of the pro product.
     */
    private void purchaseProVersion(DialogInterface d, int which) {
        purchase("visual_qiblah_pro", "inapp");
    }

    /**
     * Highlights the card that updateHilalVisibility linked to this row through setFocusView; the
     * click listener is set only together with that link.
     */
    private void focusConjunctionDayPlusTwo(View view) {
        conjunctionDayPlusTwoTimeLine.getFocusView().highlight();
    }

    /**
     * Used by the no-location dialog: it cancels the dialog and closes the activity, since there
     * is nothing to calculate.
     */
    private void closeOnDismiss(DialogInterface d, int which) {
        d.cancel();
        finish();
    }

    /**
     * Same as above, for the plus-one row and its card.
     */
    private void focusConjunctionDayPlusOne(View view) {
        conjunctionDayPlusOneTimeLine.getFocusView().highlight();
    }

    private void focusConjunctionDay(View view) {
        conjunctionDayTimeLine.getFocusView().highlight();
    }

    /**
     * Runs only while the listener is registered, between onResume and onPause; replaces the
     * address taken from the intent extra.
     */
    @Override
    public void onLocationUpdated(LocationInfo locationInfo) {
        locationView.setText(String.format(context.getString(R.string.location_is), locationInfo.address));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_hilal_visibility;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(getLayoutId());
        // The optional lastKnownAddress extra sets the initial address; missing extras or a null
        // value give an empty label.
        Bundle b = getIntent().getExtras();
        String customAddress = "";

        if (b != null) {

            String userAddress = b.getString("lastKnownAddress");
            customAddress = userAddress != null ? userAddress : "";
        }

        packageName = getApplicationContext().getPackageName();

        setSupportActionBar(findViewById(R.id.toolbar));

        summaryView = (TextView) findViewById(R.id.tvVisibilitySummaryTitle);

        conjunctionDayView = (MoonViewingTimesAdjustmentView) findViewById(R.id.viewConjunctionDay);

        conjunctionDayPlusOneView = (MoonViewingTimesAdjustmentView) findViewById(
                R.id.viewConjunctionDayPlusOne);

        conjunctionDayPlusTwoView = (MoonViewingTimesAdjustmentView) findViewById(
                R.id.viewConjunctionDayPlusTwo);

        conjunctionEventTimeLine =
                (TimeLineView) findViewById(R.id.timeLineViewConjunctionEvent);

        conjunctionDayTimeLine =
                (TimeLineView) findViewById(R.id.viewTimeLineConjunctionDay);

        conjunctionDayPlusOneTimeLine =
                (TimeLineView) findViewById(R.id.viewTimeLineConjunctionDayPlusOne);

        conjunctionDayPlusTwoTimeLine =
                (TimeLineView) findViewById(R.id.viewTimeLineConjunctionDayPlusTwo);

        CardView fabChooseDate = (CardView) findViewById(R.id.fabChooseDate);
        // The date button goes through showDatePicker, which checks pro status first.
        fabChooseDate.setOnClickListener(this::showDatePicker);

        TextView disclaimer = (TextView) findViewById(R.id.tvDisclaimer);
        locationView = (TextView) findViewById(R.id.tvLocation);
        coordinatesView = (TextView) findViewById(R.id.tvCoordinates);

        locationView.setText(customAddress);

        // The disclaimer is built from two note parts with a clickable share word between them.
        final String FIRST_NOTE_PART = context.getString(R.string.hilal_visibility_note_part_1);
        String LAST_NOTE_PART = context.getString(R.string.hilal_visibility_note_part_2);

        SpannableStringBuilder finalNote = new SpannableStringBuilder(FIRST_NOTE_PART + " ");

        SpannableString clickableShareHilalAppText = new SpannableString(
                context.getString(R.string.share_small_letter) + " ");

        // The span covers the whole share word, including its trailing space.
        clickableShareHilalAppText.setSpan(new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                // Plain-text share with the app name as the subject and a store link built from
                // this package's name, offered through the system chooser.
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT,
                        getApplicationContext().getResources().getString(R.string.app_name));

                sharingIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.install_miqat) +
                        context.getString(R.string.colon) +
                        context.getString(R.string.app_slogan)
                        + " " + Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));

                sharingIntent.setType("text/plain");

                Activity activity = HilalVisibilityActivity.this;

                activity.startActivity(Intent.createChooser(sharingIntent,
                        activity.getResources().getString(R.string.share_desc)));
            }

            @Override
            public void updateDrawState(TextPaint ds) {

                super.updateDrawState(ds);
                // Keeps the link colour but drops the default underline.
                ds.setUnderlineText(false);
            }
        }, 0, clickableShareHilalAppText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        finalNote.append(clickableShareHilalAppText);
        finalNote.append(LAST_NOTE_PART);

        disclaimer.setText(finalNote);
        // LinkMovementMethod makes the ClickableSpan respond to taps; without it the disclaimer
        // text is static.
        disclaimer.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

        // The picked date at local midnight; the month is zero-based for both DatePicker and
        // GregorianCalendar, so it passes through unchanged.
        GregorianCalendar calendar = new GregorianCalendar(year, monthOfYear, dayOfMonth);

        Location location = PrayerPrefs.getLastLocation(context);

        // With no saved location, the picked date is ignored.
        if (location != null) {
            // simulated is true, so the picked date rather than the clock decides which new moon
            // is shown.
            updateHilalVisibility(calendar, location, true);
        }
    }

    @Override
    public void onPause() {

        super.onPause();
        // Pairs with addListener in onResume, so address updates stop while the activity is not in
        // front.
        app.getLocationInfoNotifier().removeListener(this);
    }

    @Override
    protected void onResume() {

        super.onResume();
        app.getLocationInfoNotifier().addListener(this);

        Location location = PrayerPrefs.getLastLocation(context);

        if (location != null) {

            AngleFormatter.formatCoordinates(location.getLatitude(),
                    location.getLongitude(), context, coordinatesView);

            // Each resume recalculates for the current time, which replaces any result from a
            // picked date.
            updateHilalVisibility(new GregorianCalendar(), location, false);

        } else {

            // Without a saved location there is nothing to show; the dialog can only be closed
            // with OK, which also finishes the activity.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            builder.setTitle(R.string.unknown_location);
            builder.setMessage(R.string.location_not_ready);
            builder.setCancelable(false);
            builder.setNeutralButton(android.R.string.ok, (d, which) ->
                    closeOnDismiss(d, which));

            builder.show();
        }
    }

}
