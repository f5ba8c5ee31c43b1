/*
 * Reports whether the device can sense rotation: an orientation sensor alone is enough, otherwise
 * both an accelerometer and a magnetic field sensor must exist, each found by asking SensorManager
 * for a non-empty list of that type.
 */
package com.j;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.util.List;

public class SensorInterface {	
	public static boolean isSensorAvailable(Context context, int sensorType) {
		
		SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		
		List<Sensor> sensors = sm.getSensorList(sensorType);
		
		return sensors.size() > 0; 
	}
	
	public static boolean isRotationAvailable(Context context) {
		
		//Check for the orientation sensor first
		return isSensorAvailable(context, Sensor.TYPE_ORIENTATION) || 
			   (isSensorAvailable(context, Sensor.TYPE_ACCELEROMETER) && 
			    isSensorAvailable(context, Sensor.TYPE_MAGNETIC_FIELD)); 
	}

}
