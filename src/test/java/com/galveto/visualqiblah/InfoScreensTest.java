/*
 * Robolectric tests for the information screens: the sensor list, the help topics with their
 * read-more page, the device check, and about. addSensor registers a shadow sensor with the
 * SensorManager; tests call it before building a screen so that the screen sees those sensors.
 * rowText renders one adapter row as "type|details" so a row can be checked with a single string.
 */
package com.galveto.visualqiblah;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

  static void addSensor(int type, String name) {
    // ShadowSensor.newInstance creates the sensor, which is then given a name and added to the
    // shadow SensorManager.
    Sensor s = ShadowSensor.newInstance(type);
    shadowOf(s).setName(name);
    shadowOf((SensorManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.SENSOR_SERVICE)).addSensor(s);
  }

  static String rowText(ListView list, int i) {
    // A null convertView makes the adapter inflate a fresh row.
    android.view.View row = list.getAdapter().getView(i, null, list);
    return ((TextView) row.findViewById(R.id.tvSensorType)).getText() + "|"
        + ((TextView) row.findViewById(R.id.tvSensorDetails)).getText();
  }

  @Test
  public void sensorsListShowsTheFourKindsOnly() {
    addSensor(Sensor.TYPE_ACCELEROMETER, "Acc X1");
    addSensor(Sensor.TYPE_GYROSCOPE, "Gyro G1");
    addSensor(Sensor.TYPE_ROTATION_VECTOR, "RV R1");
    SensorsInfoActivity a = Robolectric.setupActivity(SensorsInfoActivity.class);
    ListView list = a.findViewById(R.id.ListViewSensorList);
    // Three sensors are registered but only two rows appear: the gyroscope is left out.
    assertEquals(2, list.getAdapter().getCount());
    assertTrue(rowText(list, 0), rowText(list, 0).startsWith("Accelerometer|Name: Acc X1\n"));
    // Rows follow registration order, and each detail text begins with "Name: " and the sensor's
    // name.
    assertTrue(rowText(list, 1).startsWith("Rotation vector|Name: RV R1\n"));
  }

  @Test
  public void helpTopicOpensItsReadMorePage() {
    HelpActivity help = Robolectric.setupActivity(HelpActivity.class);
    ListView list = help.findViewById(R.id.listViewHelp);
    String[] html = help.getResources().getStringArray(R.array.HelpTopicReadMore);
    // The list has one row per read-more HTML entry.
    assertEquals(html.length, list.getAdapter().getCount());
    list.getAdapter().getView(1, null, list).findViewById(R.id.btnHelpReadMore).performClick();
    Intent next = shadowOf(help).getNextStartedActivity();
    assertEquals(HelpReadMoreActivity.class.getName(), next.getComponent().getClassName());
    HelpReadMoreActivity page =
        Robolectric.buildActivity(HelpReadMoreActivity.class, next).setup().get();
    WebView web = page.findViewById(R.id.webView);
    // The web view loads html[1], the entry at the same index as the clicked row.
    assertEquals(html[1], shadowOf(web).getLastLoadDataWithBaseURL().data);
  }

  static String text(DeviceCheckActivity a, int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  @Test
  public void deviceCheckShowsTheShapedDeviceAndItsButtonsAct() {
    MiqatApplication app = (MiqatApplication) RuntimeEnvironment.getApplication();
    addSensor(Sensor.TYPE_ACCELEROMETER, "Acc");
    addSensor(Sensor.TYPE_MAGNETIC_FIELD, "Mag");
    app.onCreate(); // the app scans the sensors of the shaped device again
    LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    // Location is permitted, but both providers are off, which gives the permitted-but-disabled
    // message.
    shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
    ActivityController<DeviceCheckActivity> c = Robolectric.buildActivity(DeviceCheckActivity.class).setup();
    DeviceCheckActivity a = c.get();
    // The compass counts as available with only the accelerometer and magnetometer registered;
    // gyroscope and rotation vector are absent.
    assertEquals(a.getString(R.string.device_check_compass_available), text(a, R.id.tvCompassResult));
    assertEquals(a.getString(R.string.device_check_gyroscope_not_available), text(a, R.id.tvGyroscopeResult));
    assertEquals(a.getString(R.string.device_check_orientation_not_available), text(a, R.id.tvRotationVectorResult));
    assertEquals(a.getString(R.string.device_check_magnetometer_available), text(a, R.id.tvMagnetometerResult));
    assertEquals(R.drawable.ic_priority_high_color_24px, shadowOf(
        ((android.widget.ImageView) a.findViewById(R.id.imgGyroscopeResult)).getDrawable()).getCreatedFromResId());
    assertEquals(a.getString(R.string.device_check_location_permitted_but_location_disabled),
        text(a, R.id.tvLocationResult));
    assertEquals(a.getString(R.string.device_check_camera_not_permitted), text(a, R.id.tvCameraResult));

    a.findViewById(R.id.btnEnableLocation).performClick();
    // Runs the pending fragment transaction so the dialog's tag can be found right away.
    a.getSupportFragmentManager().executePendingTransactions();
    assertNotNull(a.getSupportFragmentManager().findFragmentByTag("location_settings_dialog"));
    a.findViewById(R.id.btnEnableCamera).performClick();
    // The camera permission request uses request code 2.
    assertEquals(2, shadowOf(a).getLastRequestedPermission().requestCode);
    assertEquals(CAMERA, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);

    shadowOf(app).grantPermissions(CAMERA);
    shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    // Pausing and resuming makes the screen check the new grant and the enabled GPS again.
    c.pause().resume();
    assertEquals(a.getString(R.string.device_check_location_permitted), text(a, R.id.tvLocationResult));
    assertEquals(a.getString(R.string.device_check_camera_permitted), text(a, R.id.tvCameraResult));
    assertEquals(View.GONE, a.findViewById(R.id.btnEnableLocation).getVisibility());
    // Once a check passes, its enable button is hidden.
    assertEquals(View.GONE, a.findViewById(R.id.btnEnableCamera).getVisibility());
  }

  @Test
  public void aboutShowsTheVersion() {
    AboutActivity a = Robolectric.setupActivity(AboutActivity.class);
    // The version name shown is the one this test build reports.
    assertEquals("1.0", ((TextView) a.findViewById(R.id.tvAppVersionValue)).getText().toString());
  }
}
