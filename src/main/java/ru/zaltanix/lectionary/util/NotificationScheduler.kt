/*
 * Posts a notification at a time taken from Settings and re-arms the alarm after each one.
 * scheduleNotifications clears any shown notification and any pending alarm, then, if
 * notifications are enabled, sets a one-shot RTC_WAKEUP alarm for time.nextMillis() that
 * broadcasts ACTION to NotificationReceiver. onNotificationReceived shows a notification that
 * opens MainActivity with the target book reference, posts a NotificationEvent on the default
 * EventBus, and sets the next alarm. The same pendingIntent field is used both to set the alarm
 * and to cancel it. On Android O and later, the notification channel is created when the scheduler
 * is constructed.
 */
package ru.zaltanix.lectionary.util

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Parcelable
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import org.greenrobot.eventbus.EventBus
import ru.zaltanix.lectionary.MainActivity
import ru.zaltanix.lectionary.R
import ru.zaltanix.lectionary.model.Settings

class NotificationScheduler(val context: Context) {
    class NotificationEvent

    private val settings = Settings(context)
    private val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    private val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    companion object {
        private const val NOTIFICATION_ID = 201
        private const val CHANNEL_ID = "lectionary_notifications"
        /**
         * FLAG_IMMUTABLE exists only from API 23, so older versions pass no extra flags.
         */
        private val INTENT_FLAGS = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
        const val ACTION = "lectionary.notification"
    }

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel()
        }
    }

    /**
     * Built once and reused, so alarmManager.cancel(pendingIntent) matches the alarm that setAlarm
     * registered: same receiver, same action and request code 0.
     */
    private val pendingIntent = Intent(context, NotificationReceiver::class.java).apply {
        action = ACTION
    }.let { intent ->
        PendingIntent.getBroadcast(context, 0, intent, INTENT_FLAGS)
    }

    fun isNotificationActive(): Boolean {
        // activeNotifications requires API 23, so older versions always report false.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val activeNotifications = notificationManager.activeNotifications
            // Only the first active notification is compared with NOTIFICATION_ID.
            if (activeNotifications.size > 0) activeNotifications[0].id == NOTIFICATION_ID else false
        } else false
    }

    fun scheduleNotifications() {
        // Clearing the notification and the alarm first means that rescheduling, or turning
        // notifications off, never leaves an old alarm pending.
        notificationManager.cancel(NOTIFICATION_ID)
        alarmManager.cancel(pendingIntent)
        if (settings.notificationsOn) {
            setAlarm(settings.notificationsTime)
        }
    }
    
    fun onNotificationReceived() {
        val notificationIntent = Intent(context, MainActivity::class.java)
            .putExtra(ParcelableNames.BookRefKey, settings.notificationsTarget as Parcelable?)
            .putExtra(ParcelableNames.RequestCodeKey, ParcelableNames.ContentRequestNextCode)
        notificationIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        // FLAG_UPDATE_CURRENT replaces the extras of an existing activity PendingIntent with
        // request code 0, so a tap delivers the current notificationsTarget.
        val notificationPendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT or INTENT_FLAGS)
        // Resources.getColor(int) without a theme is deprecated, hence the suppression.
        @Suppress("DEPRECATION")
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setShowWhen(false)
            .setColor(context.resources.getColor(R.color.color_accent))
            .setSmallIcon(R.mipmap.ic_launcher_round)
            .setContentTitle(settings.notificationTitle)
            .setContentText(settings.notificationBody)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(notificationPendingIntent)
        notificationManager.notify(NOTIFICATION_ID, builder.build())
        // Lets any subscriber registered on the default EventBus react while the app is running.
        EventBus.getDefault().post(NotificationEvent())
        // schedule the next notification
        setAlarm(settings.notificationsTime)
    }

    private fun setAlarm(time: Time) {
        // AlarmManager.set fires once and is inexact from API 19, so each delivery has to re-arm
        // it.
        alarmManager.set(AlarmManager.RTC_WAKEUP, time.nextMillis(), pendingIntent)
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel() {
        val name = "Lectionary notifications"
        val importance = NotificationManager.IMPORTANCE_DEFAULT
        val channel = NotificationChannel(CHANNEL_ID, name, importance).apply {
            lightColor = Color.BLUE
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        val notificationService = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationService.createNotificationChannel(channel)
    }
}
