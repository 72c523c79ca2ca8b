/*
 * Finds a latitude nearer the equator at which fajr, isha and zuhr can all be calculated for the
 * current date, then shows the day's prayer times rebuilt from it. A tap on the find card
 * calculates times at the stored location into oBase. If fajr or isha fails there, a worker thread
 * copies oBase into oStd and either moves oStd's latitude toward the equator step by step or sets
 * it by formula when the all-year switch is on. The checked radio option then merges oBase and
 * oStd into oRes, which fills the six prayer views, with borrowed or derived times shown in
 * italic. Saving stores the high-latitude method, the option key and oStd's latitude, then closes
 * the screen.
 */
package com.galveto.visualqiblah;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.CardView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.galveto.visualqiblah.utils.AngleFormatter;
import com.galveto.visualqiblah.utils.DeviceSupport;

import java.util.GregorianCalendar;

public class NearestLatitudeActivity extends BaseActivity {
    private TextView resultsText;
    /**
     * oBase holds the times at the real location, oStd the times at the searched latitude, and
     * oRes the mix that is shown; applyOptionToResults rebuilds oRes from the other two on every
     * call.
     */
    private MoonParams oBase = new MoonParams(),oStd=new MoonParams(), oRes=new MoonParams();

    private CardView fabFindNearestLatitude;
    private LinearLayout layoutResults;
    private ProgressBar progressBar;
    private PrayerViewHorizontalSimpleNoAlarm prayerViewFajr, prayerViewSunrise, prayerViewZuhr, prayerViewAsr, prayerViewMaghrib, prayerViewIsha;

    private RadioGroup radioGroupOptions;
    private AppCompatRadioButton rbOptionReplaceMissing, rbOptionReplaceAll, rbOptionAddSubstract, rbOptionApplyNightPortions;
    private SwitchCompat switchUseForAllYearRound;

    private GregorianCalendar gc = new GregorianCalendar();

