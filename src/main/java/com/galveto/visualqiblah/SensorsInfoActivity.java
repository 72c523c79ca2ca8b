/*
 * Lists the device's accelerometers, magnetometers, gravity sensors and rotation vector sensors on
 * one screen. The sensor service's full sensor list is walked once, and each sensor of those four
 * types becomes a SensorInfo holding a fixed label and its reported details as strings. The
 * collected list is then handed to SensorInfoAdapter for the ListView.
 */
package com.galveto.visualqiblah;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * @Purpose: class  for the Sensor Info Activity screen
 *             
 * @Post-condition:  for the Sensor Info Activity screen
 *
 */

public class SensorsInfoActivity extends Activity 
{

@Override 
public void onCreate(Bundle savedInstanceState) 
{ 
   super.onCreate(savedInstanceState); 
   setContentView(R.layout.activity_sensor_info);
   getActionBar().setDisplayHomeAsUpEnabled(true);   
   ListView listView = (ListView) findViewById(R.id.ListViewSensorList);
   listView.setClickable(true);
   // Entries are added in the order the sensor service returns them; a device with two sensors of
   // one type gets two entries with the same label.
   List<SensorInfo> sensorList = new ArrayList<SensorInfo>();
   
   // Get the device sensor information and display
  List<Sensor> activeSensors = ((SensorManager) this.getSystemService(SENSOR_SERVICE)).getSensorList(Sensor.TYPE_ALL);
  // If no sensor matches, the adapter still receives the list, just empty.
  for(Sensor sensor: activeSensors)
  {
	    // The first argument is the label for the type, followed by name, vendor, version, maximum
	    // range, resolution and power, each turned into a string.
	    switch(sensor.getType()) {
	    case Sensor.TYPE_ACCELEROMETER:
	    {
          sensorList.add(new SensorInfo("accelerometer",String.valueOf(sensor.getName()),
           	String.valueOf(sensor.getVendor()),String.valueOf(sensor.getVersion()),
           	String.valueOf(sensor.getMaximumRange()), String.valueOf(sensor.getResolution()),
           	String.valueOf(sensor.getPower())));	
		break;
	    }
	    case Sensor.TYPE_MAGNETIC_FIELD:
	    {
          sensorList.add(new SensorInfo("magnetometer",String.valueOf(sensor.getName()),
        		String.valueOf(sensor.getVendor()),String.valueOf(sensor.getVersion()),
        		String.valueOf(sensor.getMaximumRange()), String.valueOf(sensor.getResolution()),
        		String.valueOf(sensor.getPower())));
		break;
		
	    }
	    case Sensor.TYPE_GRAVITY:
	    {
          sensorList.add(new SensorInfo("gravimeter",String.valueOf(sensor.getName()),
           	String.valueOf(sensor.getVendor()),String.valueOf(sensor.getVersion()),
        	String.valueOf(sensor.getMaximumRange()), String.valueOf(sensor.getResolution()),
        	String.valueOf(sensor.getPower())));
		break;
		
	    }
	    case Sensor.TYPE_ROTATION_VECTOR:
	    {
		  sensorList.add(new SensorInfo("rotation_vector",String.valueOf(sensor.getName()),
           	  String.valueOf(sensor.getVendor()),String.valueOf(sensor.getVersion()),
       	      String.valueOf(sensor.getMaximumRange()), String.valueOf(sensor.getResolution()),
       		  String.valueOf(sensor.getPower())));
	        break;
	    }
      // Default we don't deal with it
		default:
			// Sensor types other than these four are left out of the list.
			break;
	    }
   }
  
   // The adapter is built only after the loop, so it receives the complete list.
   SensorInfoAdapter sensorListAdapter= new SensorInfoAdapter(SensorsInfoActivity.this,
	    	        sensorList);
   listView.setAdapter(sensorListAdapter);
}


}
