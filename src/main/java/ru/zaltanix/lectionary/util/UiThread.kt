/*
 * Runs a callback on Android's main thread: directly when already on it, otherwise posted to a
 * main-looper Handler. The destroyed-activity check happens only before running or posting, not
 * when a posted callback later runs.
 */
package ru.zaltanix.lectionary.util

import android.app.Activity
import android.os.Handler
import android.os.Looper

class UiThread {

    companion object {

        fun isOnUiThread(): Boolean {
            return Looper.myLooper() == Looper.getMainLooper()
        }

        fun runOnUiThread(activity: Activity, callback: () -> Unit) {
            if (activity.isDestroyed)
                return
            if (isOnUiThread())
                callback()
            else
                Handler(Looper.getMainLooper()).post { callback() }
        }
    }
}
