/*
 * Shows today's prayer times for the device's position, a countdown donut to the next prayer, and
 * the height, temperature and pressure that feed the calculation. In onResume a position comes
 * from the tracker's last fix, then from the location saved in PrayerPrefs, then from a search
 * with a 15000 ms timeout. Later positions come through onLocationChanged. Each accepted position
 * is stored in currentLocation and goes through updateEnvironmentData, which fills the height,
 * temperature and pressure fields and calls calculatePrayers, which hands its result to
 * showPrayerTimes. Addresses reach onLocationUpdated while the listener is registered, from
 * onResume to onPause, and can lead once to a country settings prompt.
 */
package com.galveto.visualqiblah;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galveto.visualqiblah.utils.AngleFormatter;
import com.galveto.visualqiblah.utils.CountryLookup;
import com.galveto.visualqiblah.utils.DeviceSupport;
import com.galveto.visualqiblah.utils.DialogFactory.LocationSettingsDialog;
import com.galveto.visualqiblah.utils.PermissionHelper;
import com.galveto.visualqiblah.location.listeners.LocationInfoListener;
import com.galveto.visualqiblah.services.AlarmReceiver;
import com.google.android.gms.maps.model.LatLng;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * fab, sheetBehavior, sensorTracker, currentLocation, height, temperature, pressure and the other
 * fields not declared here are inherited and shared with the base screen's logic.
 */