    private String prefOption;
    private Context context;
    /**
     * The night length at the real location: 24 h minus
     * sunrise-to-maghrib. Sunrise 04:00 and maghrib 22:00 give 24 h - 18 h = 6 h = 21,600,000 ms.
     */
    private double nightLengthMillis;
    /**
     * The first two values come from the first two stored calculation-method entries;
     * latitudeLimit takes the larger of them and is used only by the all-year formula.
     */
    private double latitudeLimitA, latitudeLimitB, latitudeLimit;
    private String[] latitudeLimits;
    private static void cancelDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * The OnUi helpers post a view change to the UI thread, so computeNearestLatitude and the
     * applyOptionToResults call it makes can update views from the search thread.
     */
    private void setCardEnabledOnUi(final CardView card, final boolean enabled) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                card.setEnabled(enabled);
            }
        });

    }

    private void onSaveClicked(View view) {
        saveChoice();
    }
    private void setLayoutVisibilityOnUi(final LinearLayout layout, final int visibility) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                layout.setVisibility(visibility);
            }
        });

    }

    private void setProgressVisibilityOnUi(final ProgressBar progressBar, final int visibility) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(visibility);
            }
        });
    }

    /**
     * Any change of option re-derives the shown times from the oBase and oStd values already held,
     * without searching again.
     */
    private void onOptionChanged(RadioGroup group, int checkedId) {
        applyOptionToResults();
    }

    private void setTextOnUi(final TextView textView, final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                textView.setText(text);
            }
        });

    }

    private void setAlarmTypefaceOnUi(final PrayerViewHorizontalSimpleNoAlarm pvAlarm, final int textType) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pvAlarm.setPrayerTimeTypeface(textType);
            }
        });
    }

    private void setAlarmTimeOnUi(final PrayerViewHorizontalSimpleNoAlarm pvAlarm, final GregorianCalendar gc) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pvAlarm.setPrayerTime(gc);
            }
        });
    }

    private void setAlarmEnabledOnUi(final PrayerViewHorizontalSimpleNoAlarm pvAlarm, final boolean visible) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pvAlarm.setNotificationVisible(visible);
            }
        });
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_nearest_latitude;
    }

    /**
     * Binds the views and the two card click handlers; the radio options are restored and their
     * listener is attached in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getLayoutId());

        context = this;

        // Set up the toolbar.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        resultsText = findViewById(R.id.tvResults);

        fabFindNearestLatitude = findViewById(R.id.fabFindNearestLatitude);
        // Kept local because only its click handler needs it.
        CardView fabSetNearestLatitude = findViewById(R.id.fabSetNearestLatitude);

        layoutResults = findViewById(R.id.layoutResults);
        progressBar = findViewById(R.id.progressBar);

        switchUseForAllYearRound = findViewById(R.id.switchUseNearestLatitudeForAllYearRound);
        prayerViewFajr = findViewById(R.id.prayerViewFajrHorizontalSimpleNoAlarm);
        prayerViewSunrise = findViewById(R.id.prayerViewSunriseHorizontalSimpleNoAlarm);
        prayerViewZuhr = findViewById(R.id.prayerViewZuhrHorizontalSimpleNoAlarm);
        prayerViewAsr = findViewById(R.id.prayerViewAsrHorizontalSimpleNoAlarm);
        prayerViewMaghrib = findViewById(R.id.prayerViewMaghribHorizontalSimpleNoAlarm);
        prayerViewIsha = findViewById(R.id.prayerViewIshaHorizontalSimpleNoAlarm);

        fabFindNearestLatitude.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onFindClicked(view);
            }
        });

        radioGroupOptions = findViewById(R.id.radioGroupNearestLatitudeOptions);
        rbOptionReplaceMissing = findViewById(R.id.rbNearestLatitudeOptionReplaceMissing);
        rbOptionReplaceAll = findViewById(R.id.rbNearestLatitudeOptionReplaceAll);
        rbOptionAddSubstract = findViewById(R.id.rbNearestLatitudeOptionAddSubstract);
        rbOptionApplyNightPortions = findViewById(R.id.rbNearestLatitudeOptionApplyNightPortions);

        fabSetNearestLatitude.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSaveClicked(view);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The stored method list must hold at least two entries, since entries 0 and 1 are read
        // here and again in findNearestLatitude.
        latitudeLimits = PrayerPrefs.getCalculationMethods(context);
        latitudeLimitA = DeviceSupport.parseLatitude(latitudeLimits[0]);
        latitudeLimitB = DeviceSupport.parseLatitude(latitudeLimits[1]);

        // -1 is used for an unknown stored key and matches no case below, so no option gets
        // checked.
        int optionIndex = 0;
        // Any stored latitude other than zero (north or south) is a previous result; zero shows
        // the not-calculated text.
        if(PrayerPrefs.getNearestLatitude(context) != 0) {
            resultsText.setText(String.format(context.getString(R.string.nearest_latitude_last_found), AngleFormatter.formatAngle(context, PrayerPrefs.getNearestLatitude(context))));
        } else {
            resultsText.setText(R.string.nearest_latitude_not_calculated_yet);
        }
        String option = PrayerPrefs.getNearestLatitudeOption(context);

        // These keys must match the ones saveChoice writes; a null key would throw here, since a
        // switch on a null String throws.
        switch(option) {
            case "prefNearestLatitudeOptionReplaceMissing": optionIndex = 0;break;

            case "prefNearestLatitudeOptionAddSubstract": optionIndex = 2;break;

            case "prefNearestLatitudeOptionApplyNightPortions": optionIndex = 3;break;

            case "prefNearestLatitudeOptionReplaceAll": optionIndex = 1;break;

            default: optionIndex = -1;break;
        }

        switch (optionIndex) {
            case 0: radioGroupOptions.check(rbOptionReplaceMissing.getId());
                break;
            case 1: radioGroupOptions.check(rbOptionReplaceAll.getId());
                break;
            case 2: radioGroupOptions.check(rbOptionAddSubstract.getId());
                break;
            case 3: radioGroupOptions.check(rbOptionApplyNightPortions.getId());
                break;
        }
        // Attached after the check calls above, so on the first resume restoring the saved option
        // does not run applyOptionToResults.
        radioGroupOptions.setOnCheckedChangeListener(this::onOptionChanged);
    }


    private void onFindClicked(View v) {
        findNearestLatitude();
    }

    private void findNearestLatitude() {
        Location location = PrayerPrefs.getLastLocation(context);
        if (location != null) {
            oBase.latitude = location.getLatitude();
            oBase.longitude = location.getLongitude();
            oBase.altitude = location.getAltitude();
            // Altitudes of zero or below are replaced by 0.01, so the calculation always gets a
            // positive altitude.
            if (location.getAltitude() <= 0) {
                oBase.altitude = 0.01;
            }
            oBase.fajrAngle = PrayerPrefs.getFajrAngle(context);
            oBase.ishaAngle = PrayerPrefs.getIshaAngle(context);
            oBase.setDate(gc);
            oBase.horizonCorrection = 0;
            oBase.refraction = 0.5667;

            // Only this calculation (and the search copied from it) goes without a rule; the
            // stored setting changes only when saveChoice writes "nearest_latitude".
            oBase.highLatitudeRule = "none";

            oBase.calculate(context,true, false);

            nightLengthMillis = DateUtils.DAY_IN_MILLIS - (oBase.maghrib.getTimeInMillis() - oBase.sunrise.getTimeInMillis());
            // check if validation for all the offsets are required or not
            boolean isValidationForAllOffsetsRequired = CalendarChecks.isValidTime(oBase.sunrise) &&
                    CalendarChecks.isValidTime(oBase.maghrib);

            // With real sunrise and maghrib, the add/subtract and night-portion options can anchor
            // on them, so only replace-all is disabled; without them those two options have no
            // anchor and are disabled instead.
            if(isValidationForAllOffsetsRequired) {
                radioGroupOptions.check(rbOptionReplaceMissing.getId());
                rbOptionReplaceAll.setEnabled(false);
            } else {
                radioGroupOptions.check(rbOptionReplaceMissing.getId());
                rbOptionAddSubstract.setEnabled(false);
                rbOptionApplyNightPortions.setEnabled(false);
            }

            // the search is only needed when fajr or isha cannot be calculated
            if(!CalendarChecks.isFajrValid(oBase) ||
                    !CalendarChecks.isIshaValid(oBase)) {
                // The search runs only if neither of the first two method entries is reported as
                // Umm al-Qura; otherwise the incompatibility text is shown.
                if (!DeviceSupport.isUmmAlQura(latitudeLimits[0]) &&
                        !DeviceSupport.isUmmAlQura(latitudeLimits[1])){
                    runSearchInBackground();
                } else {
                    resultsText.setText(R.string.high_latitude_umm_alqura_not_compatible);
                }
            } else {
                resultsText.setText(R.string.high_latitude_not_required);
            }
        } else {
            // Without a stored location nothing is calculated; the dialog cannot be dismissed
            // except through its OK button.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.unknown_location);
            builder.setMessage(R.string.location_not_ready);
            builder.setCancelable(false);
            builder.setNeutralButton(android.R.string.ok, (dialog, which) -> cancelDialog(dialog, which));

            builder.show();
        }
    }

    private void runSearchInBackground() {
        // The search calls calculate many times, so it runs off the UI thread. The find card is
        // disabled first, so a second tap cannot start another thread on the same oStd.
        fabFindNearestLatitude.setEnabled(false);
        new Thread(() -> computeNearestLatitude()).start();
    }

    /**
     * Starts from the real-location times and overwrites only what the checked option calls for,
     * then pushes all six times to the views and raises markers on clashing pairs.
     */
    private void applyOptionToResults() {
        // get selected radio button index
        RadioButton selectedRadioButton = (RadioButton) findViewById(radioGroupOptions.getCheckedRadioButtonId());

        // Each call starts clean, so times and italics from the option checked before do not carry
        // over.
        resetResultsToCurrent();

        // Replace-missing takes each time from oBase when it is valid and from oStd when it is
        // not, marking borrowed times in italic.
        if (selectedRadioButton.getId() == rbOptionReplaceMissing.getId()) {
            if (!CalendarChecks.isValidTime(oBase.fajr)) {
                oRes.fajr.setTimeInMillis(oStd.fajr.getTimeInMillis());
                setAlarmTypefaceOnUi(prayerViewFajr, Typeface.ITALIC);
            } else {
                oRes.fajr.setTimeInMillis(oBase.fajr.getTimeInMillis());
                setAlarmTypefaceOnUi(prayerViewFajr, Typeface.NORMAL);
            }

            if (!CalendarChecks.isValidTime(oBase.sunrise)) {
                oRes.sunrise.setTimeInMillis(oStd.sunrise.getTimeInMillis());
                setAlarmTypefaceOnUi(prayerViewSunrise, Typeface.ITALIC);
            } else {
                oRes.sunrise.setTimeInMillis(oBase.sunrise.getTimeInMillis());
                setAlarmTypefaceOnUi(prayerViewSunrise, Typeface.NORMAL);
            }

            if (!CalendarChecks.isValidTime(oBase.zuhr)) {
                oRes.zuhr.setTimeInMillis(oStd.zuhr.getTimeInMillis());
                setAlarmTypefaceOnUi(prayerViewZuhr, Typeface.ITALIC);
            } else {
                oRes.zuhr.setTimeInMillis(oBase.zuhr.getTimeInMillis());
                setAlarmTypefaceOnUi(prayerViewZuhr, Typeface.NORMAL);
            }

            if (!CalendarChecks.isValidTime(oBase.asr)) {
                oRes.asr.setTimeInMillis(oStd.asr.getTimeInMillis());
                setAlarmTypefaceOnUi(prayerViewAsr, Typeface.ITALIC);
            } else {
                oRes.asr.setTimeInMillis(oBase.asr.getTimeInMillis());
                setAlarmTypefaceOnUi(prayerViewAsr, Typeface.NORMAL);
            }

            if (!CalendarChecks.isValidTime(oBase.maghrib)) {
                oRes.maghrib.setTimeInMillis(oStd.maghrib.getTimeInMillis());
                setAlarmTypefaceOnUi(prayerViewMaghrib, Typeface.ITALIC);
            } else {
                oRes.maghrib.setTimeInMillis(oBase.maghrib.getTimeInMillis());
                setAlarmTypefaceOnUi(prayerViewMaghrib, Typeface.NORMAL);
            }

            if (CalendarChecks.isValidTime(oBase.isha)) {
                oRes.isha.setTimeInMillis(oBase.isha.getTimeInMillis());
                setAlarmTypefaceOnUi(prayerViewIsha, Typeface.NORMAL);
            } else {
                oRes.isha.setTimeInMillis(oStd.isha.getTimeInMillis());
                setAlarmTypefaceOnUi(prayerViewIsha, Typeface.ITALIC);
            }
        } else if (selectedRadioButton.getId() == rbOptionReplaceAll.getId()) {
            oRes.fajr.setTimeInMillis(oStd.fajr.getTimeInMillis());
            setAlarmTypefaceOnUi(prayerViewFajr, Typeface.ITALIC);

            oRes.sunrise.setTimeInMillis(oStd.sunrise.getTimeInMillis());
            setAlarmTypefaceOnUi(prayerViewSunrise, Typeface.ITALIC);

            if (oBase.zuhr.getTimeInMillis() != oStd.zuhr.getTimeInMillis()) {
                oRes.zuhr.setTimeInMillis(oStd.zuhr.getTimeInMillis());
                setAlarmTypefaceOnUi(prayerViewZuhr, Typeface.ITALIC);
            } else {
                oRes.zuhr.setTimeInMillis(oBase.zuhr.getTimeInMillis());
                setAlarmTypefaceOnUi(prayerViewZuhr, Typeface.NORMAL);
            }

            oRes.asr.setTimeInMillis(oStd.asr.getTimeInMillis());
            setAlarmTypefaceOnUi(prayerViewAsr, Typeface.ITALIC);

            oRes.maghrib.setTimeInMillis(oStd.maghrib.getTimeInMillis());
            setAlarmTypefaceOnUi(prayerViewMaghrib, Typeface.ITALIC);

            oRes.isha.setTimeInMillis(oStd.isha.getTimeInMillis());
            setAlarmTypefaceOnUi(prayerViewIsha, Typeface.ITALIC);
        } else if (selectedRadioButton.getId() == rbOptionAddSubstract.getId()) {
            if (CalendarChecks.isValidTime(oBase.sunrise)) {
                long fajrOffsetMillis = oStd.sunrise.getTimeInMillis() -
                        oStd.fajr.getTimeInMillis();
                oRes.fajr.setTimeInMillis(oRes.sunrise.getTimeInMillis() -
                        fajrOffsetMillis);
                setAlarmTypefaceOnUi(prayerViewFajr, Typeface.ITALIC);
            }

            if (CalendarChecks.isValidTime(oBase.maghrib)) {
                long ishaOffsetMillis = oStd.isha.getTimeInMillis() - oStd.maghrib.getTimeInMillis();
                oRes.isha.setTimeInMillis(oRes.maghrib.getTimeInMillis() + ishaOffsetMillis);
                setAlarmTypefaceOnUi(prayerViewIsha, Typeface.ITALIC);
            }
        } else if (selectedRadioButton.getId() == rbOptionApplyNightPortions.getId()) {
            // calc Night parts
            double oneNightMillis = DateUtils.DAY_IN_MILLIS - (oStd.maghrib.getTimeInMillis() -
                    oStd.sunrise.getTimeInMillis());
            // fajr
            if (CalendarChecks.isValidTime(oBase.sunrise)) {
                // The gap is scaled by the ratio of real to searched night: a 2 h fajr gap in an 8
                // h night is a quarter, so a real 6 h night gives 1.5 h before the real sunrise.
                // The cast drops any fraction of a millisecond.
                long fajrOffsetMillis = (long) ((double) (oStd.sunrise.getTimeInMillis() -
                        oStd.fajr.getTimeInMillis()) / oneNightMillis *
                        nightLengthMillis);
                oRes.fajr.setTimeInMillis(oRes.sunrise.getTimeInMillis() -
                        fajrOffsetMillis);
                setAlarmTypefaceOnUi(prayerViewFajr, Typeface.ITALIC);
            }

            if (CalendarChecks.isValidTime(oBase.maghrib)) {
                // Same scaling for isha, counted forward from the real maghrib.
                long ishaOffsetMillis = (long) ((double) (oStd.isha.getTimeInMillis() -
                        oStd.maghrib.getTimeInMillis()) / oneNightMillis *
                        nightLengthMillis);
                oRes.isha.setTimeInMillis(oRes.maghrib.getTimeInMillis() +
                        ishaOffsetMillis);
                setAlarmTypefaceOnUi(prayerViewIsha, Typeface.ITALIC);
            }
        }

        setAlarmTimeOnUi(prayerViewFajr, oRes.fajr);
        setAlarmTimeOnUi(prayerViewSunrise, oRes.sunrise);
        setAlarmTimeOnUi(prayerViewZuhr, oRes.zuhr);
        setAlarmTimeOnUi(prayerViewAsr, oRes.asr);
        setAlarmTimeOnUi(prayerViewMaghrib, oRes.maghrib);
        setAlarmTimeOnUi(prayerViewIsha, oRes.isha);

        // check if prayer definitions are clashing for next prayer
        if (oRes.isha.getTimeInMillis() - oRes.fajr.getTimeInMillis() > DateUtils.DAY_IN_MILLIS) {
            setAlarmEnabledOnUi(prayerViewFajr, true);
            setAlarmEnabledOnUi(prayerViewIsha, true);
        }

        if (oRes.zuhr.after(oRes.asr)) {
            // notify user that there is an overlapping to zuhr alarm
            setAlarmEnabledOnUi(prayerViewZuhr, true);
            setAlarmEnabledOnUi(prayerViewAsr, true);
        }

        if (oRes.asr.after(oRes.maghrib)) {
            // notify user that there is an overlapping to asr alarm
            setAlarmEnabledOnUi(prayerViewAsr, true);
            setAlarmEnabledOnUi(prayerViewMaghrib, true);
        }
    }

    /**
     * Copies every oBase time into oRes, sets normal type and hides every marker;
     * applyOptionToResults relies on this as its starting state.
     */
    private void resetResultsToCurrent() {
        oRes.fajr.setTimeInMillis(oBase.fajr.getTimeInMillis());
        setAlarmTypefaceOnUi(prayerViewFajr, Typeface.NORMAL);
        setAlarmEnabledOnUi(prayerViewFajr, false);

        oRes.sunrise.setTimeInMillis(oBase.sunrise.getTimeInMillis());
        setAlarmTypefaceOnUi(prayerViewSunrise, Typeface.NORMAL);
        setAlarmEnabledOnUi(prayerViewSunrise, false);

        oRes.zuhr.setTimeInMillis(oBase.zuhr.getTimeInMillis());
        setAlarmTypefaceOnUi(prayerViewZuhr, Typeface.NORMAL);
        setAlarmEnabledOnUi(prayerViewZuhr, false);

        oRes.asr.setTimeInMillis(oBase.asr.getTimeInMillis());
        setAlarmTypefaceOnUi(prayerViewAsr, Typeface.NORMAL);
        setAlarmEnabledOnUi(prayerViewAsr, false);

        oRes.maghrib.setTimeInMillis(oBase.maghrib.getTimeInMillis());
        setAlarmTypefaceOnUi(prayerViewMaghrib, Typeface.NORMAL);
        setAlarmEnabledOnUi(prayerViewMaghrib, false);

        oRes.isha.setTimeInMillis(oBase.isha.getTimeInMillis());
        setAlarmTypefaceOnUi(prayerViewIsha, Typeface.NORMAL);
        setAlarmEnabledOnUi(prayerViewIsha, false);
    }

    /**
     * Stores the method, the option key and oStd's latitude as found by the last search, then
     * closes the screen.
     */
    private void saveChoice() {
        PrayerPrefs.setHighLatitudeMethod(context, "nearest_latitude");

        // get selected radio button index
        RadioButton selectedRadioButton = (RadioButton) findViewById(radioGroupOptions.getCheckedRadioButtonId());

        // These keys must match the cases read back in onResume.
        if(selectedRadioButton.getId() == rbOptionReplaceMissing.getId()) {
            prefOption = "prefNearestLatitudeOptionReplaceMissing";
        } else if(selectedRadioButton.getId() == rbOptionReplaceAll.getId()) {
            prefOption = "prefNearestLatitudeOptionReplaceAll";
        } else if(selectedRadioButton.getId() == rbOptionAddSubstract.getId()) {
            prefOption = "prefNearestLatitudeOptionAddSubstract";
        } else if(selectedRadioButton.getId() == rbOptionApplyNightPortions.getId()) {
            prefOption = "prefNearestLatitudeOptionApplyNightPortions";
        }

        PrayerPrefs.setNearestLatitudeOption(context, prefOption);
        PrayerPrefs.setNearestLatitude(context, oStd.latitude);

        finish();
    }

    /**
     * Runs on the worker thread started by runSearchInBackground, so all view updates go through
     * the OnUi helpers.
     */
    private void computeNearestLatitude() {
        // copy the base parameters into the set used for the search
        oBase.copyTo(oStd);

        // The card was already disabled on the UI thread before the thread started; it is enabled
        // again only after the results are shown.
        setCardEnabledOnUi(fabFindNearestLatitude, false);
        setProgressVisibilityOnUi(progressBar, View.VISIBLE);

        // check if use for that particular location for whole year is selected
        if (switchUseForAllYearRound.isChecked()) {
            // get the highest of the two latitude limits
            if(latitudeLimitA >= latitudeLimitB) {
                latitudeLimit = latitudeLimitA;
            } else {
                latitudeLimit = latitudeLimitB;
            }

            // subtract limit from 18
            if(oStd.latitude > 0) {
                // With a limit of 15 this gives 18 - 15 + 48.564 = 51.564; a southern location
                // gets -48.564 - 3 = -51.564, the mirror value.
                oStd.latitude = 18 - latitudeLimit + 48.564;
            } else {
                oStd.latitude = -48.564 - (18 - latitudeLimit);
            }

            // One calculation at the formula latitude, with no validity check afterwards.
            oStd.calculate(context,true, false);
        } else {
            // move towards the equator in ever smaller steps until all times can be calculated
            int numCycle = 0;
            // Five passes with steps of 1, 0.1, 0.01, 0.001 and 0.0001 degrees refine the first
            // latitude at which all three times are valid.
            for (; numCycle > -5; numCycle--) {

                while (!CalendarChecks.isFajrValid(oStd) ||
                        !CalendarChecks.isIshaValid(oStd) ||
                        !CalendarChecks.isZuhrValid(oStd)) {

                    // Positive latitudes step down and zero or negative ones step up, so the
                    // search always heads toward the equator.
                    if(oStd.latitude > 0) {
                        oStd.latitude -= Math.pow(10, numCycle);
                    } else {
                        oStd.latitude += Math.pow(10, numCycle);
                    }

                    oStd.calculate(context,true, false);
                }

                // Except after the last pass, one step is undone so the next, ten times finer pass
                // starts just outside the valid range: valid first at 65.0 goes back to 66.0, then
                // 0.1 steps find, say, 65.7. The last pass keeps its valid latitude.
                if (numCycle > -4) {
                    if (oStd.latitude > 0) {
                        oStd.latitude += Math.pow(10, numCycle);
                    } else {
                        oStd.latitude -= Math.pow(10, numCycle);
                    }
                    oStd.calculate(context,true, false);
                }
            }
        }

        // The result text goes through setTextOnUi because this runs off the UI thread.
        setLayoutVisibilityOnUi(layoutResults, View.VISIBLE);
        setTextOnUi(resultsText,
                String.format(context.getString(R.string.nearest_latitude_result), AngleFormatter.formatAngle(context, oStd.latitude)));



        // Builds oRes from the fresh oStd; its view changes are posted through the OnUi helpers.
        applyOptionToResults();

        setProgressVisibilityOnUi(progressBar, View.INVISIBLE);
        setCardEnabledOnUi(fabFindNearestLatitude, true);
    }
}
