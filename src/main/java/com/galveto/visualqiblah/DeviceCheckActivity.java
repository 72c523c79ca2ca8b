/*
 * Shows a checklist of what the device offers for the app. Compass, gyroscope, rotation vector and
 * magnetometer come from flags on MiqatApplication, OpenGL support comes from DeviceSupport, and
 * location and camera come from the permission state. onCreate only looks up the views. onResume
 * re-evaluates every row each time the activity returns to the foreground, so a permission granted
 * or a setting changed elsewhere shows up on return. The location and camera buttons appear only
 * when something is missing, and each click starts a permission request or opens the location
 * settings dialog.
 */
package com.galveto.visualqiblah;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galveto.visualqiblah.utils.DeviceSupport;
import com.galveto.visualqiblah.utils.DialogFactory;
import com.galveto.visualqiblah.utils.PermissionHelper;
import com.galveto.visualqiblah.utils.SensorSource;

import java.util.ArrayList;
import java.util.List;

public class DeviceCheckActivity extends AppCompatActivity {
  private final static List<String> pendingPermissions = new ArrayList<>();

  private TextView compassResult;
  private TextView gyroscopeResult;
  private TextView rotationVectorResult;
  private TextView magnetometerResult;
  private TextView openGlResult;
  private TextView locationResult;
  private TextView cameraResult;
  private ImageView compassIcon;
  private ImageView gyroscopeIcon;
  private ImageView rotationVectorIcon;
  private ImageView magnetometerIcon;
  private ImageView openGlIcon;
  private ImageView locationIcon;
  private ImageView cameraIcon;
  private Button enableLocationButton;
  private Button enableCameraButton;

  private final SensorSource policy = SensorSource.INSTANCE;
  private Context context;
  private MiqatApplication miqatApp;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    context = this;
    setContentView(R.layout.activity_device_check);

    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    // The cast requires the manifest's application class to be MiqatApplication; otherwise it
    // throws ClassCastException here.
    miqatApp = (MiqatApplication) getApplicationContext();

    // Labels and static images go into locals only. The fields keep just what onResume changes:
    // each row's result icon and text, plus the enable buttons for location and camera.
    TextView tvCompass = findViewById(R.id.tvCompass);
    ImageView imgCompass = findViewById(R.id.imgCompass);
    compassIcon = findViewById(R.id.imgCompassResult);
    compassResult = findViewById(R.id.tvCompassResult);

    TextView tvGyroscope = findViewById(R.id.tvGyroscope);
    ImageView imgGyroscope = findViewById(R.id.imgGyroscope);
    gyroscopeIcon = findViewById(R.id.imgGyroscopeResult);
    gyroscopeResult = findViewById(R.id.tvGyroscopeResult);

    TextView tvRotationVector = findViewById(R.id.tvRotationVector);
    ImageView imgRotationVector = findViewById(R.id.imgRotationVector);
    rotationVectorIcon = findViewById(R.id.imgRotationVectorResult);
    rotationVectorResult = findViewById(R.id.tvRotationVectorResult);

    TextView tvMagnetometer = findViewById(R.id.tvMagnetometer);
    ImageView imgMagnetometer = findViewById(R.id.imgMagnetometer);
    magnetometerIcon = findViewById(R.id.imgMagnetometerResult);
    magnetometerResult = findViewById(R.id.tvMagnetometerResult);

    TextView tvOpenGlEs2 = findViewById(R.id.tvOpenGLES2);
    ImageView imgOpenGlEs2 = findViewById(R.id.imgOpenGLES2);
    openGlIcon = findViewById(R.id.imgOpenGLES2Result);
    openGlResult = findViewById(R.id.tvOpenGLES2Result);

    TextView tvLocation = findViewById(R.id.tvLocation);
    ImageView imgLocation = findViewById(R.id.imgLocation);
    locationIcon = findViewById(R.id.imgLocationResult);
    locationResult = findViewById(R.id.tvLocationResult);
    enableLocationButton = findViewById(R.id.btnEnableLocation);

