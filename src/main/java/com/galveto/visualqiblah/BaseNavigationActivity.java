/*
 * Shared frame of the tab screens. onCreate inflates the subclass's layout and wires whichever of
 * the bottom bar, bottom sheet and drawer it contains. A tab tap opens that tab's activity, or its
 * not-supported variant, depending on the SensorTracker capability flags. Each onResume refreshes
 * the display rotation, the orientation hook and the location: permission first, then location
 * services, then the tracker's last fix or the saved one, else a 15 s wait. Permission and
 * settings results restart a running tracker, and a location denial is kept until
 * showPendingDialogs shows its rationale. The location helper notifies this activity only between
 * onStart and onStop.
 */
package com.galveto.visualqiblah;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.view.View;

import com.galveto.visualqiblah.callbacks.LocationCallbacks;
import com.galveto.visualqiblah.location.listeners.LocationInfoListener;
import com.galveto.visualqiblah.utils.DialogFactory;
import com.galveto.visualqiblah.utils.PermissionHelper;
import com.google.android.gms.maps.model.LatLng;

/**
 * Base of the four tabs: the layout from getLayoutId(), the bottom navigation, FAB, bottom sheet and
 * drawer, the sensor and location engine, the location and camera permissions and the location
 * flow (last fix, then the saved location, else a 15 s wait).
 */
