/*
 * Holds the text-to-speech engine, voice and rate and keeps them in the default shared
 * preferences. load reads the three values and save writes them back under the same keys, with the
 * rate kept as a whole percent.
 */
package ru.zaltanix.lectionary.model

import android.content.Context
import android.preference.PreferenceManager

class SpeechSettings(var engineName: String?, var voiceName: String?, var speechRate: Float) {
    companion object {
        private const val speechRateKey = "speechRate"
        private const val voiceNameKey = "voiceName"
        private const val engineNameKey = "engineName"
        fun load(ctx: Context): SpeechSettings {
            val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
            // The rate is stored as a percent. The default 90 gives 0.9, and anything below 5 is
            // raised to 5, giving 0.05.
            val speechRate = prefs.getInt(speechRateKey, 90).coerceAtLeast(5) * 0.01f
            val voiceName = prefs.getString(voiceNameKey, null)
            val engineName = prefs.getString(engineNameKey, null)
            return SpeechSettings(engineName, voiceName, speechRate)
        }
    }

    fun save(ctx: Context) {
        val editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit()
        // Rounding turns a product such as 89.99999 from a 0.9f rate back into 90, so a later load
        // gives the same percent.
        editor.putInt(speechRateKey, (Math.rint((100 * speechRate).toDouble())).toInt())
        editor.putString(voiceNameKey, voiceName)
        editor.putString(engineNameKey, engineName)
        editor.apply()
    }

    override fun hashCode(): Int {
        return (voiceName + speechRate + engineName).hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null) return false
        if (javaClass != other.javaClass) return false
        val other_ = other as SpeechSettings
        return other_.voiceName == voiceName && other_.speechRate == speechRate && other_.engineName == engineName
    }
}