    TextView tvCamera = findViewById(R.id.tvCamera);
    ImageView imgCamera = findViewById(R.id.imgCamera);
    cameraIcon = findViewById(R.id.imgCameraResult);
    cameraResult = findViewById(R.id.tvCameraResult);
    enableCameraButton = findViewById(R.id.btnEnableCamera);
  }

  /**
   * This also runs when the system permission dialog or a settings screen closes, which is how the
   * rows pick up a newly granted permission.
   */
  @Override
  protected void onResume() {
    super.onResume();

    // The four sensor rows only read flags already set on the application object; nothing here
    // probes the hardware.
    if (miqatApp.sensorsEnabled) {
      compassIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_done_color_24px));
      compassResult.setText(R.string.device_check_compass_available);
    } else {
      compassIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_priority_high_color_24px));
      compassResult.setText(R.string.device_check_compass_not_available);
    }

    if (miqatApp.gyroscopePresent) {
      gyroscopeIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_done_color_24px));
      gyroscopeResult.setText(R.string.device_check_gyroscope_available);
    } else {
      gyroscopeIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_priority_high_color_24px));
      gyroscopeResult.setText(R.string.device_check_gyroscope_not_available);
    }

    if (miqatApp.rotationVectorPresent) {
      rotationVectorIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_done_color_24px));
      rotationVectorResult.setText(R.string.device_check_orientation_available);
    } else {
      rotationVectorIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_priority_high_color_24px));
      rotationVectorResult.setText(R.string.device_check_orientation_not_available);
    }

    if (miqatApp.magnetometerPresent) {
      magnetometerIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_done_color_24px));
      magnetometerResult.setText(R.string.device_check_magnetometer_available);
    } else {
      magnetometerIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_priority_high_color_24px));
      magnetometerResult.setText(R.string.device_check_magnetometer_not_available);
    }

    if (DeviceSupport.isOpenGlSupported(this)) {
      openGlIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_done_color_24px));
      openGlResult.setText(R.string.device_check_opengl_available);
    } else {
      openGlIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_priority_high_color_24px));
      openGlResult.setText(R.string.device_check_opengl_not_available);
    }

    int locationPermission =
        android.support.v4.app.ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
    // Location has three states. If permitted and the tracker is ready, it is done and the button
    // is hidden. If permitted but not ready, the button opens the location settings dialog. If not
    // permitted, the button requests the permission. The listener is reassigned on each resume, so
    // the button always matches the current state.
    if (locationPermission == PackageManager.PERMISSION_GRANTED) {
      if (this.miqatApp.isTrackerReady()) {
        locationIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_done_color_24px));
        locationResult.setText(R.string.device_check_location_permitted);

        enableLocationButton.setVisibility(View.GONE);
      } else {
        locationIcon.setImageDrawable(
            ContextCompat.getDrawable(context, R.drawable.ic_priority_high_color_24px));
        locationResult.setText(R.string.device_check_location_permitted_but_location_disabled);

        enableLocationButton.setVisibility(View.VISIBLE);
        enableLocationButton.setOnClickListener(this::onEnableLocationClicked);
      }
    } else {
      locationIcon.setImageDrawable(
          ContextCompat.getDrawable(context, R.drawable.ic_priority_high_color_24px));
      locationResult.setText(R.string.device_check_location_not_permitted);

      enableLocationButton.setVisibility(View.VISIBLE);
      enableLocationButton.setOnClickListener(this::onLocationPermissionClicked);
    }

    int cameraPermission =
        android.support.v4.app.ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA);
    // Camera has only two states, granted or not, and the button is shown only in the second.
    if (cameraPermission == PackageManager.PERMISSION_GRANTED) {
      cameraIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_done_color_24px));
      cameraResult.setText(R.string.device_check_camera_permitted);

      enableCameraButton.setVisibility(View.GONE);
    } else {
      cameraIcon.setImageDrawable(
          ContextCompat.getDrawable(context, R.drawable.ic_priority_high_color_24px));
      cameraResult.setText(R.string.device_check_camera_not_permitted);

      enableCameraButton.setVisibility(View.VISIBLE);
      enableCameraButton.setOnClickListener(this::onCameraPermissionClicked);
    }
  }

  /**
   * The request code comes from BaseNavigationActivity, along with the rationale string to show.
   * No result handler appears here; the row refreshes through onResume once the dialog closes.
   */
  private void onCameraPermissionClicked(View v) {
    PermissionHelper.requestPermission(
            this,
            BaseNavigationActivity.CAMERA_PERMISSION,
            android.Manifest.permission.CAMERA,
            false,
            R.string.permission_rationale_camera);
  }

  private void onLocationPermissionClicked(View v) {
    PermissionHelper.requestPermission(
            this,
            BaseNavigationActivity.LOCATION_PERMISSION,
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            false,
            R.string.permission_rationale_location);
  }

  /**
   * Shows the settings dialog under the tag location_settings_dialog, created with the
   * LOCATION_SETTINGS code from BaseNavigationActivity.
   */
  private void onEnableLocationClicked(View v) {
    DialogFactory.LocationSettingsDialog.newInstance(BaseNavigationActivity.LOCATION_SETTINGS).show(getSupportFragmentManager(), "location_settings_dialog");
  }
}
