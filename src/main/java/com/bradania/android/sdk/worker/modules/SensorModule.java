package com.bradania.android.sdk.worker.modules;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;

import com.bradania.android.sdk.model.subscription.SubscriptionState;
import com.bradania.android.sdk.worker.SampleModule;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The air pressure in hPa from the device's barometer, when it has one.
 */
public class SensorModule extends SampleModule {

    private SensorEventListener listener;
    private volatile Float pressure;

    public SensorModule(Context context) {
        super(context, "Sensor");
    }

    @Override
    public synchronized void update(Location location, SubscriptionState[] states) {
        if (listener == null) {
            SensorManager sensors = context.getSystemService(SensorManager.class);
            Sensor barometer = sensors.getDefaultSensor(Sensor.TYPE_PRESSURE);
            if (barometer != null) {
                listener = new SensorEventListener() {
                    @Override
                    public void onSensorChanged(SensorEvent event) {
                        pressure = event.values[0];
                    }

                    @Override
                    public void onAccuracyChanged(Sensor sensor, int accuracy) {
                    }
                };
                sensors.registerListener(listener, barometer, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
        super.update(location, states);
    }

    @Override
    protected void sample(SubscriptionState state, JSONObject values) throws JSONException {
        Float value = pressure;
        if (value != null) {
            values.put("Pressure", value.doubleValue());
        }
    }

    @Override
    public synchronized void destroy() {
        if (listener != null) {
            context.getSystemService(SensorManager.class).unregisterListener(listener);
            listener = null;
        }
    }
}