public class PrayersNextActivity extends BaseNavigationActivity implements
        NavigationView.OnNavigationItemSelectedListener, LocationInfoListener {

    /**
     * Each flag is set when its dialog opens and cleared by that dialog's button handler, so
     * repeated onResume passes or recalculations never stack a second copy of the same open
     * dialog.
     */
    private volatile boolean timeZoneWarningShown = false;
    private volatile boolean highLatitudeWarningShown = false;
    private volatile boolean settingsPromptShown = false;
    /**
     * Used here only for its location client: built in onCreate, connected in onResume and
     * disconnected in onPause.
     */
    private final AlarmReceiver alarmReceiver = new AlarmReceiver();
    /**
     * The six main rows get a time, an adjustment, a status colour and a naturality; the three
     * simple rows below get only a time.
     */
    private PrayerView fajrView;
    private PrayerView sunriseView;
    private PrayerView zuhrView;
    private PrayerView asrView;
    private PrayerView maghribView;
    private PrayerView ishaView;
    private PrayerViewHorizontalSimple duhaView;
    private PrayerViewHorizontalSimple midnightView;
    private PrayerViewHorizontalSimple qiyamView;
    /**
     * Replaced on every showPrayerTimes and cancelled in onPause; the old one is always cancelled
     * before a new one is made, so at most one ticks.
     */
    private CountDownTimer countdownTimer;
    private LinearLayout environmentLayout;
    private LinearLayout locationAccuracyLayout;
    private ImageView backgroundImage;
    private TextView locationText;
    private TextView locationAccuracyText;
    private TextView nextPrayerText;
    private TextView heightText;
    private TextView temperatureText;
    private TextView pressureText;
    private ImageView sheetArrow;
    private DonutProgress donutProgress;
    @Override
    protected int getLayoutId() {
        // Besides naming the layout, this asks for stable layout insets on the decor view, so the
        // content does not jump when system bars show or hide.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        return R.layout.activity_prayers_next;
    }

    @Override
    int getNavigationItemId() {
        return R.id.navigation_prayers_next;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        backgroundImage = (ImageView) findViewById(R.id.img_material_background);
        locationText = (TextView) findViewById(R.id.tvLocation);
        locationAccuracyLayout = (LinearLayout) findViewById(R.id.layoutLocationAccuracy);
        environmentLayout = (LinearLayout) findViewById(R.id.layoutEnvironmentData);
        locationAccuracyText = (TextView) findViewById(R.id.tvLocationAccuracy);
        // Shows zero until a fix arrives; every later text uses the "±accuracy" form.
        locationAccuracyText.setText(String.format("%s %s", "0", getString(R.string.meter)));
        heightText = (TextView) findViewById(R.id.tvHeight);
        temperatureText = (TextView) findViewById(R.id.tvTemperature);
        pressureText = (TextView) findViewById(R.id.tvPressure);
        nextPrayerText = (TextView) findViewById(R.id.tvNextPrayerNameTime);
        donutProgress = (DonutProgress) findViewById(R.id.donut_progress);

        sheetArrow = (ImageView) findViewById(R.id.imgSheetArrow);
        // A tap toggles the sheet; the callback below plays the same animations when the sheet is
        // dragged instead.
        sheetArrow.setOnClickListener(this::togglePrayerSheet);

        fab.setOnClickListener(this::openAdvancedCalculations);

        // The client has to exist before onResume connects it.
        alarmReceiver.buildLocationClient(this);

        fajrView = (PrayerView) findViewById(R.id.prayerViewFajrLess);
        sunriseView = (PrayerView) findViewById(R.id.prayerViewSunriseLess);
        zuhrView = (PrayerView) findViewById(R.id.prayerViewZuhrLess);
        asrView = (PrayerView) findViewById(R.id.prayerViewAsrLess);
        maghribView = (PrayerView) findViewById(R.id.prayerViewMaghribLess);
        ishaView = (PrayerView) findViewById(R.id.prayerViewIshaLess);

        duhaView = (PrayerViewHorizontalSimple) findViewById(R.id.prayerViewDuhaHorizontalSimple);
        midnightView = (PrayerViewHorizontalSimple) findViewById(R.id.prayerViewMidnightHorizontalSimple);
        qiyamView = (PrayerViewHorizontalSimple) findViewById(R.id.prayerViewQiyamHorizontalSimple);

        // Assigned before the callback because both the callback and togglePrayerSheet slide this
        // bar by its own height.
        bottomNavigation = (BottomNavigationView) findViewById(R.id.navigation);

        // Dragging hides the fab and navigation and turns the arrow as soon as the drag starts;
        // collapsing restores them. An expanded state reached by dragging keeps the hidden look
        // set when the drag began.
        sheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
            }

            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                if (BottomSheetBehavior.STATE_DRAGGING == newState) {
                    fab.animate().scaleX(0).scaleY(0).setDuration(300).start();
                    // Translating by its full height moves the bar just below its resting place,
                    // out of view.
                    bottomNavigation.animate().translationY(bottomNavigation.getHeight()).setDuration(300).start();
                    sheetArrow.animate().rotation(180).setDuration(300).start();
                } else if (BottomSheetBehavior.STATE_COLLAPSED == newState) {
                    fab.animate().scaleX(1).scaleY(1).setDuration(300).start();
                    bottomNavigation.animate().translationY(0).setDuration(300).start();
                    sheetArrow.animate().rotation(0).setDuration(300).start();
                }
            }
        });

    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelled so onFinish cannot run updateEnvironmentData while the screen is paused;
        // onResume's recalculation starts a new timer.
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        // Address updates stop while paused; onResume registers the listener again at its end.
        app.getLocationInfoNotifier().removeListener(this);
        // onResume connects the client again.
        alarmReceiver.disconnectClient();
    }

    /**
     * Left empty, as are onLocationDisabled and refreshOrientation: this screen takes positions
     * through onResume and onLocationChanged and shows no orientation.
     */
    @Override
    void refreshLocation() {

    }

    @Override
    void onLocationDisabled() {

    }

    @Override
    void refreshOrientation() {

    }

    @Override
    public void onResume() {
        super.onResume();

        // Returning here skips the client connection, the location lookup and the listener
        // registration; they happen on a later onResume, once isShowAssistant is false.
        if (PrayerPrefs.isShowAssistant(context)) {
            startActivity(new Intent(getApplicationContext(), AssistantActivity.class));
            return;
        }

        // Automatic time or automatic zone being off is enough to warn, unless the user ticked
        // "don't ask again" before.
        if (!DateFormatter.isAutoTimeEnabled(context) || !DateFormatter.isAutoTimeZoneEnabled(context)) {

            if (!PrayerPrefs.isTimeZoneWarningHidden(context)) {
                showTimeZoneWarning();
            }

        }

        // Connected before any lookup below; onPause disconnects it.
        alarmReceiver.connectClient();

        // Without fine location permission no position is looked up on this pass; a later denial
        // is shown by showPendingDialogs.
        if (android.support.v4.app.ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestLocationPermission();
        } else {
            if (sensorTracker.isLocationEnabled()) {

                Location cachedCurrentLocation = sensorTracker.getLastLocation();

                // A fix already held by the tracker wins over the saved location and over a new
                // search.
                if (cachedCurrentLocation != null) {

                    // A fix is already in hand, so any search in progress is ended.
                    cancelLocationSearch();

                    currentLocation = cachedCurrentLocation;
                    currentLatLng = AngleFormatter.toLatLng(currentLocation);
                    AngleFormatter.geocode(currentLocation.getLatitude(),
                            currentLocation.getLongitude(), context, geocodeCallback);
                    // A separate copy, so onLocationChanged can measure its 1000 m re-geocode
                    // distance from this point.
                    lastGeocodedLocation = new Location(currentLocation);

                    locationAccuracyLayout.setVisibility(View.VISIBLE);
                    locationAccuracyText.setText(String.format("\u00b1%s %s",
                            AngleFormatter.formatAccuracy(currentLocation.getAccuracy()),
                            getString(R.string.meter)));

                    // Derives the environment values and, from them, the prayer times for this
                    // position.
                    updateEnvironmentData();

                } else {

                    Location savedLocation = PrayerPrefs.getLastLocation(context);

                    // No position from either source: search and, 15000 ms later, show the
                    // accuracy of whatever fix has arrived, or an error.
                    if (savedLocation == null) {

                        beginLocationSearch();

                        Runnable runnable = this::showLocationAccuracy;
                        handler.postDelayed(runnable, 15000);

                    } else {

                        cancelLocationSearch();

                        currentLocation = savedLocation;
                        currentLatLng = AngleFormatter.toLatLng(currentLocation);
                        AngleFormatter.geocode(currentLocation.getLatitude(),
                                currentLocation.getLongitude(), context, geocodeCallback);
                        lastGeocodedLocation = new Location(currentLocation);

                        locationAccuracyLayout.setVisibility(View.VISIBLE);
                        locationAccuracyText.setText(String.format("\u00b1%s %s",
                                AngleFormatter.formatAccuracy(currentLocation.getAccuracy()),
                                getString(R.string.meter)));

                        updateEnvironmentData();

                    }

                }

            } else {
                // Location services are off: the settings dialog is shown and no position is taken
                // on this pass.
                LocationSettingsDialog
                        .newInstance(LOCATION_SETTINGS)
                        .show(getSupportFragmentManager(), "location_settings_dialog");
            }
        }

        // Reached on every pass past the assistant check, including the paths without permission
        // or with location off.
        app.getLocationInfoNotifier().addListener(this);
    }

    @Override
    public void onLocationChanged(Location location, LatLng latLng) {

        super.onLocationChanged(location, latLng);

        // The first fix is taken as is, with no distance or age check.
        if (currentLocation == null) {

            currentLocation = location;
            currentLatLng = latLng;
            AngleFormatter.geocode(currentLocation.getLatitude(),
                    currentLocation.getLongitude(), context, geocodeCallback);
            lastGeocodedLocation = new Location(location);
            updateEnvironmentData();

        } else {
            // A later fix is taken only when it lies more than 10 m from the current one or is
            // more than 10000 ms newer. For example, a fix 4 m away and 6 s later is dropped, and
            // the accuracy text below keeps the current fix's value.
            if (location.distanceTo(currentLocation) > 10 ||
                    location.getTime() - currentLocation.getTime() > 10000) {

                if (lastGeocodedLocation != null) {
                    // Re-geocodes only after moving more than 1000 m from the last geocoded point,
                    // so a walk of a few hundred metres keeps the address and makes no geocode
                    // call.
                    if (location.distanceTo(lastGeocodedLocation) > 1000) {
                        AngleFormatter.geocode(location.getLatitude(),
                                location.getLongitude(), context, geocodeCallback);
                        // This copies into the existing object. That is safe only because
                        // lastGeocodedLocation was made with the copy constructor and never shares
                        // an instance with currentLocation.
                        lastGeocodedLocation.set(location);
                    }
                } else {
                    // No point has been geocoded yet, so this fix becomes the reference.
                    AngleFormatter.geocode(location.getLatitude(),
                            location.getLongitude(), context, geocodeCallback);
                    lastGeocodedLocation = new Location(location);
                }

                // The replaced fix is kept in previousLocation before currentLocation is
                // overwritten.
                previousLocation = currentLocation;

                currentLocation = location;
                currentLatLng = latLng;

                updateEnvironmentData();
            }
        }

        // Runs for every fix, taken or dropped, but reads currentLocation, which changes only when
        // the fix was taken above.
        locationAccuracyText.setText(String.format("\u00b1%s %s",
                AngleFormatter.formatAccuracy(currentLocation.getAccuracy()),
                getString(R.string.meter)));
    }

    private void togglePrayerSheet(View view) {
        // Only the collapsed and expanded states are toggled; a tap while the sheet is dragging or
        // settling does nothing.
        if (BottomSheetBehavior.STATE_COLLAPSED == sheetBehavior.getState()) {
            sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            fab.animate().scaleX(0).scaleY(0).setDuration(300).start();
            bottomNavigation.animate().translationY(bottomNavigation.getHeight()).setDuration(300).start();
            sheetArrow.animate().rotation(180).setDuration(300).start();
        } else if (BottomSheetBehavior.STATE_EXPANDED == sheetBehavior.getState()) {
            sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            fab.animate().scaleX(1).scaleY(1).setDuration(300).start();
            bottomNavigation.animate().translationY(0).setDuration(300).start();
            sheetArrow.animate().rotation(0).setDuration(300).start();
        }
    }

    private void openAdvancedCalculations(View view) {
        Intent advancedCalculationsIntent = new Intent(context,
                AdvancedCalculationsActivity.class);
        startActivity(advancedCalculationsIntent);
    }

    /**
     * The drawer (R.menu.drawer_prayers_next) opens the screens nothing else starts: one case per
     * item. Other ids are the bottom navigation's.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Stays null for any id not matched below, which then goes to the base class's handler.
        Class<?> screen = null;
        switch (item.getItemId()) {
            case R.id.nav_prayer_notifications: screen = SettingsPrayerNotificationsActivity.class; break;
            case R.id.nav_iqama_notifications: screen = SettingsIqamaNotificationsActivity.class; break;
            case R.id.nav_nafl_prayer_notifications: screen = SettingsNaflPrayerNotificationsActivity.class; break;
            case R.id.nav_prayer_times_adjustment: screen = SettingsPrayerTimesAdjustmentActivity.class; break;
            case R.id.nav_sensors_info: screen = SensorsInfoActivity.class; break;
            case R.id.nav_device_check: screen = DeviceCheckActivity.class; break;
            case R.id.nav_about: screen = AboutActivity.class; break;
            case R.id.nav_help: screen = HelpActivity.class; break;
            case R.id.nav_fajr_isha_criteria: screen = FajrIshaCriteriaActivity.class; break;
            case R.id.nav_nearest_day: screen = NearestDayActivity.class; break;
            case R.id.nav_nearest_latitude: screen = NearestLatitudeActivity.class; break;
        }
        if (screen == null) {
            return super.onNavigationItemSelected(item);
        }
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        startActivity(new Intent(context, screen));
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The static count is checked before the increment, so the tracker starts only when no
        // counted activity was started yet.
        if (ActivityCounter.count == 0) {
            sensorTracker.start();
        }
        ActivityCounter.increment();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Decremented first, so the tracker stops only when this was the last counted activity
        // still started.
        ActivityCounter.decrement();

        if (ActivityCounter.count == 0) {
            sensorTracker.stop();
        }
    }

    @Override
    public void onLocationUpdated(LocationInfo locationInfo) {
        // The address is shown on every update, even when the country check below is skipped.
        locationText.setText(locationInfo.address);

        locationText.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim
                .fade_in));

        // The country check runs once while locationInfoRequested stays true, and never while the
        // prompt is open or after the user hid it.
        if (settingsPromptShown) {
            return;
        }

        if (PrayerPrefs.isSettingsPromptHidden(context) ||
                sensorTracker.locationInfoRequested) {
            return;
        }

        // An address without a country code does not set the flag, so a later address that has one
        // can still be checked.
        if (locationInfo.countryCode == null || locationInfo.countryCode.isEmpty()) {
            return;
        }

        // Set before the comparison, so only the first address with a code is compared.
        sensorTracker.locationInfoRequested = true;

        String savedCountry = PrayerPrefs.getSavedCountry(context);

        // Prompts only on a change: a detected code equal to the saved one does nothing, while a
        // new code is saved at once, before the user answers the dialog.
        if (!savedCountry.equals(locationInfo.countryCode)) {
            PrayerPrefs.saveCountry(context, locationInfo.countryCode);

            PrayerSettings prayerSettings = PrayerSettings.fromCountry(locationInfo.countryCode);

            // Countries without settings in PrayerSettings are saved but not prompted for.
            if (prayerSettings.available) {
                showPrayerSettingsDialog(CountryLookup.getCountryName(locationInfo.countryCode),
                        prayerSettings);
            }

        }
    }

    @Override
    protected void showPendingDialogs() {
        super.showPendingDialogs();
        // The inherited flag is cleared after showing, so the rationale appears once per denial.
        if (locationPermissionDenied) {
            PermissionHelper.PermissionRationaleDialog.newInstance(false,
                    R.string.permission_rationale_location, R.string.permission_denied)
                    .show(getSupportFragmentManager(), "dialog");
            locationPermissionDenied = false;
        }
    }

    /**
     * Runs 15000 ms after a search started in onResume, whether or not a fix came in during that
     * time.
     */
    private void showLocationAccuracy() {

        cancelLocationSearch();

        if (currentLocation != null) {
            locationAccuracyLayout.setVisibility(View.VISIBLE);
            locationAccuracyText.setText(String.format("\u00b1%s %s",
                    AngleFormatter.formatAccuracy(currentLocation.getAccuracy()),
                    getString(R.string.meter)));

            updateEnvironmentData();

        } else {
            DeviceSupport.showError(context, R.string.location_not_ready);
        }
    }

    /**
     * Maps progress to a colour: 67 or more gives rgb(244, 67, 54), 34 up to under 67 gives
     * rgb(255, 152, 0), and below 34 gives rgb(76, 175, 80). For example, 50 gives the middle
     * colour. A NaN fails all three tests and stays transparent.
     */
    private int progressColor(float progress) {
        int color = Color.TRANSPARENT;
        if (progress >= 67) {
            color = Color.rgb(244, 67, 54);
        }
        if (progress < 67 && progress >= 34) {
            color = Color.rgb(255, 152, 0);
        }
        if (progress < 34) {
            color = Color.rgb(76, 175, 80);
        }

        return color;
    }

    private void calculatePrayers(double latitude, double longitude, double height) {

        GregorianCalendar calendar = new GregorianCalendar();

        // Reads the pressure and temperature fields, so updateEnvironmentData has to set them
        // before this call.
        CalendarChecks calendarChecks = CalendarChecks.create(context, calendar, latitude, longitude,
                height, pressure, temperature);
        calendarChecks.compute(false);

        // An unset hour on fajr or isha is treated as a missing time, and the dialog offers the
        // higher latitudes criteria.
        if (!calendarChecks.fajrTime.isSet(Calendar.HOUR_OF_DAY) ||
                !calendarChecks.ishaTime.isSet(Calendar.HOUR_OF_DAY)) {

            if (!PrayerPrefs.isHighLatitudeWarningHidden(context)) {
                showHighLatitudeWarning();
            }

        }

        showPrayerTimes(calendarChecks);
    }

    private void showPrayerTimes(CalendarChecks calendarChecks) {

        // Without both a name and a time, the line shows "undetermined" instead.
        if (calendarChecks.nextPrayerName != null &&
                calendarChecks.nextPrayerTime != null) {
            nextPrayerText.setText(String.format("%s:%s%s%s%s%s%s",
                    getString(R.string.next_small_letters),
                    " ",
                    calendarChecks.nextPrayerName,
                    " ",
                    getString(R.string.at_time),
                    " ",
                    DateFormatter.formatTime(context, calendarChecks.nextPrayerTime, true, false)));
        } else {
            nextPrayerText.setText(String.format("%s:%s%s",
                    getString(R.string.next_small_letters),
                    " ",
                    getString(R.string.undetermined)));
        }

        nextPrayerText.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim
                .fade_in));

        donutProgress.setText(getString(R.string.remaining));
        // The same progress value drives the donut fill, its colour and every row's status colour
        // below.
        donutProgress.setDonut_progress(String.valueOf(calendarChecks.progress));
        donutProgress.setFinishedStrokeColor(progressColor(calendarChecks.progress));
        android.support.v4.view.ViewCompat.animate(donutProgress).alpha(1.0f).setDuration(1000L).start();

        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }

        // With no remaining time no timer starts, and the donut's bottom text keeps its last
        // value.
        if (calendarChecks.remainingMillis > 0) {
            countdownTimer = new CountDownTimer(calendarChecks.remainingMillis, 1000) {
                public void onTick(long millisUntilFinished) {
                    donutProgress.setBottomText(DateFormatter.formatCountdown(millisUntilFinished));
                }

                // Recalculating at zero works out the next prayer and starts a fresh timer, so the
                // countdown carries on from one prayer to the next.
                public void onFinish() {
                    updateEnvironmentData();
                }
            }.start();
        }

        // Sunset shares the Maghrib image and Midnight the Isha image; any other key, and a null
        // key, fall back to the Zuhr image.
        if (calendarChecks.nextPrayerKey != null) {
            switch (calendarChecks.nextPrayerKey) {
                case "Fajr":
                    DeviceSupport.loadEncryptedImage(context, "fajr_background_md.crypt", "ASSET_KEY_PLACEHOLDER", backgroundImage);
                    break;
                case "Sunrise":
                    DeviceSupport.loadEncryptedImage(context, "sunrise_background_md.crypt", "ASSET_KEY_PLACEHOLDER", backgroundImage);
                    break;
                case "Zuhr":
                    DeviceSupport.loadEncryptedImage(context, "zuhr_background_md.crypt", "ASSET_KEY_PLACEHOLDER", backgroundImage);
                    break;
                case "Asr":
                    DeviceSupport.loadEncryptedImage(context, "asr_background_md.crypt", "ASSET_KEY_PLACEHOLDER", backgroundImage);
                    break;
                case "Sunset":
                case "Maghrib":
                    DeviceSupport.loadEncryptedImage(context, "maghrib_background_md.crypt", "ASSET_KEY_PLACEHOLDER", backgroundImage);
                    break;
                case "Isha":
                case "Midnight":
                    DeviceSupport.loadEncryptedImage(context, "isha_background_md.crypt", "ASSET_KEY_PLACEHOLDER", backgroundImage);
                    break;
                default:
                    DeviceSupport.loadEncryptedImage(context, "zuhr_background_md.crypt", "ASSET_KEY_PLACEHOLDER", backgroundImage);
                    break;
            }
        } else {
            DeviceSupport.loadEncryptedImage(context, "zuhr_background_md.crypt", "ASSET_KEY_PLACEHOLDER", backgroundImage);
        }

        fajrView.setPrayerTime(calendarChecks.fajrTime);
        fajrView.setTvPrayerAdjustment(PrayerPrefs.getPrayerAdjustment(context, "Fajr"));
        fajrView.setStatusColor(calendarChecks.fajrStatus, calendarChecks.progress);
        fajrView.setPrayerTimeNaturality(calendarChecks.fajrNaturality);
        fajrView.updateSwitch();

        sunriseView.setPrayerTime(calendarChecks.sunriseTime);
        sunriseView.setTvPrayerAdjustment(PrayerPrefs.getPrayerAdjustment(context, "Sunrise"));
        sunriseView.setStatusColor(calendarChecks.sunriseStatus, calendarChecks.progress);
        sunriseView.setPrayerTimeNaturality(calendarChecks.sunriseNaturality);
        sunriseView.updateSwitch();

        // The Duha, midnight and Qiyam rows show only a time: no adjustment, status or naturality.
        duhaView.setPrayerTime(calendarChecks.duhaTime);
        duhaView.updateSwitch();

        // Only the Zuhr row takes its name from the calculation, so its label can differ from day
        // to day.
        zuhrView.setPrayerName(calendarChecks.zuhrName);
        zuhrView.setTvPrayerAdjustment(PrayerPrefs.getPrayerAdjustment(context, "Zuhr"));
        zuhrView.setPrayerTime(calendarChecks.zuhrTime);
        zuhrView.setStatusColor(calendarChecks.zuhrStatus, calendarChecks.progress);
        zuhrView.setPrayerTimeNaturality(calendarChecks.zuhrNaturality);
        zuhrView.updateSwitch();

        asrView.setPrayerTime(calendarChecks.asrTime);
        asrView.setTvPrayerAdjustment(PrayerPrefs.getPrayerAdjustment(context, "Asr"));
        asrView.setStatusColor(calendarChecks.asrStatus, calendarChecks.progress);
        asrView.setPrayerTimeNaturality(calendarChecks.asrNaturality);
        asrView.updateSwitch();

        maghribView.setPrayerTime(calendarChecks.maghribTime);
        maghribView.setTvPrayerAdjustment(PrayerPrefs.getPrayerAdjustment(context, "Maghrib"));
        maghribView.setStatusColor(calendarChecks.maghribStatus, calendarChecks.progress);
        maghribView.setPrayerTimeNaturality(calendarChecks.maghribNaturality);
        maghribView.updateSwitch();

        ishaView.setPrayerTime(calendarChecks.ishaTime);
        ishaView.setTvPrayerAdjustment(PrayerPrefs.getPrayerAdjustment(context, "Isha"));
        ishaView.setStatusColor(calendarChecks.ishaStatus, calendarChecks.progress);
        ishaView.setPrayerTimeNaturality(calendarChecks.ishaNaturality);
        ishaView.updateSwitch();

        midnightView.setPrayerTime(calendarChecks.midnightTime);
        midnightView.updateSwitch();

        qiyamView.setPrayerTime(calendarChecks.qiyamTime);
        qiyamView.updateSwitch();
    }

    private void showHighLatitudeWarning() {
        if (highLatitudeWarningShown) {
            return;
        }
        // The dialog cannot be cancelled, so only OK closes it, which clears
        // highLatitudeWarningShown.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(R.string.pref_used_higher_latitudes_criteria);
        builder.setMessage(R.string.fajr_isha_missing_use_high_latitude);
        CheckBox checkBox = new CheckBox(context);
        checkBox.setText(R.string.dont_ask_again);
        LinearLayout checkBoxLayout = new LinearLayout(context);
        checkBoxLayout.setOrientation(LinearLayout.VERTICAL);
        checkBoxLayout.addView(checkBox);
        // 24 dp of side padding lines the checkbox up with the dialog text.
        int padding = DeviceSupport.dpToPx(24, context);
        checkBoxLayout.setPadding(padding, 0, padding, 0);
        builder.setView(checkBoxLayout);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) ->
                onHighLatitudeDialogDismissed(checkBox, dialog, which));
        builder.show();

        highLatitudeWarningShown = true;
    }

    private void onHighLatitudeDialogDismissed(CheckBox checkBox, DialogInterface dialog,
                                               int which) {
        // A ticked box stops future warnings; the flag reset lets this warning open again next
        // time if the box was left clear.
        if (checkBox.isChecked()) {
            PrayerPrefs.setHighLatitudeWarningHidden(context, true);
        }
        highLatitudeWarningShown = false;
        dialog.cancel();
    }

    private void onTimeZoneWarningDismissed(CheckBox checkBox, DialogInterface dialog, int which) {
        // Same pattern as the high latitude handler, for the time zone preference and flag.
        if (checkBox.isChecked()) {
            PrayerPrefs.setTimeZoneWarningHidden(context, true);
        }
        timeZoneWarningShown = false;
        dialog.cancel();
    }

    private void showTimeZoneWarning() {
        if (timeZoneWarningShown) {
            return;
        }
        // The dialog cannot be cancelled, so only OK closes it and clears timeZoneWarningShown.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(context.getResources().getString(R.string.warning));
        builder.setMessage(R.string.time_zone_not_automatic_warning);
        CheckBox checkBox = new CheckBox(context);
        checkBox.setText(R.string.dont_ask_again);
        LinearLayout checkBoxLayout = new LinearLayout(context);
        checkBoxLayout.setOrientation(LinearLayout.VERTICAL);
        checkBoxLayout.addView(checkBox);
        int padding = DeviceSupport.dpToPx(24, context);
        checkBoxLayout.setPadding(padding, 0, padding, 0);
        builder.setView(checkBoxLayout);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) ->
                onTimeZoneWarningDismissed(checkBox, dialog, which));
        builder.show();

        timeZoneWarningShown = true;
    }

    private void updateEnvironmentData() {

        // Nothing is calculated before a position exists; showLocationAccuracy or the next fix
        // calls this again.
        if (currentLocation == null) {
            return;
        }

        double latitude = currentLocation.getLatitude();
        double longitude = currentLocation.getLongitude();
        // The height, temperature and pressure sources chosen on AdvancedCalculationsActivity.
        String heightMode = PrayerPrefs.getHeightMode(context);
        // Manual mode reads the stored height, GPS mode the saved GPS height, and any other mode
        // gives 0.
        height = "manual_height".equals(heightMode) ? PrayerPrefs.getHeight(context) : "gps_height".equals(heightMode) ? PrayerPrefs.getGpsHeight(context) : 0;
        String temperatureMode = PrayerPrefs.getTemperatureMode(context), pressureMode = PrayerPrefs.getPressureMode(context);
        // Sensor sources: the last ambient or barometer reading (the sensor runs from the first call), the battery's sticky broadcast.
        if ("ambient_temperature".equals(temperatureMode)) sensorTracker.startSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
        if ("barometer_pressure".equals(pressureMode)) sensorTracker.startSensor(Sensor.TYPE_PRESSURE);
        // With a null receiver this just returns the last battery broadcast, if there is one.
        Intent battery = "battery_temperature".equals(temperatureMode) ? registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)) : null;
        float ambient = sensorTracker.ambientTemperature, barometer = app.getAccuracyHelper().pressure;
        // Manual mode reads the stored value. Battery mode uses EXTRA_TEMPERATURE, which is in
        // tenths of a degree, so 315 gives 31.5 and a missing extra gives 200, which is 20.0.
        // Ambient mode uses the sensor reading unless it is NaN. Every other case is 20.
        temperature = "manual_temperature".equals(temperatureMode) ? PrayerPrefs.getTemperature(context)
                : battery != null ? battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 200) / 10.0
                : "ambient_temperature".equals(temperatureMode) && !Float.isNaN(ambient) ? ambient : 20;
        // Manual mode reads the stored value; barometer mode uses the last reading unless it is
        // NaN; every other case is 1010 millibar.
        pressure = "manual_pressure".equals(pressureMode) ? PrayerPrefs.getPressure(context)
                : "barometer_pressure".equals(pressureMode) && !Float.isNaN(barometer) ? barometer : 1010;

        // This setting only hides the display; the calculation below still uses the values.
        if (PrayerPrefs.isEnvironmentDataEnabled(context)) {
            environmentLayout.setVisibility(View.VISIBLE);

            heightText.setText(String.format("%s%s%s",
                    AngleFormatter.formatValue(
                            AngleFormatter.convertHeight(context, height)),
                    " ",
                    getString(R.string.meter)));
            heightText.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim
                    .fade_in));
            temperatureText.setText(String.format("%s%s",
                    AngleFormatter.formatValue(temperature),
                    getString(R.string.celsius)));
            temperatureText.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim
                    .fade_in));
            pressureText.setText(String.format("%s%s%s",
                    AngleFormatter.formatValue(pressure),
                    " ",
                    getString(R.string.millibar)));
            pressureText.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim
                    .fade_in));

        } else {
            environmentLayout.setVisibility(View.GONE);
        }

        // Called last, because calculatePrayers reads the temperature and pressure fields set
        // above.
        calculatePrayers(latitude, longitude, height);
    }

    private void showPrayerSettingsDialog(String countryName, PrayerSettings prayerSettings) {
        if (settingsPromptShown) {
            return;
        }
        // The dialog cannot be cancelled; Yes or Cancel clears settingsPromptShown.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(R.string.prayer_settings);
        builder.setMessage(String.format(getString(R.string.prayer_settings_available_for_detected_country),
                countryName));
        CheckBox checkBox = new CheckBox(context);
        checkBox.setText(R.string.dont_ask_again);
        LinearLayout checkBoxLayout = new LinearLayout(context);
        checkBoxLayout.setOrientation(LinearLayout.VERTICAL);
        checkBoxLayout.addView(checkBox);
        int padding = DeviceSupport.dpToPx(24, context);
        checkBoxLayout.setPadding(padding, 0, padding, 0);
        builder.setView(checkBoxLayout);
        builder.setPositiveButton(android.R.string.yes, (dialog, which) ->
                onSettingsPromptConfirmed(prayerSettings, dialog, which));
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) ->
                onSettingsPromptDismissed(checkBox, dialog, which));
        builder.show();

        settingsPromptShown = true;
    }

    private void onSettingsPromptConfirmed(PrayerSettings prayerSettings, DialogInterface dialog,
                                           int which) {
        // Applies the country's settings and then recalculates, so the shown times follow the new
        // settings at once.
        prayerSettings.reset(context);
        settingsPromptShown = false;
        updateEnvironmentData();
    }

    private void onSettingsPromptDismissed(CheckBox checkBox, DialogInterface dialog, int which) {
        // A ticked box stops any later country prompt through isSettingsPromptHidden.
        if (checkBox.isChecked()) {
            PrayerPrefs.setSettingsPromptHidden(context, true);
        }
        settingsPromptShown = false;
        dialog.cancel();
    }
}
