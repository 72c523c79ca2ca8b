/*
 * Shows a map that draws a geodesic line from a reference point to the Kaaba, a Kaaba marker or
 * edge arrow, and sun and moon markers, and can run a compass mode that turns and follows the
 * camera with the device heading. onMapReady builds the map objects and calls applyPreferences,
 * which starts the compass or moves the camera to a saved point or a searched place; onResume
 * calls it again. Sensor bearings arrive through onBearingChanged and drive updateCamera, and
 * location fixes arrive through onLocationChanged. Each finished camera move or idle ends in
 * updateQiblahDirection, which redraws the line and markers. Flags such as compassEnabled,
 * compassRunning, pausedByGesture, cameraIdle and the two awaiting flags are shared by these
 * callbacks and decide which path runs.
 */
package com.galveto.visualqiblah;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.galveto.visualqiblah.callbacks.AccuracyCallbacks;
import com.galveto.visualqiblah.callbacks.OrientationCallbacks;
import com.galveto.visualqiblah.utils.AngleFormatter;
import com.galveto.visualqiblah.utils.DeviceSupport;
import com.galveto.visualqiblah.utils.DialogFactory;
import com.galveto.visualqiblah.utils.PermissionHelper;
import com.galveto.visualqiblah.location.listeners.LocationInfoListener;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Receives compass bearings, accuracy, location info and map readiness; every UI change happens in
 * these callbacks and the private helpers they call.
 */
