package com.galveto.visualqiblah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

  static void addSensor(int type, String name) {
    Sensor s = ShadowSensor.newInstance(type);
    shadowOf(s).setName(name);
    shadowOf((SensorManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.SENSOR_SERVICE)).addSensor(s);
  }

  static String rowText(ListView list, int i) {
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
    assertEquals(2, list.getAdapter().getCount());
    assertTrue(rowText(list, 0), rowText(list, 0).startsWith("Accelerometer|Name: Acc X1\n"));
    assertTrue(rowText(list, 1).startsWith("Rotation vector|Name: RV R1\n"));
  }

  @Test
  public void helpTopicOpensItsReadMorePage() {
    HelpActivity help = Robolectric.setupActivity(HelpActivity.class);
    ListView list = help.findViewById(R.id.listViewHelp);
    String[] html = help.getResources().getStringArray(R.array.HelpTopicReadMore);
    assertEquals(html.length, list.getAdapter().getCount());
    list.getAdapter().getView(1, null, list).findViewById(R.id.btnHelpReadMore).performClick();
    Intent next = shadowOf(help).getNextStartedActivity();
    assertEquals(HelpReadMoreActivity.class.getName(), next.getComponent().getClassName());
    HelpReadMoreActivity page =
        Robolectric.buildActivity(HelpReadMoreActivity.class, next).setup().get();
    WebView web = page.findViewById(R.id.webView);
    assertEquals(html[1], shadowOf(web).getLastLoadDataWithBaseURL().data);
  }
}
