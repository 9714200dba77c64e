package ru.zaltanix.lectionary.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Target of the alarm NotificationScheduler sets: posts the reading notification, which also sets
 * the next alarm.
 */
class NotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == NotificationScheduler.ACTION) {
            NotificationScheduler(context).onNotificationReceived()
        }
    }
}
