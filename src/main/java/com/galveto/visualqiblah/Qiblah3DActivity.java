/*
 * Shows a 3D scene aimed at the Kaaba, with sun, moon and prayer-time markers, drawn alone, over a
 * live camera preview, or in a photosphere mode. onResume builds a new QiblahRenderer. Once
 * location permission, an enabled provider and a fix are all present, initGlView registers the
 * sensor listeners, adds the GLSurfaceView and picks the view mode from PrayerPrefs, and onPause
 * undoes the listeners, the view and the camera. updateQiblah turns currentLocation into bearing,
 * distance, magnetic declination and sky positions for the renderer and the success indicator.
 * Sensor callbacks move the scene, check whether the heading matches the qiblah, and warn when
 * compass accuracy stays at 0 or 2 for over 5 seconds.
 */
package com.galveto.visualqiblah;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.galveto.visualqiblah.utils.AngleFormatter;
import com.galveto.visualqiblah.utils.DeviceSupport;
import com.galveto.visualqiblah.utils.DialogFactory.CompassCalibrationDialog;
import com.galveto.visualqiblah.utils.DialogFactory.LocationSettingsDialog;
import com.galveto.visualqiblah.utils.PermissionHelper;
import com.galveto.visualqiblah.render.CameraPreview;
import com.galveto.visualqiblah.render.QiblahRenderer;
import com.galveto.visualqiblah.callbacks.AccuracyCallbacks;
import com.galveto.visualqiblah.callbacks.LocationCallbacks;
import com.galveto.visualqiblah.callbacks.OrientationCallbacks;
import com.galveto.visualqiblah.callbacks.RotationCallbacks;
import com.google.android.gms.maps.model.LatLng;

import java.util.GregorianCalendar;