public class BaseNavigationActivity extends BaseActivity implements
        BottomNavigationView.OnNavigationItemSelectedListener,
        NavigationView.OnNavigationItemSelectedListener, LocationCallbacks.LocationListener {
    /**
     * The two permission codes come back through onRequestPermissionsResult, and LOCATION_SETTINGS
     * comes back through onActivityResult.
     */
    static final int LOCATION_PERMISSION = 1, CAMERA_PERMISSION = 2, LOCATION_SETTINGS = 1971;

    protected SensorTracker sensorTracker;
    protected FloatingActionButton fab;
    protected BottomNavigationView bottomNavigation;
    protected BottomSheetBehavior<View> sheetBehavior;
    /**
     * Built with the activity on the main thread, so posted runnables run on the UI thread.
     */
    protected final Handler handler = new Handler();
    protected Location currentLocation, previousLocation, lastGeocodedLocation;
    protected LatLng currentLatLng;
    /** Give it to AngleFormatter.geocode: the address reaches every LocationInfoListener. */
    protected LocationInfoListener geocodeCallback;
    /** Denials are set by the permission results; pending means a request is in flight. */
    protected boolean locationPermissionDenied, cameraPermissionDenied, locationPermissionPending, cameraPermissionPending;
    /**
     * Set by beginLocationSearch, and cleared by a fix, by cancelLocationSearch or by the timeout.
     */
    protected boolean locationSearching;
    /** The observer's height (m), air temperature (°C) and pressure (mbar); the screens that show them set them. */
    protected double height, temperature = 20, pressure = 1010;
    /**
     * A single Runnable instance, so that removeCallbacks matches the one that was posted. A fresh
     * lambda each time would never be removed.
     */
    private final Runnable locationTimeout = this::onLocationTimeout;

    /** The bottom-navigation item of this tab. */
    int getNavigationItemId() {
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // app is only set by BaseActivity.onCreate, so this must follow super.onCreate.
        sensorTracker = app.getSensorTracker();
        geocodeCallback = app.getLocationInfoNotifier();
        // Subclasses must override getLayoutId, because the base value 0 is not a layout.
        setContentView(getLayoutId());
        fab = findViewById(R.id.fab);
        bottomNavigation = findViewById(R.id.navigation);
        // Each view is optional, so a layout can omit the bar, the sheet or the drawer.
        if (bottomNavigation != null) {
            // Highlights this screen's own tab. With the base id 0, findItem finds nothing and no
            // tab is checked.
            MenuItem item = bottomNavigation.getMenu().findItem(getNavigationItemId());
            if (item != null) item.setChecked(true);
            bottomNavigation.setOnNavigationItemSelectedListener(this);
        }
        View sheet = findViewById(R.id.bottom_sheet);
        if (sheet != null) sheetBehavior = BottomSheetBehavior.from(sheet);
        NavigationView drawer = findViewById(R.id.nav_view);
        if (drawer != null) drawer.setNavigationItemSelectedListener(this);
    }

    /** The activity a tab item opens; a tab the device can't run opens its not-supported screen. */
    Class<?> tabFor(int itemId) {
        if (itemId == R.id.navigation_prayers_next) return PrayersNextActivity.class;
        // For example, a device without OpenGL support gets QiblahMapNotSupportedActivity. The 3D
        // tab also needs both the compass and the rotation vector.
        if (itemId == R.id.navigation_qiblah_map) return sensorTracker.openGlSupported ? QiblahMapActivity.class : QiblahMapNotSupportedActivity.class;
        if (itemId == R.id.navigation_qiblah_3d) return sensorTracker.openGlSupported && sensorTracker.compassSupported
                && sensorTracker.rotationVectorSupported ? Qiblah3DActivity.class : Qiblah3DNotSupportedActivity.class;
        if (itemId == R.id.navigation_moon) return sensorTracker.openGlSupported ? MoonActivity.class : MoonNotSupportedActivity.class;
        return null;
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Tapping the current tab again consumes the tap without starting anything.
        if (item.getItemId() == getNavigationItemId()) return true;
        Class<?> tab = tabFor(item.getItemId());
        // Returning false leaves the tapped item unselected.
        if (tab == null) return false;
        // REORDER_TO_FRONT brings back an existing tab activity instead of stacking a new copy,
        // and the zero transition makes the switch instant.
        startActivity(new Intent(this, tab).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        overridePendingTransition(0, 0);
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Location callbacks reach only started activities; onStop undoes this.
        app.getLocationHelper().addListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        app.getLocationHelper().removeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshDisplay();
        refreshOrientation();
        refreshLocation();
    }

    void refreshDisplay() {
        // Passes the display's Surface rotation so the tracker can map sensor axes to the screen.
        sensorTracker.setDisplayRotation(getWindowManager().getDefaultDisplay().getRotation());
    }

    void refreshOrientation() {
    }

    /** The location flow: permission, location setting, last fix, saved location, else wait 15 s. */
    void refreshLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Stops here; the outcome arrives in onRequestPermissionsResult.
            requestLocationPermission();
            return;
        }
        if (!sensorTracker.isLocationEnabled()) {
            onLocationDisabled();
            return;
        }
        Location location = sensorTracker.getLastLocation();
        // The tracker's fix comes first, and the saved location is the fallback.
        if (location == null) location = PrayerPrefs.getLastLocation(this);
        if (location == null) {
            beginLocationSearch();
            // beginLocationSearch removed any earlier posting, so only one timeout is ever
            // pending, and each resume restarts the full 15 s.
            handler.postDelayed(locationTimeout, 15000);
            return;
        }
        // Without this, a timeout that is still pending would report a missing location after one
        // was found.
        cancelLocationSearch();
        // Stays null until a second location arrives.
        previousLocation = currentLocation;
        currentLocation = location;
        currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
    }

    /** Asks for location, but not while a request is open or its denial is still to be explained. */
    void requestLocationPermission() {
        // The pending flag stops repeated resumes from stacking requests. The denial flag skips
        // the request made by the onResume right after a denial; showPendingDialogs then shows the
        // rationale and clears the flag, so the next refresh may ask again.
        if (!locationPermissionPending && !locationPermissionDenied) {
            locationPermissionPending = true;
            PermissionHelper.requestPermission(this, LOCATION_PERMISSION,
                    Manifest.permission.ACCESS_FINE_LOCATION, false, R.string.permission_rationale_location);
        }
    }

    void beginLocationSearch() {
        locationSearching = true;
        handler.removeCallbacks(locationTimeout);
    }

    void cancelLocationSearch() {
        locationSearching = false;
        handler.removeCallbacks(locationTimeout);
    }

    /**
     * Runs when 15 s pass with no fix and nothing has cancelled the search.
     */
    private void onLocationTimeout() {
        locationSearching = false;
        Snackbar.make(snackbarParent(), R.string.location_not_ready, Snackbar.LENGTH_LONG).show();
    }

    /** Location services are off: ask to turn them on (the result comes back as 1971). */
    void onLocationDisabled() {
        // The tag check keeps repeated resumes from opening a second settings dialog.
        if (getSupportFragmentManager().findFragmentByTag("location_settings_dialog") == null)
            DialogFactory.LocationSettingsDialog.newInstance(LOCATION_SETTINGS)
                    .show(getSupportFragmentManager(), "location_settings_dialog");
    }

    @Override
    public void onLocationChanged(Location location, LatLng latLng) {
        // A fix from the location helper ends the wait and drops the pending timeout.
        cancelLocationSearch();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is ignored: a running tracker restarts after any return from the settings
        // screen, so it sees the current state of location services.
        if (requestCode == LOCATION_SETTINGS && sensorTracker.isRunning()) sensorTracker.start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty result, which happens when the request is interrupted, counts as a denial.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (requestCode == LOCATION_PERMISSION) {
            if (granted) {
                // The restart lets a running tracker use the location that is now allowed.
                if (sensorTracker.isRunning()) sensorTracker.start();
                onLocationPermissionGranted();
            } else {
                locationPermissionDenied = true;
                onLocationPermissionDenied();
            }
            // Cleared after either outcome, so later refreshes may ask again.
            locationPermissionPending = false;
        } else if (requestCode == CAMERA_PERMISSION) {
            if (granted) onCameraPermissionGranted();
            else cameraPermissionDenied = true;
        } else {
            // Any other request code goes to the superclass, which routes fragment requests.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The empty hooks let subclasses react to each permission outcome.
     */
    void onLocationPermissionGranted() {
    }

    void onLocationPermissionDenied() {
    }

    void onCameraPermissionGranted() {
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // After onResumeFragments the fragment state is restored, so a dialog can be shown without
        // losing state.
        showPendingDialogs();
    }

    /** Runs after resume, when dialogs may be shown: the rationale after a location denial. */
    protected void showPendingDialogs() {
        if (locationPermissionDenied) {
            PermissionHelper.PermissionRationaleDialog.newInstance(false,
                    R.string.permission_rationale_location, R.string.permission_denied)
                    .show(getSupportFragmentManager(), "dialog");
            // Cleared so that each denial shows its rationale only once.
            locationPermissionDenied = false;
        }
    }

    /** The view snackbars attach to: the coordinator, so they sit above the bottom navigation. */
    View snackbarParent() {
        View coordinator = findViewById(R.id.coordinator);
        // Falls back to the content root in layouts without a coordinator.
        return coordinator != null ? coordinator : findViewById(android.R.id.content);
    }
}