public class QiblahMapActivity extends BaseNavigationActivity implements LocationInfoListener,
        OrientationCallbacks.OrientationListener, AccuracyCallbacks.AccuracyListener,
        OnMapReadyCallback {

    /**
     * Request codes: PERMISSION_LOCATION is used for the permission request, while
     * PLACE_PICKER_REQUEST and ENABLE_LOCATION_REQUEST are matched in onActivityResult.
     */
    private static final int PERMISSION_LOCATION = 1;
    private static final int PLACE_PICKER_REQUEST = 1970;
    private static final int ENABLE_LOCATION_REQUEST = 1971;
    /**
     * Far end of the qiblah line, and the marker position whenever that point is on screen.
     */
    private static final LatLng KAABA = AngleFormatter.toLatLng(Constants.KAABA_LOCATION);

    /**
     * Map padding in pixels, passed to setPadding and read by updateCompassBounds; onMapReady sets
     * it, and paddingTop is set again each time the compass starts or stops.
     */
    private float paddingLeft;
    private float paddingTop;
    private float paddingRight;
    private float paddingBottom;

    /**
     * Screen points of the padded frame, set by updateCompassBounds; updateQiblahDirection
     * projects eight of them to map positions to size the marker distance.
     */
    private int compassTop;
    private int compassCenterY;
    private int compassBottom;
    private int compassLeft;
    private int compassCenterX;
    private int compassRight;

    /**
     * Reused two-point list for qiblahLine; it is cleared and refilled on every redraw, so it only
     * ever holds the current start and the Kaaba.
     */
    private final ArrayList<LatLng> pathPoints = new ArrayList<>();
    /**
     * Replaced in onCreate with the real screen size before any bounds are computed.
     */
    private Point screenSize = new Point();
    private TextView trueNorthText;
    private TextView magneticNorthText;
    private TextView distanceText;
    private TextView locationText;
    private TextView accuracyText;
    private FrameLayout magneticFrame;
    private FrameLayout levelFrame;
    private ImageView sheetArrow;
    private SupportMapFragment mapFragment;
    private GoogleMap googleMap;
    private Marker sunMarker;
    private Marker moonMarker;
    private Marker kabahDirectionMarker;
    private Marker userMarker;
    private Polyline qiblahLine;
    private FloatingActionButton searchButton;
    private FloatingActionButton mapTypeButton;

    /**
     * Source of the true north, magnetic and distance texts, refreshed in onSunMoonUpdated.
     */
    private SunMoonInfo sunMoonInfo;

    /**
     * The snackbar is created once in showWarning and reused; warningStartTime holds when low
     * accuracy began and is null while accuracy is fine.
     */
    private Snackbar compassWarning;
    private Long warningStartTime = null;
    private boolean warningVisible = false;
    /**
     * True while the sheet is collapsed (toggleSheet and the sheet callback set it that way), and
     * onAccuracyChanged only warns while it is true.
     */
    private boolean sheetExpanded = true;

    /**
     * compassAwaitingPermission and compassAwaitingLocation mark a compass start held back by a
     * permission request or a location settings dialog; both survive recreation through
     * onSaveInstanceState.
     */
    private volatile boolean compassAwaitingPermission;
    private volatile boolean compassAwaitingLocation;
    private volatile boolean sensorsAvailable;
    /**
     * Set after a result, a restart or a saved state; applyPreferences then restores the saved
     * compass choice instead of turning the compass on.
     */
    private volatile boolean resumedOnce = false;
    /**
     * Static, so the value outlives one instance of this activity within the process; it is the
     * user's compass choice, while compassRunning says whether the sensor listeners are attached
     * right now.
     */
    private static volatile boolean compassEnabled;
    /**
     * Set when the permission arrives during a held start; showPendingDialogs consumes it.
     */
    private volatile boolean pendingCompassStart = false;
    /**
     * True when a map gesture paused a running compass; the next camera idle or cancelled move
     * restarts it.
     */
    private volatile boolean pausedByGesture = false;
    /**
     * Allows one vibration per alignment: cleared after vibrating, then set again once the heading
     * drifts away from the qiblah bearing.
     */
    private volatile boolean canVibrate = true;
    /**
     * Latest device bearing in degrees; NaN until the first sensor reading, and updateCamera does
     * nothing while it is NaN.
     */
    private float bearing = Float.NaN;
    private volatile boolean compassRunning = false;
    /**
     * cameraIdle blocks a new compass animation while one runs; firstCameraMove makes the first
     * compass animation slow (2000 ms) and later ones near instant.
     */
    private volatile boolean cameraIdle = true;
    private volatile boolean firstCameraMove = true;

    /**
     * Set when the accuracy warning is raised, so it is raised only once until accuracy reports 1
     * again.
     */
    private boolean warningShown;

    /**
     * Dot-and-gap pattern used when the line preference is "dots".
     */
    private final List<PatternItem> linePattern = Arrays.asList(
            new Dot(),
            new Gap(20.0F));
    
    /**
     * Result of the place search, held until applyPreferences moves the camera there; moveCameraTo
     * clears it.
     */
    private Place selectedPlace = null;

    /**
     * Builds the red indefinite snackbar on first use only; its action opens the calibration
     * dialog.
     */
    private void showWarning() {
        if (compassWarning == null) {
            compassWarning = Snackbar.make(snackbarParent(), R.string.compass_inaccurate_warning, Snackbar.LENGTH_INDEFINITE);
            compassWarning.setActionTextColor(ContextCompat.getColor(this, R.color.white));
            compassWarning.getView().setBackgroundColor(ContextCompat.getColor(this, R.color.red));
            compassWarning.setAction(R.string.fix, view -> showCalibrationDialog(view));
        }
        compassWarning.show();
        warningVisible = true;
    }

    /**
     * Does nothing before the first showWarning, and warningVisible is left unchanged in that
     * case.
     */
    private void hideWarning() {
        if (compassWarning != null) {
            compassWarning.dismiss();
            warningVisible = false;
        }
    }

    /**
     * Moves the camera to the current location with the device bearing. It runs only while the
     * compass runs, the previous animation has ended, and both a location and a bearing exist. It
     * is called on every bearing and on each accepted location.
     */
    private void updateCamera() {
        if (!isMapReady()) return;
        if (!compassRunning || !compassEnabled || !cameraIdle) return;
        if (currentLocation == null || Float.isNaN(bearing)) return;

        // The saved zoom is raised to at least 17: a saved 14 becomes 17, while a saved 19 stays
        // 19.
        float zoom = PrayerPrefs.getZoom(context, 17f);
        if (zoom < 17f) zoom = 17f;

        CameraPosition pos = new CameraPosition.Builder()
                .target(currentLatLng)
                .zoom(zoom)
                .bearing(bearing)
                .tilt(0)
                .build();

        // The first move after a start glides over 2 s; later moves take 5 ms so the map keeps up
        // with the sensor.
        int updateTime = firstCameraMove ? 2000 : 5; // milliseconds
        // Cleared before animating, so bearings that arrive meanwhile return early instead of
        // starting another animation.
        cameraIdle = false;
        
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(pos), updateTime, new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {
                cameraIdle = true;
                firstCameraMove = false;
                // Both endings redraw the line only when there is no previous fix or the last
                // accepted move was more than 5 m.
                if ((previousLocation == null) || (previousLocation.distanceTo(currentLocation) > 5))
                {
                    app.getLocationHelper().setTarget(currentLatLng);
                    updateQiblahDirection(currentLatLng);
                }
            }

            @Override
            public void onCancel() {
                // A cancelled animation frees the camera the same way as a finished one, so the
                // next bearing can start a new move.
                cameraIdle = true;
                firstCameraMove = false;
                if ((previousLocation == null) || (previousLocation.distanceTo(currentLocation) > 5))
                {
                    app.getLocationHelper().setTarget(currentLatLng);
                    updateQiblahDirection(currentLatLng);
                }
            }
        });
    }

    /**
     * Gives the tracker the display rotation so headings follow the screen orientation, sets the
     * UI sensor rate and attaches to the sensor, accuracy and gravity helpers; stopCompass
     * detaches all three.
     */
    private void startCompass() {
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        sensorTracker.setDisplayRotation(display.getRotation());

        sensorTracker.setUpdateInterval(SensorManager.SENSOR_DELAY_UI);
        app.getSensorHelper().addListener(this);
        app.getAccuracyHelper().addListener(this);
        app.getGravityHelper().addListener(this);
    }

    /**
     * Also pauses the tracker, which startCompass does not resume by itself.
     */
    private void stopCompass() {
        app.getSensorHelper().removeListener(this);
        app.getAccuracyHelper().removeListener(this);
        app.getGravityHelper().removeListener(this);
        sensorTracker.pause();
    }

    /**
     * Stores the whole camera position; moveCameraTo and updateCamera later read the zoom back,
     * and moveCameraTo also reads the bearing.
     */
    private void saveCameraState() {
        if (!isMapReady()) return;
        
        CameraPosition cam = googleMap.getCameraPosition();
        PrayerPrefs.saveCameraPosition(context, cam);
    }

    /**
     * Cycles normal, satellite, hybrid and back to normal; any other type, such as terrain, goes
     * to normal. The choice is saved first so applyPreferences restores it.
     */
    private void toggleMapType() {
        if (!isMapReady()) {
            Snackbar.make(
                    snackbarParent(),
                    R.string.map_not_ready,
                    Snackbar.LENGTH_LONG).show();
            return;
        }

        int type = googleMap.getMapType();
        switch (type) {
            case GoogleMap.MAP_TYPE_NORMAL:
                type = GoogleMap.MAP_TYPE_SATELLITE;
                break;
            case GoogleMap.MAP_TYPE_SATELLITE:
                type = GoogleMap.MAP_TYPE_HYBRID;
                break;
            default:
                type = GoogleMap.MAP_TYPE_NORMAL;
                break;
        }
        PrayerPrefs.saveMapType(context, type);
        setMapType(type);
    }

    /**
     * Without the pro purchase only a purchase dialog appears. With it, the place search overlay
     * starts, and its result returns through onActivityResult under PLACE_PICKER_REQUEST.
     */
    private void searchPlaces() {
        if (!isMapReady()) {
            Snackbar.make(
                    snackbarParent(),
                    R.string.map_not_ready,
                    Snackbar.LENGTH_LONG).show();
            return;
        }

        // if the purchase is not yet made
        if (!isPro())
        {
            // display purchase query
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.confirm_purchase);
            builder.setMessage(R.string.miqat_pro_desc);
            builder.setPositiveButton(android.R.string.yes, (dialog, which) -> onPurchaseConfirmed(dialog, which));
            builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> dismissDialog(dialog, which));
            builder.show();
        }
        else {
            // launch the place search
            try {
                PlaceAutocomplete.IntentBuilder builder = new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_OVERLAY);
                Intent intent = builder.build(this);
                startActivityForResult(intent, PLACE_PICKER_REQUEST);
            } catch (com.google.android.gms.common.GooglePlayServicesRepairableException e) {
                // If Play services cannot serve the search, the stack trace is printed and the
                // user sees nothing.
                e.printStackTrace();
            } catch (com.google.android.gms.common.GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A held start (waiting for permission or location) is treated like an off compass and tried
     * again with the on snackbar. Otherwise the compass is fully stopped and undo is offered,
     * which calls setCompassEnabled without a snackbar.
     */
    private void toggleCompass() {
        if (compassAwaitingPermission || compassAwaitingLocation || !compassEnabled)
            setCompassEnabled(true);
        else
        {
            stopCompassAndUpdateUi(true, true);
            Snackbar snackbar = Snackbar.make(
                    snackbarParent(),
                    R.string.compass_off,
                    Snackbar.LENGTH_LONG);
            snackbar.setAction(getString(R.string.undo), view -> onUndoCompass(view));
            snackbar.show();
        }
    }

    /**
     * Runs 15 s after onResume started a search with no known location; it ends the search and
     * shows an error if no fix has arrived by then.
     */
    private void checkLocationReady() {
        cancelLocationSearch();
        if (currentLocation == null)
        {
            // location not found, prompt the user
            DeviceSupport.showError(context, R.string.location_not_ready);
        }
    }

    /**
     * Restarts a gesture-paused compass when the move is cancelled, without the on snackbar.
     */
    private void resumeCompassIfPaused() {
        if (compassEnabled && pausedByGesture)
        {
            pausedByGesture = false;
            setCompassEnabled(false);
        }
    }

    /**
     * Registered as the camera move listener; it does nothing.
     */
    private static void noOp(){

    }

    /**
     * First restarts a gesture-paused compass, saving the camera where the user left it. Then,
     * when the compass is off or held waiting, the camera centre becomes the reference point, so
     * panning the map moves the start of the qiblah line. If that restart succeeds, the second
     * block is skipped.
     */
    private void onCameraIdle(){
        if (compassEnabled && pausedByGesture)
        {
            pausedByGesture = false;
            saveCameraState();
            setCompassEnabled(false);
        }

        if (!compassEnabled
                || (compassEnabled && compassAwaitingPermission)
                || (compassEnabled && compassAwaitingLocation))
        {
            app.getLocationHelper().setTarget(googleMap.getCameraPosition().target);
            updateQiblahDirection(googleMap.getCameraPosition().target);
            saveCameraState();
        }
    }

    /**
     * Cancel button of the purchase dialog.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    private void onUndoCompass(View view) {
        setCompassEnabled(false);
    }


    /**
     * Redraws everything tied to a reference point: the user marker, the line to the Kaaba, the
     * Kaaba or arrow marker and, above zoom 10, the sun and moon markers. It also vibrates when
     * the device heading lines up with the qiblah.
     */
    private void updateQiblahDirection(LatLng lastLocation) {
        if (!isMapReady()) return;

        Point qibla = googleMap.getProjection().toScreenLocation(KAABA);
        Location location = AngleFormatter.toLocation(lastLocation);
        float bearing = location.bearingTo(Constants.KAABA_LOCATION);
        // bearingTo returns values from -180 to 180; negative values are moved into 0 to 360, so
        // -30 becomes 330.
        bearing = bearing < 0 ? bearing + 360 : bearing;
        
        // A shortest angle under 6 degrees between the qiblah and device bearings counts as
        // aligned. With qiblah 2 and device 358, (2 - 358 + 540) % 360 - 180 = 4, so it vibrates;
        // with qiblah 10 and device 355 the result is 15, so it does not. A NaN device bearing
        // makes the test false.
        if (Math.abs((bearing - this.bearing + 540) % 360 - 180) < 6) {
            if (canVibrate) {
                ((Vibrator)getSystemService(Context.VIBRATOR_SERVICE)).vibrate(250);
                canVibrate = false;
            }
        } else canVibrate = true;

        // The Kaaba counts as in view when its screen point lies within the screen width and
        // between paddingTop and the screen height.
        boolean inView =
                (qibla.x >= 0 && qibla.x <= screenSize.x) &&
                !(qibla.y < paddingTop) && (qibla.y <= screenSize.y);

        // Marker distance is the average ground distance from the reference point to eight frame
        // points (corners and edge middles), scaled by 0.65, so the arrow, sun and moon sit at 65%
        // of that reach. An average of 800 m gives 520 m.
        float distance = (float) AngleFormatter.average(
            AngleFormatter.toBoxedArray(new double[]{
                location.distanceTo(AngleFormatter.toLocation(googleMap.getProjection().fromScreenLocation(new Point(compassLeft, compassCenterY)))),
                location.distanceTo(AngleFormatter.toLocation(googleMap.getProjection().fromScreenLocation(new Point(compassLeft, compassTop)))),
                location.distanceTo(AngleFormatter.toLocation(googleMap.getProjection().fromScreenLocation(new Point(compassCenterX, compassTop)))),
                location.distanceTo(AngleFormatter.toLocation(googleMap.getProjection().fromScreenLocation(new Point(compassRight, compassTop)))),
                location.distanceTo(AngleFormatter.toLocation(googleMap.getProjection().fromScreenLocation(new Point(compassRight, compassCenterY)))),
                location.distanceTo(AngleFormatter.toLocation(googleMap.getProjection().fromScreenLocation(new Point(compassRight, compassBottom)))),
                location.distanceTo(AngleFormatter.toLocation(googleMap.getProjection().fromScreenLocation(new Point(compassCenterX, compassBottom)))),
                location.distanceTo(AngleFormatter.toLocation(googleMap.getProjection().fromScreenLocation(new Point(compassLeft, compassBottom))))
            })) * 0.65f;

        userMarker.setPosition(lastLocation);

        pathPoints.clear();
        pathPoints.add(lastLocation);
        pathPoints.add(KAABA);
        qiblahLine.setPoints(pathPoints);

        // In view, the Kaaba icon sits on the Kaaba itself, upright and unrotated. Otherwise a
        // flat arrow is placed along the qiblah bearing at the computed distance and rotated by
        // the bearing from that point to the Kaaba, which generally differs from the starting
        // bearing.
        if (inView) {
            kabahDirectionMarker.setPosition(KAABA);
            kabahDirectionMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.kabah_marker));
            kabahDirectionMarker.setRotation(0.0F);
            kabahDirectionMarker.setFlat(false);
        }
        else {
            LatLng directionPoint = AngleFormatter.destination(lastLocation, distance, bearing);
            float directionRotation = AngleFormatter.toLocation(directionPoint).bearingTo(Constants.KAABA_LOCATION);
            kabahDirectionMarker.setPosition(directionPoint);
            kabahDirectionMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.kabah_direction));
            kabahDirectionMarker.setRotation(directionRotation);
            kabahDirectionMarker.setFlat(true);
        }
        
        // Sun and moon markers appear only above zoom 10; at wider zoom both are hidden.
        if (googleMap.getCameraPosition().zoom > 10)
        {
            GregorianCalendar gc = new GregorianCalendar();
            MoonParams moonParams = new MoonParams();
            moonParams.latitude = location.getLatitude();
            moonParams.longitude = location.getLongitude();
            moonParams.setDate(gc);
            moonParams.altitude = 0;
            moonParams.refraction = 0.5667;
            moonParams.calculate(context, false, false);
            MoonEphemeris me = new MoonEphemeris(moonParams);
            me.calculate();
            // The sun marker is driven by moonParams' sunAltitude and sunAzimuth, and the moon marker by
            // the MoonEphemeris result. A body below the horizon (altitude < 0) hides its marker.
            if (moonParams.sunAltitude < 0) {
                sunMarker.setVisible(false);
            }
            else {
                LatLng locationPoint = AngleFormatter.destination(lastLocation, distance, moonParams.sunAzimuth);
                sunMarker.setAnchor(0.5f, 0.5f);
                sunMarker.setPosition(locationPoint);
                sunMarker.setVisible(true);
            }

            if (me.topoAltitude < 0) {
                moonMarker.setVisible(false);
            }
            else {
                LatLng locationPoint = AngleFormatter.destination(lastLocation, distance, me.azimuth);
                moonMarker.setAnchor(0.5f, 0.5f);
                moonMarker.setPosition(locationPoint);
                moonMarker.setVisible(true);
            }
        } else {
            sunMarker.setVisible(false);
            moonMarker.setVisible(false);
        }
    }

    /**
     * A null target means the camera goes to the place, and selectedPlace is cleared so the next
     * applyPreferences does not move there again; callers must pass a non-null target or place.
     * Zoom (default 1) and bearing come from the saved camera. On finish or cancel, the target
     * becomes the reference point, the direction is redrawn and the camera is saved.
     */
    private void moveCameraTo(LatLng target, Place place) {
        if (target == null) {
            target = place.getLatLng();
            selectedPlace = null;
        }
        
        CameraPosition position = new CameraPosition.Builder()
                .target(target)
                .zoom(PrayerPrefs.getZoom(context, 1f))
                .bearing(PrayerPrefs.getBearing(context))
                .tilt(0)
                .build();

        // Copied into an effectively final local so the callback can capture it after target was
        // reassigned.
        LatLng finalTarget = target;
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(position), 500, new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {
                app.getLocationHelper().setTarget(finalTarget);
                updateQiblahDirection(finalTarget);
                saveCameraState();
            }

            @Override
            public void onCancel() {
                app.getLocationHelper().setTarget(finalTarget);
                updateQiblahDirection(finalTarget);
                saveCameraState();
            }
        });
    }

    /**
     * Tries to start the compass; notify only controls the on snackbar. The start needs the map,
     * the sensors, the fine location permission and location turned on, checked in that order. A
     * missing permission or disabled location sets the matching awaiting flag and asks the user;
     * toggleCompass treats either flag like an off compass.
     */
    private void setCompassEnabled(boolean notify) {
        Snackbar snackbar;
        if (!isMapReady()) {
            snackbar = Snackbar.make(
                    snackbarParent(),
                    R.string.map_not_ready,
                    Snackbar.LENGTH_LONG);
        }
        else if (sensorsAvailable) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                if (sensorTracker.isLocationEnabled())
                {
                    // Both held states end here, and the enabled choice is written to prefs only
                    // when it changes.
                    compassAwaitingPermission = false;
                    compassAwaitingLocation = false;
                    if (!compassEnabled) {
                        compassEnabled = true;
                        PrayerPrefs.setCompassEnabled(context, compassEnabled);
                    }
                    compassRunning = true;
                    startCompass();

                    if (notify)
                        Snackbar.make(
                                snackbarParent(),
                                R.string.compass_on,
                                Snackbar.LENGTH_LONG).show();

                    googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                    fab.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_pause));
                    magneticFrame.setVisibility(View.VISIBLE);
                    levelFrame.setVisibility(View.VISIBLE);
                    // Padding and compass bounds are recomputed so the projected frame matches the
                    // layout with the compass frames shown.
                    paddingTop = DeviceSupport.dpToPx(64, this);
                    googleMap.setPadding((int) paddingLeft, (int) paddingTop, (int) paddingRight, (int) paddingBottom);
                    updateCompassBounds();
                }
                else
                {
                  compassAwaitingLocation = true;
                  DialogFactory.LocationSettingsDialog.newInstance(
                          ENABLE_LOCATION_REQUEST).show(
                          getSupportFragmentManager(), "location_settings_dialog");
                }
                // Returns whether the compass started or a dialog was shown, so the shared
                // snackbar at the end is never reached from this branch.
                return;
            }

            compassAwaitingPermission = true;
            PermissionHelper.requestPermission(this, PERMISSION_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                    false, R.string.permission_rationale_location);
            return;
        } else {
            // Without compass sensors, a red snackbar offers the map alignment dialog instead.
            snackbar = Snackbar.make(
                    snackbarParent(),
                    R.string.sensors_not_available,
                    Snackbar.LENGTH_LONG);
            snackbar.setActionTextColor(ContextCompat.getColor(this, R.color.white));
            snackbar.getView().setBackgroundColor(ContextCompat.getColor(this, R.color.red));
            snackbar.setAction(R.string.more, view -> onMapAlignmentClick(view));
        }
        
        snackbar.show();
    }

    /**
     * Always detaches the sensor listeners, marks the compass not running, restores the slow first
     * animation and saves the camera. stop=true also records the compass as off and hides its
     * frames; setMap=true restores the my-location button and play icon. A gesture pause passes
     * false for both, so compassEnabled stays true for the restart.
     */
    private void stopCompassAndUpdateUi(boolean stop, boolean setMap) {
        stopCompass();
        firstCameraMove = true;
        compassRunning = false;
        saveCameraState();

        if (stop) {
            compassEnabled = false;
            PrayerPrefs.setCompassEnabled(context, compassEnabled);
            magneticFrame.setVisibility(View.GONE);
            levelFrame.setVisibility(View.GONE);
            paddingTop = DeviceSupport.dpToPx(64, context);
            googleMap.setPadding((int) paddingLeft, (int) paddingTop, (int) paddingRight, (int) paddingBottom);
            updateCompassBounds();
        }

        if (setMap) {
            googleMap.getUiSettings().setMyLocationButtonEnabled(true);
            fab.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_play));
        }
    }

    /**
     * Starts the in-app purchase that unlocks place search.
     */
    private void onPurchaseConfirmed(DialogInterface dialog, int which) {
        purchase("visual_qiblah_pro", "inapp");
    }

    private void onMapAlignmentClick(View view) {
        DialogFactory.MapAlignmentDialog
            .newInstance()
            .show(getSupportFragmentManager(), "compassMissingMapAlignmentAlertDialog");
    }

    private void setMapType(int type) {
        if (isMapReady()) {
            googleMap.setMapType(type);
        }
    }

    /**
     * Pressing the snackbar action also dismisses the snackbar, so the visible flag is cleared
     * here.
     */
    private void showCalibrationDialog(View view) {
        DialogFactory.CompassCalibrationDialog
                .newInstance()
                .show(getSupportFragmentManager(), "compassCalibrationAlertDialog");
        warningVisible = false;
    }

    /**
     * Reason 1 is a user gesture. The compass is paused, not disabled: compassEnabled stays true
     * and pausedByGesture marks it for restart when the camera goes idle.
     */
    private void onCameraMoveReason(int i) {
        // camera moved by a user gesture
        if (i == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE && compassEnabled) {
            pausedByGesture = true;
            stopCompassAndUpdateUi(false, false);
        }
    }

    /**
     * Expanding hides the three buttons, slides the bottom navigation away, turns the arrow and
     * hides the accuracy warning; collapsing reverses this. Other sheet states are ignored.
     */
    private void toggleSheet(View view) {
        if (sheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
            sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            fab.animate().scaleX(0).scaleY(0).setDuration(300).start();
            searchButton.animate().scaleX(0).scaleY(0).setDuration(300).start();
            mapTypeButton.animate().scaleX(0).scaleY(0).setDuration(300).start();
            bottomNavigation.animate().translationY(bottomNavigation.getHeight()).setDuration(300).start();
            sheetArrow.animate().rotation(180).setDuration(300).start();
            hideWarning();
            sheetExpanded = false;
        } else if (sheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            sheetExpanded = true;
            fab.animate().scaleX(1).scaleY(1).setDuration(300).start();
            searchButton.animate().scaleX(1).scaleY(1).setDuration(300).start();
            mapTypeButton.animate().scaleX(1).scaleY(1).setDuration(300).start();
            bottomNavigation.animate().translationY(0).setDuration(300).start();
            sheetArrow.animate().rotation(0).setDuration(300).start();
        }
    }

    private void onMapTypeClick(View view) {
        toggleMapType();
    }

    private void onSearchClick(View view) {
        searchPlaces();
    }

    private void onCompassClick(View view) {
        toggleCompass();
    }

    /**
     * googleMap stays null until onMapReady, so every map-touching helper checks this first.
     */
    private boolean isMapReady() {
        return googleMap != null;
    }

    /**
     * With a 1080 x 1920 screen, paddingTop 160, paddingBottom 200 and no side padding, the result
     * is left 0, centre x 540, right 1080, top 160, centre y 160 + (1920 - 160 - 200) / 2 = 940,
     * and bottom 1720.
     */
    private void updateCompassBounds() {
        compassLeft = (int) paddingLeft;
        compassCenterX = (int) paddingLeft + ((screenSize.x - (int) paddingLeft - (int) paddingRight) / 2);
        compassRight = screenSize.x - (int) paddingLeft - (int) paddingRight;
        compassTop = (int) paddingTop;
        compassCenterY = (int) paddingTop + ((screenSize.y - (int) paddingTop - (int) paddingBottom) / 2);
        compassBottom = screenSize.y - (int) paddingBottom;
    }

    /**
     * Applies the saved map and line settings, then decides the compass state. On a fresh start
     * the compass is on whenever sensors exist; after resumedOnce the saved choice wins; a pending
     * place turns it off. With the compass off, the camera moves to the place or the saved
     * coordinates; while it waits, to the saved coordinates; otherwise the compass starts quietly.
     */
    private void applyPreferences() {
        if (!isMapReady()) return;

        // apply map type
        setMapType(PrayerPrefs.getMapType(context));

        // apply pattern
        switch (PrayerPrefs.getLinePattern(context)) {
            // An unrecognised pattern value leaves the line pattern and width as they are.
            case "line":
                qiblahLine.setPattern(null);
                qiblahLine.setWidth(5.0F);
                break;
            case "dots":
                qiblahLine.setPattern(linePattern);
                qiblahLine.setWidth(25.0F);
                break;
        }

        // apply color
        int color = Color.GREEN;
        // Unknown colour values fall back to green.
        switch (PrayerPrefs.getLineColor(context)) {
            case "green":
                break;
            case "red":
                color = Color.RED;
                break;
            case "blue":
                color = Color.BLUE;
                break;
        }
        qiblahLine.setColor(color);

        // my location
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            googleMap.setMyLocationEnabled(true);

        // compass
        if (sensorsAvailable)
            compassEnabled = !resumedOnce || PrayerPrefs.wasCompassEnabled(context);
        else
            compassEnabled = false;

        // do not enable if a place search result is pending
        if (selectedPlace != null)
            compassEnabled = false;

        // check state
        if (!compassEnabled) {
            // turn off the compass
            stopCompassAndUpdateUi(true, true);

            // if a place is chosen
            if (selectedPlace != null) {
                // move to place
                moveCameraTo(null, selectedPlace);
                return;
            }

            // move camera to saved location
            LatLng lastLocation = new LatLng(
                    PrayerPrefs.getLatitude(context),
                    PrayerPrefs.getLongitude(context));
            moveCameraTo(lastLocation, null);
            return;

        }

        // move camera to saved location while the compass waits
        if (compassAwaitingPermission || compassAwaitingLocation) {
            // While the compass waits for permission or location, the saved coordinates still give
            // the line a starting point.
            LatLng lastLocation = new LatLng(
                    PrayerPrefs.getLatitude(context),
                    PrayerPrefs.getLongitude(context));
            moveCameraTo(lastLocation, null);
            return;
        }

        // turn on the compass
        setCompassEnabled(false);
    }

    /**
     * Every bearing is stored and may start a camera move; updateQiblahDirection reads the stored
     * value for the vibration check.
     */
    @Override
    public void onBearingChanged(float bearing) {
        this.bearing = bearing;
        updateCamera();
    }

    /**
     * Values 0 and 2 start or continue a timer, and after more than 5 s the warning appears once.
     * A value of 1 resets the timer and hides a shown warning; any other value resets it and hides
     * the warning. For example, readings of 2 at 0 s and 6 s raise the warning on the second
     * reading.
     */
    @Override
    public void onAccuracyChanged(float heading, int compassAccuracy, int status) {
        // Do nothing if warnings aren't supposed to be shown
        if (!sheetExpanded) return;

        switch (compassAccuracy) {
            case 0:
            case 2:
                // Track how long this state has lasted
                if (warningStartTime == null) warningStartTime = System.currentTimeMillis();

                // Show warning after 5 seconds if not already shown
                if (!warningShown && System.currentTimeMillis() - warningStartTime > 5000 && !warningVisible) {
                    warningShown = true;
                    showWarning();
                }
                break;

            case 1:
                // Reset the timer
                warningStartTime = null;

                // Hide warning if it was shown
                if (warningShown) {
                    warningShown = false;
                    hideWarning();
                }
                break;

            default:
                warningStartTime = null;
                hideWarning();
                break;
        }
    }

    /**
     * The first fix is taken as is and geocoded. Later fixes within 5 m of the current one are
     * dropped. An accepted fix moves the current location into previousLocation for updateCamera's
     * 5 m test, and it is geocoded again only when more than 1000 m from the last geocoded point.
     * A fix 8 m away is accepted without geocoding; one 1200 m away is geocoded.
     */
    @Override
    public void onLocationChanged(Location location, LatLng latLng) {
        super.onLocationChanged(location, latLng);

        if (currentLocation == null) {
            currentLocation = location;
            currentLatLng = latLng;
            AngleFormatter.geocode(currentLocation.getLatitude(), currentLocation.getLongitude(), context, geocodeCallback);
            lastGeocodedLocation = new Location(currentLocation);
            accuracyText.setText(String.format(getString(R.string.location_accuracy), AngleFormatter.formatAccuracy(currentLocation.getAccuracy())));
        }
        else {
            // ignore locations with no significant move
            if (location.distanceTo(currentLocation) > 5) {
                if (lastGeocodedLocation != null) {
                    if (location.distanceTo(lastGeocodedLocation) > 1000) {
                        AngleFormatter.geocode(location.getLatitude(), location.getLongitude(), context, geocodeCallback);
                        // Copied into the existing object rather than replaced.
                        lastGeocodedLocation.set(location);
                    }
                }
                else {
                    AngleFormatter.geocode(location.getLatitude(), location.getLongitude(), context, geocodeCallback);
                    lastGeocodedLocation = new Location(location);
                }

                previousLocation = currentLocation;
                currentLocation = location;
                currentLatLng = latLng;
                // Camera moves after an accepted fix use the short 5 ms animation.
                firstCameraMove = false;

                accuracyText.setText(String.format(getString(R.string.location_accuracy), AngleFormatter.formatAccuracy(currentLocation.getAccuracy())));
            }
            else
                return;
        }

        updateCamera();
    }

    @Override
    public void onLocationUpdated(LocationInfo locationInfo) {
        locationText.setText(String.format(getString(R.string.location), locationInfo.address));
    }

    /**
     * Creates the user marker, the line and three markers once at placeholder positions, with the
     * Kaaba marker above the moon and the moon above the sun. It then sets gestures, camera
     * listeners and padding, computes the compass frame and applies preferences, which place
     * everything for real. Rotate gestures are off, so the bearing changes only through camera
     * updates.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        mapFragment.getView().setBackgroundColor(getResources().getColor(R.color.black));

        googleMap = map;

        // user location marker
        userMarker = googleMap.addMarker(new MarkerOptions().position(new LatLng(0, 0)));

        // add the qiblah line
        PolylineOptions lineOptions = new PolylineOptions()
        .add(new LatLng(0, 0), KAABA)
                .width(5.0F)
                .color(Color.BLUE)
                .geodesic(true);
        qiblahLine = googleMap.addPolyline(lineOptions);

        // add the Kabah direction marker
        kabahDirectionMarker = googleMap.addMarker(new MarkerOptions()
                .position(KAABA)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.kabah_direction))
                .visible(true)
                .zIndex(3.0f));

        // add the Sun marker
        sunMarker = googleMap.addMarker(new MarkerOptions()
                .position(KAABA)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.sun_marker))
                .rotation(0.0f)
                .visible(false)
                .zIndex(1.0f));

        // add the Moon marker
        moonMarker = googleMap.addMarker(new MarkerOptions()
                .position(KAABA)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.moon_marker))
                .rotation(0.0f)
                .visible(false)
                .zIndex(2.0f));

        sunMarker.setVisible(false);
        moonMarker.setVisible(false);

        // map and UI settings
        googleMap.setIndoorEnabled(false);
        googleMap.setBuildingsEnabled(false);
        googleMap.getUiSettings().setRotateGesturesEnabled(false);

        googleMap.getUiSettings().setCompassEnabled(true);
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.getUiSettings().setTiltGesturesEnabled(false);

        googleMap.getUiSettings().setIndoorLevelPickerEnabled(true);
        googleMap.getUiSettings().setScrollGesturesEnabled(true);
        googleMap.getUiSettings().setZoomGesturesEnabled(true);

        // wire events
        googleMap.setOnCameraIdleListener(() -> onCameraIdle());
        googleMap.setOnCameraMoveStartedListener(i -> onCameraMoveReason(i));
        googleMap.setOnCameraMoveListener(() -> noOp());
        googleMap.setOnCameraMoveCanceledListener(() -> resumeCompassIfPaused());

        // set initial padding
        paddingLeft = 0;
        paddingTop = DeviceSupport.dpToPx(64, this);
        paddingRight = 0;
        // Bottom padding equals the sheet's peek height, so the padded frame leaves out the
        // collapsed sheet.
        paddingBottom = sheetBehavior.getPeekHeight();

        googleMap.setPadding((int)paddingLeft, (int) paddingTop, (int)paddingRight, (int) paddingBottom);

        // update the border described by the compass
        updateCompassBounds();

        // apply display settings from preferences
        applyPreferences();

        // get notified of location updates
        app.getLocationInfoNotifier().addListener(this);
    }

    /**
     * Refreshes the three sheet texts from SunMoonInfo for the given location.
     */
    @Override
    public void onSunMoonUpdated(Location location, LatLng latLng) {
        sunMoonInfo.update(context, location);
        trueNorthText.setText(sunMoonInfo.trueNorth);
        magneticNorthText.setText(sunMoonInfo.magneticNorth);
        distanceText.setText(sunMoonInfo.distance);
    }

    /**
     * Shows the permission rationale once after a denial, then finishes a compass start that was
     * waiting for the permission.
     */
    @Override
    protected void showPendingDialogs() {
        super.showPendingDialogs();

        // raise the alert dialog
        if (locationPermissionDenied) {
            PermissionHelper.PermissionRationaleDialog
                    .newInstance(false, R.string.permission_rationale_location, R.string.permission_denied)
                    .show(getSupportFragmentManager(), "dialog");

            locationPermissionDenied = false;
        }

        if (pendingCompassStart)
        {
            compassAwaitingPermission = false;
            pendingCompassStart = false;
            setCompassEnabled(false);
        }
    }

    /**
     * Also lets the layout extend behind the status bar before the layout id is returned.
     */
    @Override
    protected int getLayoutId() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        return R.layout.activity_qiblah_map;
    }

    @Override
    int getNavigationItemId() {
        return R.id.navigation_qiblah_map;
    }

    /**
     * Marks resumedOnce so the next applyPreferences keeps the saved compass choice. A place
     * result is only stored here; applyPreferences, run from onResume, turns the compass off and
     * moves there. Returning from location settings clears the location wait only if location is
     * now on.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        resumedOnce = true;

        if (requestCode == PLACE_PICKER_REQUEST) {
            if (resultCode == RESULT_OK) {
                selectedPlace = PlaceAutocomplete.getPlace(this, data);
            } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
                DeviceSupport.showError(this, "Error: " + PlaceAutocomplete.getStatus(this, data).toString());
            }
        }

        if (requestCode == ENABLE_LOCATION_REQUEST) {
            if (sensorTracker.isLocationEnabled())
            {
                if (compassAwaitingLocation)
                {
                    compassAwaitingLocation = false;
                }
            }
        }
    }

    /**
     * Finishes at once on devices without OpenGL support. A saved state restores the two awaiting
     * flags and marks resumedOnce. screenSize is read here, before the map exists, because
     * onMapReady derives the compass frame from it; the map fragment then requests onMapReady
     * asynchronously.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!DeviceSupport.isOpenGlSupported(this)) {
            // Google Maps requires OpenGL
            DeviceSupport.showError(this, R.string.device_check_opengl_not_available);
            finish();
            return;
        }

        if (savedInstanceState != null) resumedOnce = true;

        if (savedInstanceState != null) {
            compassAwaitingPermission = savedInstanceState.getBoolean("isCompassWaitingPermission");
            compassAwaitingLocation = savedInstanceState.getBoolean("isCompassWaitingLocationEnablement");
        } else {
            compassAwaitingPermission = false;
            compassAwaitingLocation = false;
        }

        sensorsAvailable = sensorTracker.compassSupported;
        screenSize = DeviceSupport.getScreenSize(this);

        // Find compass-related views
        magneticFrame = (FrameLayout) findViewById(R.id.frameMagnetic);
        levelFrame = (FrameLayout) findViewById(R.id.frameLevel);

        // Add the compass fragments to the UI
        MagneticFragment magneticFragment = new MagneticFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentMagnetic, magneticFragment, "magneticFragment")
                .commit();

        LevelFragment levelFragment = new LevelFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentlevel, levelFragment, "levelFragment")
                .commit();

        // Configure the play/pause button
        fab.setOnClickListener(view -> onCompassClick(view));

        // Configure search button
        searchButton = (FloatingActionButton) findViewById(R.id.fabSearch);
        searchButton.setOnClickListener(view -> onSearchClick(view));

        // Configure map type button
        mapTypeButton = (FloatingActionButton) findViewById(R.id.fabMapType);
        mapTypeButton.setOnClickListener(view -> onMapTypeClick(view));

        // Add map to UI
        mapFragment = new SupportMapFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.map, mapFragment, "mapFragment")
                .commit();

        // Kick-off the OnMapReady event for the map fragment
        mapFragment.getMapAsync(this);

        // Configure the sheet behavior for the bottom sheet
        sheetArrow = (ImageView) findViewById(R.id.imgSheetArrow);
        sheetArrow.setOnClickListener(v -> toggleSheet(v));

        trueNorthText = (TextView) findViewById(R.id.tvBottomSheetQiblahFromTrueNorth);
        magneticNorthText =	(TextView) findViewById(R.id.tvBottomSheetQiblahOnMagneticCompass);
        distanceText = (TextView) findViewById(R.id.tvBottomSheetDistanceToKabah);
        locationText = (TextView) findViewById(R.id.tvBottomSheetLocation);
        accuracyText = (TextView) findViewById(R.id.tvBottomSheetLocationAccuracy);
        accuracyText.setText(String.format(getString(R.string.location_accuracy), ""));
        bottomNavigation = (BottomNavigationView)findViewById(R.id.navigation);
        // Dragging the sheet hides the buttons as toggleSheet does when expanding, and settling
        // collapsed shows them again.
        sheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
            }

            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                if (BottomSheetBehavior.STATE_DRAGGING == newState) {
                    fab.animate().scaleX(0).scaleY(0).setDuration(300).start();
                    searchButton.animate().scaleX(0).scaleY(0).setDuration(300).start();
                    mapTypeButton.animate().scaleX(0).scaleY(0).setDuration(300).start();
                    bottomNavigation.animate().translationY(bottomNavigation.getHeight()).setDuration(300).start();
                    sheetArrow.animate().rotation(180).setDuration(300).start();
                    hideWarning();
                    sheetExpanded = false;
                } else if (BottomSheetBehavior.STATE_COLLAPSED == newState) {
                    sheetExpanded = true;
                    fab.animate().scaleX(1).scaleY(1).setDuration(300).start();
                    searchButton.animate().scaleX(1).scaleY(1).setDuration(300).start();
                    mapTypeButton.animate().scaleX(1).scaleY(1).setDuration(300).start();
                    bottomNavigation.animate().translationY(0).setDuration(300).start();
                    sheetArrow.animate().rotation(0).setDuration(300).start();
                }
            }
        });


        sunMoonInfo = new SunMoonInfo();
    }

    /**
     * Detaches the compass without changing compassEnabled, so onResume can start it again, and
     * saves the camera.
     */
    @Override
    public void onPause() {
        super.onPause();

        firstCameraMove = true;
        compassRunning = false;
        if (compassEnabled)
            stopCompassAndUpdateUi(false, false);

        saveCameraState();
        sensorTracker.pause();
        app.getLocationInfoNotifier().removeListener(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        resumedOnce = true;
    }

    /**
     * Takes a location in this order: the tracker's last location, the one saved in prefs, or a
     * new search that is checked after 15 s. It then reapplies preferences, which does nothing
     * until the map is ready.
     */
    @Override
    protected void onResume() {
        super.onResume();
        
        DeviceSupport.checkPlayServices(this);
        
        // Sync up with the current state of the data
        Location lastLocation = sensorTracker.getLastLocation();
        if (lastLocation != null)
        {
            cancelLocationSearch();
            currentLocation = lastLocation;
            currentLatLng = AngleFormatter.toLatLng(currentLocation);
            AngleFormatter.geocode(currentLocation.getLatitude(), currentLocation.getLongitude(), context, geocodeCallback);
            lastGeocodedLocation = new Location(currentLocation);
            accuracyText.setText(String.format(getString(R.string.location_accuracy), AngleFormatter.formatAccuracy(currentLocation.getAccuracy())));
        }
        else
        {
            Location locationFromPrefs = PrayerPrefs.getLastLocation(context);
            if (locationFromPrefs == null)
            {
                // unable to find a location, lets search for it
                beginLocationSearch();
                final Runnable r = () -> checkLocationReady();
                handler.postDelayed(r, 15000);
            }
            else
            {
                cancelLocationSearch();
                currentLocation = locationFromPrefs;
                currentLatLng = AngleFormatter.toLatLng(currentLocation);
                AngleFormatter.geocode(currentLocation.getLatitude(), currentLocation.getLongitude(), context, geocodeCallback);
                lastGeocodedLocation = new Location(currentLocation);
                accuracyText.setText(String.format(getString(R.string.location_accuracy), AngleFormatter.formatAccuracy(currentLocation.getAccuracy())));
            }
        }
        applyPreferences();
        // onPause removes it; onMapReady adds it only once per instance
        if (googleMap != null) app.getLocationInfoNotifier().addListener(this);
    }

    /**
     * Keys match those read back in onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (isMapReady()) {
            saveCameraState();
        }

        outState.putBoolean("isCompassWaitingPermission", compassAwaitingPermission);
        outState.putBoolean("isCompassWaitingLocationEnablement", compassAwaitingLocation);
        super.onSaveInstanceState(outState);
    }

    /**
     * ActivityCounter.count is a static count of started activities; the tracker starts with the
     * first and stops in onStop when the count returns to zero.
     */
    @Override
    protected void onStart() {
        super.onStart();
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

    @SuppressLint("MissingPermission")
    @Override
    void onLocationPermissionGranted() {
        // Without a map, the grant is picked up by applyPreferences, which enables the my-location
        // layer once permission is held.
        if (isMapReady()) {
            googleMap.setMyLocationEnabled(true);
            
            // The restart is deferred to showPendingDialogs through pendingCompassStart, which clears
            // the awaiting flag and then calls setCompassEnabled.
            if (compassEnabled)
                if (compassAwaitingPermission)
                    pendingCompassStart = true;
        }
    }

    @Override
    void onLocationPermissionDenied() {
    }

    @SuppressLint("MissingPermission")
    @Override
    void onLocationDisabled() {
    }

    /** This screen runs its own location flow (onResume, and the compass asks for the permission). */
    @Override
    void refreshLocation() {
    }


}
