/*
 * Application-wide hub that owns the sensor controller, the shared reading holders and the user's
 * tutorial flags. On first launch onCreate scans the device's sensors, records in default shared
 * preferences which ones exist, whether the app can work, and which combination to use, then
 * creates the SensorController with this object as its listener. The controller's callbacks feed
 * the level, alignment, magnetic and location holders only while MainActivity is active. Views and
 * activities read those holders and the notified, visible and tutorial flags from here.
 */
package com.galveto.visualqiblah;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class VisualQiblahApplication extends Application implements SensorUpdateListener

{
    /**
     * Set in onCreate and passed to locationResults before anything else uses it.
     */
    private static Context appContext; 
	private SensorController sensorService;
	/**
	 * These four flags are set only during the first-run scan; later launches read availability
	 * from preferences.
	 */
	private volatile boolean accelerometerAvailable;
	private volatile boolean magnetometerAvailable;
	private volatile boolean gravimeterAvailable;
	private volatile boolean rotationVectorAvailable;
	private volatile boolean sensorAvailable = false;
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
    public MagneticFieldData orientation = new MagneticFieldData(0,1);
	private LevelData levelData = new LevelData(Float.NaN);
	private AlignmentData alignment = new AlignmentData(Float.NaN, Float.NaN);
	/**
	 * Starts with a 0,0 LatLng and gets its context only in onCreate.
	 */
	private LocationResultsManager locationResults = new LocationResultsManager(null, new LatLng(0,0), null);
	private volatile boolean notified = false;
	private volatile boolean visible = false;
    
	public MagneticFieldData getOrientation()
	{
	 return orientation;
	}
	
	/**
	 * Readings that arrive while MainActivity is inactive are dropped, not queued; each update
	 * method below follows the same rule.
	 */
	@Override
	public void updateLevel(float levelReading)
	{
	     if(MainActivity.isActive)
		  {
			levelData.setLevel(levelReading);
		 }
	}
		
	@Override
	public void updateAlignment(float alignment_x, float alignment_y) {
		if(MainActivity.isActive){
		  // The y value is passed first, then x.
		  this.alignment.setAlignment(alignment_y, alignment_x);
		}
	}


	@Override
	public void updateMagneticField(float magneticField, int state) {
		if(MainActivity.isActive)
		{
		  orientation.setReading(magneticField, state);
		}
	}
	
	
	/**
	 * This and the other methods that go straight to sensorService work only between onCreate and
	 * onTerminate, since the field is null outside that span.
	 */
	public void setSensorMode(int mode)
 	{
 		sensorService.setMode(mode);
 	}
	
	@Override
	public void updateLocation(Location location) {
		if(MainActivity.isActive) 
		{
		  locationResults.updateLocation(location, null);
		}
	}
	
	
	public void setNotified(boolean isNotified)
	{
		this.notified = isNotified;
	}
	
	public LevelData getLevelData() 
	{
		return levelData;
	}
		
	public void setSensorRate(int delay)
 	  {
		sensorService.setRate(delay);
	  }
	
	/**
	 * commit writes synchronously, so the flag is stored before this returns.
	 */
	public void setMagneticTutorialDone(boolean done)
	  {
		prefsEditor.putBoolean("hasUserGotMagneticTutorial", done);
		prefsEditor.commit();
	  }
	
	public AlignmentData getAlignment() 
	{
		return alignment;
	}
	
	public void setLevelTutorialDone(boolean done) 
	{
		prefsEditor.putBoolean("hasUserGotLevelTutorial", done);
		prefsEditor.commit();
	}
	
	public LocationResultsManager getLocationResults() 
	  {
		return locationResults;
	  }
	
	public void setAlignmentTutorialDone(boolean done) 
	   {
		prefsEditor.putBoolean("hasUserGotAlignmentTutorial", done);
		prefsEditor.commit();
	
	   }
	String versionName; 
	
    PackageManager packageManager;
    
	
	public String getVersionName()
	{
	 return versionName;
	}
	
	public void setVisible(boolean flag)
	{
	  visible = flag;
	}
	
	public Location getLastLocation()
	{
	  return sensorService.getLastLocation();
	}
	
	public float getHeading()
	{
	  return sensorService.getHeading();
	}
	
	public boolean isSensorAvailable() 
	{
		
		return sensorAvailable;
	}
	
	/**
	 * These four read preferences, not the fields, so they reflect the first-run scan; the keys
	 * are only ever written as true here, and a missing key reads as false.
	 */
	public boolean hasRotationVectorSensor() 
	{
		return prefs.getBoolean("hasRotationVector", false);
	}
	
	public boolean hasAccelerometerSensor() 
	{
		return prefs.getBoolean("hasAccelerometer", false);
	}
	
	public boolean hasGravimeterSensor() 
	{
		return prefs.getBoolean("hasGravimeter", false);
	}
	
	public boolean hasMagnetometerSensor() 
	{
		return prefs.getBoolean("hasMagnetometer", false);
	}
	
	public boolean isSensorReady()
	{
		
		return sensorService.isReady();
    }
	
    public boolean isNotified()
    {
	     
	   return notified;
	}
	
	public void reloadSensors() 
	{
		sensorService.reload();
	}
	
	public void suspendSensors()
	{	  
		sensorService.suspend();
	}
	
	@Override
	public void onCreate() 
	   {
		super.onCreate();
		
		appContext = getApplicationContext();
		locationResults.setContext(appContext);
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());		
		prefsEditor = prefs.edit();
		
		packageManager =
				appContext.getPackageManager();
			String packageName = appContext.getPackageName();
			// Kept as "N/A" when the package lookup fails.
			versionName = "N/A";
			try {
				PackageInfo pInfo = packageManager.getPackageInfo(packageName, 0);
				versionName = pInfo.versionName;
			} catch (NameNotFoundException e) 
			{
				e.printStackTrace();
			}
		 
		// The scan runs only when neither "prefUsedSensors" nor "isFirstTimeRunning" is stored. If
		// the first run found no usable sensors, "prefUsedSensors" stays unset while
		// "isFirstTimeRunning" is "No", so later launches run neither branch and sensorAvailable
		// keeps its false default.
		if (prefs.getString("prefUsedSensors", null) == null)
		{
			if(prefs.getString("isFirstTimeRunning", null) == null)
			 {
				    List<Sensor> activeSensors = ((SensorManager) getSystemService(SENSOR_SERVICE)).getSensorList(Sensor.TYPE_ALL);
			        for(Sensor sensor: activeSensors)
			          {
				         switch(sensor.getType())
				          {
				         case Sensor.TYPE_ACCELEROMETER:
					         {
					               accelerometerAvailable = true;
					               prefsEditor.putBoolean("hasAccelerometer", true);
					               prefsEditor.commit();
					                break;
					         }
				         case Sensor.TYPE_MAGNETIC_FIELD:
				             {
				                   magnetometerAvailable = true;
				                   prefsEditor.putBoolean("hasMagnetometer", true);
				                   prefsEditor.commit();
				                   break;
				         }
			          
				       case Sensor.TYPE_GRAVITY:
				         {
				                   gravimeterAvailable = true;
				                   prefsEditor.putBoolean("hasGravimeter", true);
				                   prefsEditor.commit();
				                   break;
				        }
				        case Sensor.TYPE_ROTATION_VECTOR:
				         {
					               rotationVectorAvailable = true;
					               prefsEditor.putBoolean("hasRotationVector", true);
					               prefsEditor.commit();
					               break;
					     }
			          default:
				         {
				          break;
				         }
			            }
	                }
		
		
		        // The app can work with a rotation vector sensor alone, or a magnetometer paired
		        // with an accelerometer or a gravity sensor. The else-if below is the exact
		        // opposite, so one branch always runs. The non-short-circuit operators give the
		        // same result as && and ||.
		        boolean doesntHaveItBasedOnReqs =
	    		((!this.rotationVectorAvailable) & (!(this.accelerometerAvailable & this.magnetometerAvailable)) & (!(this.gravimeterAvailable & this.magnetometerAvailable)));
	       if(doesntHaveItBasedOnReqs)
			{
					    prefsEditor.putBoolean("isSensorAvailable", false);
		     	        prefsEditor.commit();
		     	        sensorAvailable = false;
		    }
	
    	else if((this.rotationVectorAvailable)|(this.accelerometerAvailable & this.magnetometerAvailable)|(this.gravimeterAvailable & this.magnetometerAvailable))
    		{
       					prefsEditor.putBoolean("isSensorAvailable", true);
        	    	    prefsEditor.commit();
        	    	    sensorAvailable = true;
    		// The three checks run in turn, so the last one that holds wins: rotation vector over
    		// accelerometer plus magnetometer over gravity plus magnetometer. A device with all
    		// four types stores "R"; one with accelerometer, gravity and magnetometer but no
    		// rotation vector stores "AM".
    		if(this.gravimeterAvailable && this.magnetometerAvailable)
     		   {
     		 	          prefsEditor.putString("prefUsedSensors", "GM");
     		 	          prefsEditor.commit();
     		   }
     	     if(this.accelerometerAvailable && this.magnetometerAvailable)
     		   {	
     	 	   		      prefsEditor.putString("prefUsedSensors", "AM");
     	 	   	          prefsEditor.commit();
     		   }
     	
     	     if(this.rotationVectorAvailable)
     		   {
    	 	
                          prefsEditor.putString("prefUsedSensors", "R");
                          prefsEditor.commit();
     		   }
    	  }
		// Written whether or not a usable combination was found, so the scan never repeats.
		prefsEditor.putString("isFirstTimeRunning", "No");	
		prefsEditor.commit();	
            }
        }
		else
		 {
			// Later launches trust the stored result instead of scanning again.
			this.sensorAvailable = prefs.getBoolean("isSensorAvailable", false);
		  }
		// Created after detection on every launch, so the controller always exists once onCreate
		// returns.
		sensorService = new SensorController(this);
		sensorService.setListener(this);
	}
	
	@Override
	public void onTerminate() 
	{
		sensorService.shutdown();
		// Clearing the field makes any later sensor call fail instead of reaching a shut-down
		// controller.
		sensorService = null;
	}
	
	public void startSensors() 
	{
		// When no usable sensor set was found, start and stop do nothing.
		if(sensorAvailable) 
		{
			sensorService.start();
		}
	}
	
	public void stopSensors() 
	{
		if(sensorAvailable) 
		{
			sensorService.stop();
		}
	}
	
	public boolean isMagneticTutorialDone()
	{
		return prefs.getBoolean("hasUserGotMagneticTutorial", false);
	}
	
	public boolean isLevelTutorialDone() 
	{
		return prefs.getBoolean("hasUserGotLevelTutorial", false);
	}
	
	public boolean isAlignmentTutorialDone() 
	   {
		return prefs.getBoolean("hasUserGotAlignmentTutorial", false);
	   }
	
	public boolean isVisible()
	{
		return visible;
	}
	
}