public class Qiblah3DActivity extends BaseNavigationActivity implements RotationCallbacks.RotationListener,
        AccuracyCallbacks.AccuracyListener, OrientationCallbacks.OrientationListener,
        LocationCallbacks.LocationListener, OrientationSensor.OrientationListener {

    private FrameLayout container;
    private QiblahRenderer qiblahRenderer;

    private GLSurfaceView glView;
    private FloatingActionButton cameraFab;
    private SuccessIndicatorView successIndicator;

    private OrientationSensor orientationSensor;

    /**
     * The last yaw, pitch and roll received, cached because yaw and pitch/roll arrive in separate
     * callbacks but the renderer takes all three together.
     */
    private float yawAngle;
    private float pitchAngle;
    private float rollAngle;
    /**
     * Qiblah bearing in degrees within [0, 360), written by updateQiblah and read by
     * updateAlignment; it is 0 until the first updateQiblah.
     */
    private float qiblahBearing;
    /**
     * Magnetic declination in degrees from GeomagneticField; initGlView passes whatever value it
     * holds before updateQiblah recomputes it.
     */
    private float declination;
    /**
     * warningShown marks that the current inaccurate run has already raised the warning, while
     * warningVisible tracks whether the snackbar is on screen; both must be false for a new
     * warning.
     */
    private boolean warningShown;
    /**
     * Time in milliseconds when accuracy first reported 0 or 2 in a row, or null while accuracy is
     * 1 or 3.
     */
    private Long firstInaccurateTime = null;
    private Snackbar warningSnackbar;
    private boolean warningVisible = false;
    /**
     * Result of the last day/night test in updateQiblah, passed on to the renderer in initGlView.
     */
    private boolean isNight = false;
    // Live camera preview for the camera view mode
    private android.hardware.Camera camera;
    private CameraPreview cameraPreview;


    @Override
    int getNavigationItemId() {
        return R.id.navigation_qiblah_3d;
    }

    @Override
    protected int getLayoutId() {
        // Make it fullscreen first
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        return R.layout.activity_qiblah_3d;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        container = (FrameLayout) findViewById(R.id.container);
        cameraFab = (FloatingActionButton) findViewById(R.id.fabCamera);

        // cameraFab switches the camera preview on and off, while the inherited fab switches the
        // photosphere mode.
        cameraFab.setOnClickListener(this::onCameraFabClick);
        fab.setOnClickListener(this::onModeButtonClick);

        successIndicator = (SuccessIndicatorView) findViewById(R.id.successIndicatorView);
        successIndicator.setRippleColor(Color.MAGENTA);
        // Created once per activity instance and started and stopped in onStart and onStop,
        // separately from the shared sensorTracker.
        orientationSensor = new OrientationSensor(this);
        ActivityTheme.apply(0);
    }

    @Override
    public void onPause() {
        super.onPause();
        // These three listeners are the ones initGlView adds, so sensor updates stop reaching the
        // renderer that onResume will replace.
        app.getRotationHelper().removeListener(this);
        app.getAccuracyHelper().removeListener(this);
        app.getSensorHelper().removeListener(this);
        sensorTracker.pause();

        // glView is removed rather than kept, because onResume always creates a new renderer and
        // initGlView a new GLSurfaceView for it.
        if (container != null && glView != null) {
            glView.onPause();
            container.removeView(glView);
        }

        if (PrayerPrefs.isCameraViewEnabled(context)) {
            // storeChoice is false so the camera preference survives the pause and initGlView
            // reopens the camera on resume.
            disableCameraView(false, false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new renderer every resume, so scales and mode are set again here and in initGlView.
        qiblahRenderer = new QiblahRenderer(context, QiblahRenderer.ViewMode.VIEW3D);

        qiblahRenderer.setKaabaScale(1f);
        // The sun and moon markers are drawn four times larger than the Kaaba and prayer-time
        // markers.
        qiblahRenderer.setSunScale(4f);
        qiblahRenderer.setMoonScale(4f);
        qiblahRenderer.setImsakScale(1f);
        qiblahRenderer.setFajrScale(1f);
        qiblahRenderer.setSunriseScale(1f);
        qiblahRenderer.setZuhrScale(1f);
        qiblahRenderer.setAsrScale(1f);
        qiblahRenderer.setMaghribScale(1f);
        qiblahRenderer.setIshaScale(1f);

        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (sensorTracker.isLocationEnabled()) {
                // Location falls back from the tracker's last fix to the one saved in PrayerPrefs;
                // with neither, a search starts and retryLocation runs after 15 seconds.
                Location location = sensorTracker.getLastLocation();
                if (location == null) {
                    location = PrayerPrefs.getLastLocation(context);
                    if (location == null) {
                        beginLocationSearch();
                        handler.postDelayed(() -> retryLocation(), 15000L);
                        // Returns without building the GL view; onLocationChanged or retryLocation
                        // supply the location later.
                        return;
                    }
                }
                currentLocation = location;
                currentLatLng = AngleFormatter.toLatLng(currentLocation);
                initGlView();
            } else {
                // prompt user to enable location provider
                LocationSettingsDialog.newInstance(LOCATION_SETTINGS).show(getSupportFragmentManager(), "location_settings_dialog");
            }
        } else {
            requestLocationPermission();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        orientationSensor.start(this);
        // The shared sensorTracker is started only by the first visible activity, so the count is
        // checked before incrementing.
        if (ActivityCounter.count == 0) sensorTracker.start();
        ActivityCounter.increment();
    }

    @Override
    protected void onStop() {
        super.onStop();
        orientationSensor.stop();
        ActivityCounter.decrement();
        // It is decremented first, so the last activity to stop is the one that stops sensorTracker.
        if (ActivityCounter.count == 0) sensorTracker.stop();

    }

    @SuppressLint("MissingPermission")
    @Override
    void onLocationPermissionGranted() {

        // onResume runs right after this result and builds the GL view, so none is built here.
    }

    @SuppressLint("MissingPermission")
    @Override
    void onCameraPermissionGranted() {

        // This enables the camera only when this screen asked for the permission. The result
        // comes before onResume, whose initGlView opens the camera from the stored preference.
        if (cameraPermissionPending) {
            PrayerPrefs.setCameraViewEnabled(context, true);
            cameraPermissionPending = false;
        }
    }

    /**
     * warningVisible is reset only when the snackbar exists, since without it nothing can be
     * showing.
     */
    private void dismissWarning() {
        if (warningSnackbar != null) {
            warningSnackbar.dismiss();
            warningVisible = false;
        }
    }

    /** This screen runs its own location flow in onResume. */
    @Override
    void refreshLocation() {
    }

    @Override
    void onLocationPermissionDenied() {

    }

    @Override
    protected void showPendingDialogs() {
        super.showPendingDialogs();

        // Each flag is cleared after its dialog is shown, so a denial produces one dialog; both
        // dialogs share the tag "dialog".
        if (locationPermissionDenied) {
            PermissionHelper.PermissionRationaleDialog.newInstance(false,
                    R.string.permission_rationale_location, R.string.permission_denied).show(getSupportFragmentManager(), "dialog");
            locationPermissionDenied = false;
        }

        if (cameraPermissionDenied) {
            // Resets the camera button to its "off" icon, since the camera could not be opened.
            cameraFab.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_menu_camera_black));
            PermissionHelper.PermissionRationaleDialog.newInstance(false,
                    R.string.permission_rationale_camera, R.string.permission_denied).show(getSupportFragmentManager(), "dialog");
            cameraPermissionDenied = false;
        }
    }

    /**
     * storeChoice false switches the camera off for now and keeps the saved preference; isUi also
     * resets the button icon. Nothing happens while qiblahRenderer is null.
     */
    private void disableCameraView(boolean storeChoice, boolean isUi) {

        if (qiblahRenderer != null) {

            if (storeChoice)
                PrayerPrefs.setCameraViewEnabled(context, false);
            stopCamera();

            qiblahRenderer.setViewMode(QiblahRenderer.ViewMode.VIEW3D);

            if (isUi)
                cameraFab.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_menu_camera_black));
        }
    }

    private void updateAlignment(float azimuth, float pitch, float roll) {
        // The device azimuth is matched against 360 minus the bearing, e.g. bearing 295 gives
        // target 65, the difference taken across 0/360. Success turns on within 2°, turns off
        // beyond 3°, and stays unchanged in between.
        float offset = Math.abs(((azimuth - (360.0f - qiblahBearing)) % 360 + 540) % 360 - 180);
        // Pitch must also be near level, so a tilted phone pointing the right way is not counted
        // as aligned.
        if (offset < 2.0f && Math.abs(pitch) < 2.0f) {
            successIndicator.setSuccess(true);
        } else if (offset > 3.0f || Math.abs(pitch) > 3.0f) {
            successIndicator.setSuccess(false);
        }
    }

    /**
     * Runs 15 seconds after a search began in onResume; by then onLocationChanged may have set
     * currentLocation.
     */
    private void retryLocation() {
        cancelLocationSearch();
        if (currentLocation != null) {
            initGlView();
        } else {
            DeviceSupport.showError(context, R.string.location_not_ready);
        }
    }

    private void onCameraFabClick(View v) {
        toggleCameraMode();
    }

    private void onModeButtonClick(View v) {
        togglePhotosphereMode();
    }

    private void showCompassWarning() {
        // The snackbar is built once and reused; LENGTH_INDEFINITE keeps it up until
        // dismissWarning or its action removes it.
        if (warningSnackbar == null) {
            warningSnackbar = Snackbar.make(snackbarParent(),
                    R.string.compass_inaccurate_warning, Snackbar.LENGTH_INDEFINITE);
            warningSnackbar.setActionTextColor(ContextCompat.getColor(this, R.color.white));
            warningSnackbar.getView().setBackgroundColor(ContextCompat.getColor(this, R.color.red));
            warningSnackbar.setAction(R.string.fix, v -> showCompassCalibration(v));
        }
        warningSnackbar.show();
        warningVisible = true;
    }

    private void showCompassCalibration(View v) {
        CompassCalibrationDialog.newInstance()
                .show(getSupportFragmentManager(), "compassCalibrationAlertDialog");
        // Pressing a snackbar action dismisses the snackbar, so the flag is cleared here to let a
        // later warning show.
        warningVisible = false;
    }

    private void togglePhotosphereMode() {
        // Photosphere mode is only for pro users; others get a purchase prompt instead.
        if (!isPro()) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setTitle(R.string.confirm_purchase);
            dialogBuilder.setMessage(R.string.miqat_pro_desc);
            dialogBuilder.setPositiveButton(android.R.string.yes, (dialogInterface, w) ->
                    purchasePro(dialogInterface, w));
            dialogBuilder.setNegativeButton(android.R.string.cancel, (dialogInterface, w) ->
                    cancelDialog(dialogInterface, w));
            dialogBuilder.show();
        } else {
            if (qiblahRenderer != null) {
                if (!PrayerPrefs.isPhotosphereEnabled(context)) {
                    if (PrayerPrefs.isCameraViewEnabled(context)) {
                        // Entering photosphere closes the camera but keeps its stored preference,
                        // so leaving photosphere reopens it.
                        disableCameraView(false, false);
                    }
                    fab.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_3d_rotation_white_24dp));
                    // The camera button shrinks to scale 0 over 300 ms, since the camera is not
                    // used in photosphere mode.
                    cameraFab.animate().scaleX(0).scaleY(0).setDuration(300).start();
                    PrayerPrefs.setPhotosphereEnabled(context, true);
                    qiblahRenderer.setPhotosphereEnabled(true);

                } else {
                    fab.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_photosphere));
                    cameraFab.animate().scaleX(1).scaleY(1).setDuration(300).start();
                    PrayerPrefs.setPhotosphereEnabled(context, false);
                    qiblahRenderer.setPhotosphereEnabled(false);

                    if (PrayerPrefs.isCameraViewEnabled(context)) {
                        enableCameraView(false);
                    }
                }
            }
        }
    }

    private void toggleCameraMode() {
        // The stored preference is the source of truth for the camera state, and the button path
        // is the one that saves the choice.
        if (!PrayerPrefs.isCameraViewEnabled(context)) {
            enableCameraView(true);
        } else {
            disableCameraView(true, true);
        }
    }

    /**
     * Opens the camera and adds a full-screen preview of it to the container.
     */
    private void startCamera() {
        // The preview is sized to the full screen and added to the container before the camera is
        // opened and attached.
        cameraPreview = new CameraPreview(context);
        Point size = DeviceSupport.getScreenSize(context);
        int width = size.x;
        int height = size.y;
        cameraPreview.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        if (container != null) {
            container.addView(cameraPreview);
        }
        // The no-argument open picks the first back-facing camera.
        camera = android.hardware.Camera.open();
        cameraPreview.setCamera(camera);
    }

    /**
     * Releases the camera and removes its preview from the container.
     */
    private void stopCamera() {
        // camera being non-null marks a started camera; the preview is detached before the camera
        // is released, then removed from the container.
        if (camera != null) {
            cameraPreview.setCamera(null);
            camera.release();
            camera = null;
            container.removeView(cameraPreview);
        }
    }

    private void enableCameraView(boolean storeChoice) {

        // Without camera permission, cameraPermissionPending lets onCameraPermissionGranted save
        // the choice and the next resume open the camera.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            if (qiblahRenderer != null) {
                startCamera();

                if (storeChoice) {
                    PrayerPrefs.setCameraViewEnabled(context, true);
                }

                qiblahRenderer.setViewMode(QiblahRenderer.ViewMode.VIEW3D_WITH_CAMERA);

                cameraFab.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_menu_camera_off_black));
            }
        } else {
            cameraPermissionPending = true;
            PermissionHelper.requestPermission(this, CAMERA_PERMISSION,
                    android.Manifest.permission.CAMERA, false,
                    R.string.permission_rationale_camera);
        }

    }

    @Override
    public void setYaw(float yaw) {
        yawAngle = yaw;
        // Each partial update sends all three cached angles. The renderer exists here because
        // initGlView, which registers these listeners, only runs after onResume created it.
        qiblahRenderer.setOrientation(yawAngle, pitchAngle, rollAngle);
    }

    @Override
    public void setPitchAndRoll(float pitch, float roll) {
        pitchAngle = pitch;
        rollAngle = roll;
        qiblahRenderer.setOrientation(yawAngle, pitchAngle, rollAngle);
    }

    @Override
    public void onAlignmentChanged(float azimuth, float pitch, float roll) {
        updateAlignment(azimuth, pitch, roll);
    }

    @Override
    public void onAccuracyChanged(float heading, int accuracy, int status) {
        // Accuracy 0 and 2 start or continue a timed run and show the warning once it passes 5000
        // ms; 1 and any other value end the run. Only case 1 clears warningShown, so after case 3
        // a new run of 0 or 2 shows no warning until a 1 arrives.
        switch (accuracy) {
            case 0:
                if (firstInaccurateTime == null) {
                    firstInaccurateTime = System.currentTimeMillis();
                }
                if (!warningShown
                        && (System.currentTimeMillis() - firstInaccurateTime) > 5000L
                        && !warningVisible) {
                    warningShown = true;
                    showCompassWarning();
                }
                return;
            case 1:
                firstInaccurateTime = null;
                if (warningShown) {
                    warningShown = false;
                    dismissWarning();
                }
                return;
            case 2:
                if (firstInaccurateTime == null) {
                    firstInaccurateTime = System.currentTimeMillis();
                }
                if (!warningShown
                        && (System.currentTimeMillis() - firstInaccurateTime) > 5000L
                        && !warningVisible) {
                    warningShown = true;
                    showCompassWarning();
                }
                return;
            case 3:
            default:
                firstInaccurateTime = null;
                dismissWarning();
                return;
        }
    }

    @Override
    public void onLocationChanged(Location location, LatLng latLng) {
        super.onLocationChanged(location, latLng);

        // A new fix replaces the current one only if it is over 10 m away or over 10 s newer; the
        // first fix is always taken. Example: 6 m away and 12 s later updates; 6 m away and 4 s
        // later does not.
        boolean shouldUpdate = false;

        if (currentLocation != null) {
            if (location.distanceTo(currentLocation) > 10.0F
                    || (location.getTime() - currentLocation.getTime()) > 10000L) {
                shouldUpdate = true;
                // previousLocation is set only when the current fix is replaced.
                previousLocation = currentLocation;
            }
        } else {
            shouldUpdate = true;
        }

        // The base listens from onStart, before onResume makes the first renderer.
        if (shouldUpdate && qiblahRenderer != null) {
            currentLocation = location;
            currentLatLng = latLng;
            updateQiblah();
        }
    }

    @Override
    public void onRotationVector(float[] rotationVector) {
        // A copy is passed, so later changes to the caller's array do not reach the renderer.
        qiblahRenderer.setRotationVector(rotationVector.clone());
    }

    private static void cancelDialog(DialogInterface dialogInterface, int w) {
        dialogInterface.cancel();
    }

    private void purchasePro(DialogInterface dialogInterface, int w) {
        purchase("visual_qiblah_pro", "inapp");
    }

    private void initGlView() {
        // Get an instance of the WindowManager
        WindowManager windowManager =
                (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        sensorTracker.setDisplayRotation(display.getRotation());
        // Tracker updates are requested every 10000 ms.
        sensorTracker.setUpdateInterval(2 * 5000);

        app.getRotationHelper().addListener(this);
        app.getAccuracyHelper().addListener(this);
        app.getSensorHelper().addListener(this);
        app.getLocationHelper().addListener(this);

        glView = new GLSurfaceView(context);
        glView.setEGLContextClientVersion(2);
        // The GL surface is set as a media overlay with an 8-bit alpha, 16-bit depth, no stencil
        // and a translucent format, so the 3D scene can draw above the camera preview.
        glView.setZOrderMediaOverlay(true);
        glView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        glView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        glView.setRenderer(qiblahRenderer);

        // A first qiblah from the tracker's last fix, so the renderer has a direction before
        // updateQiblah runs at the end with currentLocation.
        Location pLonLat = sensorTracker.getLastLocation();
        if (pLonLat != null) {

            float qiblahBearing = pLonLat.bearingTo(Constants.KAABA_LOCATION);
            float distance = pLonLat.distanceTo(Constants.KAABA_LOCATION);
            int intDistance = (int) (distance);
            // Distance is cut to whole metres before turning into km, e.g. 1234567.8 m gives
            // 1234567 and then 1234.567 km, which convertDistance then changes into the user's
            // unit.
            float km = intDistance / 1000f;

            // bearingTo gives degrees in [-180, 180], so negatives are moved into [0, 360), e.g.
            // -65 becomes 295.
            if (qiblahBearing < 0) qiblahBearing += 360;

            km = (float) AngleFormatter.convertDistance(context, km);

            qiblahRenderer.setNight(isNight);
            qiblahRenderer.setQiblah(qiblahBearing, km, declination);
            successIndicator.setDistance(km, declination);
        }

        glView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));


        if (container != null) {
            container.addView(glView);

            // Photosphere mode takes priority over the camera preference, and the camera button is
            // hidden while it is on.
            if (PrayerPrefs.isPhotosphereEnabled(context)) {
                fab.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_3d_rotation_white_24dp));
                cameraFab.animate().scaleX(0).scaleY(0).setDuration(300).start();
                qiblahRenderer.setViewMode(QiblahRenderer.ViewMode.PHOTOSPEHERIC);

            } else {
                fab.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_photosphere));
                cameraFab.animate().scaleX(1).scaleY(1).setDuration(300).start();

                if (PrayerPrefs.isCameraViewEnabled(context)) {
                    // While a camera permission request is in flight, nothing is opened. The grant
                    // callback stores the choice, and the resume after it opens the camera.
                    if (!cameraPermissionPending) {
                        enableCameraView(false);
                        qiblahRenderer.setViewMode(QiblahRenderer.ViewMode.VIEW3D_WITH_CAMERA);
                    }
                } else {
                    qiblahRenderer.setViewMode(QiblahRenderer.ViewMode.VIEW3D);
                }
            }
        }

        // Needs currentLocation to be non-null; onResume sets it and retryLocation checks it
        // before calling here.
        updateQiblah();
    }

    private void updateQiblah() {

        float qiblahBearing = currentLocation.bearingTo(Constants.KAABA_LOCATION);
        // Metres divided by 1000 to km before conversion to the user's unit.
        float distance = currentLocation.distanceTo(Constants.KAABA_LOCATION) / 1000;

        if (qiblahBearing < 0) qiblahBearing += 360;

        float km = (float) AngleFormatter.convertDistance(context, distance);

        this.qiblahBearing = qiblahBearing;
        // Declination is computed for the fix's latitude, longitude and altitude at the current
        // time.
        declination = new GeomagneticField((float) currentLocation.getLatitude(), (float) currentLocation.getLongitude(),
                (float) currentLocation.getAltitude(), System.currentTimeMillis()).getDeclination();

        qiblahRenderer.setQiblah(qiblahBearing, km, declination);

        GregorianCalendar calendar = new GregorianCalendar();
        MoonParams moonParams = new MoonParams();

        moonParams.latitude = currentLocation.getLatitude();
        moonParams.longitude = currentLocation.getLongitude();

        // height is clamped to at least 0.1 for the sky calculations.
        if (height < 0.1) {
            moonParams.altitude = 0.1;
        } else {
            moonParams.altitude = height;
        }

        moonParams.setDate(calendar);

        moonParams.horizonCorrection = 0;

        // average refraction at the horizon, in degrees
        moonParams.refraction = 0.5667;

        // moonParams must be fully filled and calculated before MoonEphemeris and
        // PrayerTimesCalculator read it.
        moonParams.calculate(context, true, false);

        MoonEphemeris moonEphemeris = new MoonEphemeris(moonParams);
        moonEphemeris.calculate();

        PrayerTimesCalculator prayerTimesCalculator = new PrayerTimesCalculator(moonParams);

        qiblahRenderer.setSunPath((float) moonParams.sunDeclination, (float) moonParams.latitude);

        qiblahRenderer.setSun((float) moonParams.sunAzimuth, (float) moonParams.sunAltitude, (float) moonParams.sunriseAzimuth, (float) moonParams.sunsetAzimuth);

        // The moon's position angle is passed shifted by 90 degrees.
        qiblahRenderer.setMoonPosition((float) moonEphemeris.azimuth, (float) moonEphemeris.topoAltitude, (float) moonEphemeris.illumination, (float) moonEphemeris.phaseAngle, (float) (moonEphemeris.positionAngle - 90f));

        qiblahRenderer.setImsakPosition((float) prayerTimesCalculator.imsak.azimuth, (float) prayerTimesCalculator.imsak.altitude);

        qiblahRenderer.setFajrPosition((float) prayerTimesCalculator.fajr.azimuth, (float) prayerTimesCalculator.fajr.altitude);

        qiblahRenderer.setSunrisePosition((float) prayerTimesCalculator.sunrise.azimuth, (float) prayerTimesCalculator.sunrise.altitude);

        qiblahRenderer.setZuhrPosition((float) prayerTimesCalculator.zuhr.azimuth, (float) prayerTimesCalculator.zuhr.altitude);

        qiblahRenderer.setAsrPosition((float) prayerTimesCalculator.asr.azimuth, (float) prayerTimesCalculator.asr.altitude);

        qiblahRenderer.setMaghribPosition((float) prayerTimesCalculator.maghrib.azimuth, (float) prayerTimesCalculator.maghrib.altitude);

        qiblahRenderer.setIshaPosition((float) prayerTimesCalculator.isha.azimuth, (float) prayerTimesCalculator.isha.altitude);

        qiblahRenderer.setAltitude((float) moonParams.altitude);

        // Night means now is not after sunrise or not before sunset; e.g. sunrise 06:00, sunset
        // 18:00: 05:00 and 18:00 are night, 12:00 is day.
        isNight = !calendar.after(moonParams.sunrise)
                || !calendar.before(moonParams.sunset);

        qiblahRenderer.setNight(isNight);

        successIndicator.setDistance(km, declination);
    }
}
