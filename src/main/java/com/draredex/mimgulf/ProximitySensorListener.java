/*
 * Hides the call screen's container when the proximity reading is below 1 and shows it otherwise,
 * logging every reading.
 */
package com.draredex.mimgulf;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.util.Log;

import java.util.Arrays;

class ProximitySensorListener implements SensorEventListener {
		final CommonCallControl callControl;
		ProximitySensorListener(CommonCallControl xcallControl) {
			callControl=xcallControl;
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {}
		
		@Override
		public void onSensorChanged(SensorEvent event) {

		 // values[0] is the reported distance, so a reading of 0.0 hides the container and 5.0
		 // shows it. An exception from hide or show is printed and does not stop the log line.
		 if (event.values[0]<1){
	            try {callControl.hideContainer(); } catch (Exception e) {e.printStackTrace();}
	        }else{
	            try {callControl.showContainer();} catch (Exception e) {e.printStackTrace();}
	        }
			 Log.i("debug4", "sensor: " + event.sensor.getName() + ", values: " + Arrays.toString(event.values));
		}
	}
