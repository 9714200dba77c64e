/*
 * Watches the light sensor only while Settings.autoNight is on and the device has a light sensor;
 * otherwise it unregisters and clears the night flag. Decisions use the running average, never a
 * single raw reading.
 */
package ru.zaltanix.lectionary.model

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

/**
 * Smooths light-sensor readings and drives Settings.autoNightActivated, switching to night below 5
 * lux and back to day above 20 lux.
 */
class LuminosityModel(private val settings: Settings): SensorEventListener
{
    private val luxNightThreshold: Float = 5.0f
    // Averages between 5 and 20 lux leave the flag unchanged, so light hovering near one threshold
    // does not keep toggling night mode.
    private val luxDayThreshold: Float = 40.0f / 2.0f

    private val alpha = 0.1f
    // Starts at 40 lux, on the day side. In darkness (0 lux) the average falls as 40 × 0.9^n and
    // first drops below 5 at the 20th reading.
    private var lux = luxDayThreshold * 2.0f

    init
    {
        // Registration happens only in configure, so a later change to autoNight takes effect only
        // once configure is called again.
        configure()
    }

    fun configure()
    {
        val sensorManager: SensorManager = settings.context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT)

        if (settings.autoNight && lightSensor != null)
        {
            sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_UI)
        }
        else
        {
            sensorManager.unregisterListener(this)
            settings.autoNightActivated = false
        }
    }

    private fun accumulate(value: Float)
    {
        lux = alpha * value + (1 - alpha) * lux
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int)
    {
    }

    override fun onSensorChanged(sensorEvent: SensorEvent)
    {
        accumulate(sensorEvent.values[0])
        //we try to make the model as stable as possible
        if (lux < luxNightThreshold)
        {
            settings.autoNightActivated = true
        }
        else if (lux > luxDayThreshold)
        {
            settings.autoNightActivated = false
        }
    }

}
