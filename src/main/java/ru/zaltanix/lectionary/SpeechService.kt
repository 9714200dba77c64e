/*
 * Runs text-to-speech in a started service that clients drive only through intents built by the
 * companion helpers, each carrying one SpeechCommandCode and, for PLAY, the text to speak.
 * onStartCommand dispatches each command to a TextSpeech instance, and outcomes go back to clients
 * as SpeechEvent and TtsData posts on the default EventBus. While speaking, the service runs in
 * the foreground with a notification that can send STOP back to it. A static client count and a
 * pending-connect flag decide when the service may stop itself: once no client is connected,
 * nothing is being spoken and no connect is under way. The synchronized methods share one lock on
 * the service, so commands and TextSpeech callbacks do not interleave their changes to speaker.
 */
package ru.zaltanix.lectionary

import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

import org.greenrobot.eventbus.EventBus

import ru.zaltanix.lectionary.util.TextSpeech

class SpeechService : Service(), TextSpeech.TextSpeechDelegate {

    /**
     * In the code shown, value is set only for SETUP_FINISHED: 1 when the engine initialised, 0
     * otherwise.
     */
    class SpeechEvent(val code: SpeechEventCode, val value: Int = 0)
    /**
     * Engine and voice names of the current speaker, posted after a successful setup.
     */
    class TtsData(val engines: List<String>?, val voices: List<String>?)

    enum class SpeechEventCode {
        SETUP_FINISHED, SPEECH_STARTED, SPEECH_FAILED, SPEECH_FINISHED
    }

    enum class SpeechCommandCode {
        CONNECT, DISCONNECT, REFRESH, PLAY, STOP, PAUSE, UPDATE_SETTINGS, RESTART_ENGINE
    }

    private var speaker: TextSpeech? = null
    private var speech: String? = null

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        speaker = TextSpeech(this, this)
    }

    @Synchronized override fun onDestroy() {
        destroyCurrentSpeaker()
        super.onDestroy()
    }

    /**
     * A null intent, as delivered when the system restarts a sticky service, does nothing;
     * START_STICKY asks the system to recreate the service after it is killed.
     */
    @Synchronized override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.let {
            if (it.hasExtra(SS_COMMAND)) {
                when (it.getSerializableExtra(SS_COMMAND) as SpeechCommandCode) {
                    SpeechCommandCode.PLAY -> startSpeech(it.getSerializableExtra(SS_SPEECH)!!)
                    SpeechCommandCode.PAUSE -> pauseSpeech()
                    SpeechCommandCode.STOP -> stopSpeech()
                    SpeechCommandCode.CONNECT -> {
                        // The client is now counted, so the pending flag set by connect is
                        // cleared.
                        ++clientCount
                        connectionRequested = false
                    }
                    SpeechCommandCode.REFRESH -> {
                        // REFRESH replays the current state to clients: the setup result if setup
                        // has finished, then SPEECH_STARTED or SPEECH_FINISHED. The elvis branch
                        // runs only when the speaker is missing or idle, because post returns
                        // Unit.
                        speaker?.takeIf { it.isSetupFinished }?.let { onSetupFinished(it.isInitialized) }
                        speaker?.takeIf { it.isSpeaking }?.let { EventBus.getDefault().post(SpeechEvent(SpeechEventCode.SPEECH_STARTED)) }
                                ?: EventBus.getDefault().post(SpeechEvent(SpeechEventCode.SPEECH_FINISHED))
                    }
                    // Example: with two clients, one disconnect leaves a count of 1 and the
                    // service stays. The second brings it to 0, and the service stops unless
                    // speech is playing or connect was called and its CONNECT has not arrived yet.
                    SpeechCommandCode.DISCONNECT -> {
                        if (clientCount > 0) --clientCount
                        if (clientCount == 0) {
                            if (speaker?.isSpeaking != true && !connectionRequested) stopSelf()
                        }
                    }
                    SpeechCommandCode.UPDATE_SETTINGS -> speaker?.reloadSettings()
                    SpeechCommandCode.RESTART_ENGINE -> {
                        destroyCurrentSpeaker()
                        speaker = TextSpeech(this, this)
                    }
                }
            }
        }
        return START_STICKY
    }

    @Synchronized private fun startSpeech(data: Any) {
        // With no ready speaker the caller gets SPEECH_FAILED and nothing else happens; otherwise
        // speech starts, SPEECH_STARTED is posted and the service moves into the foreground.
        speaker?.takeIf { it.isReadyToSpeak }?.let {
            speech = data as String
            it.startSpeech(data)
            EventBus.getDefault().post(SpeechEvent(SpeechEventCode.SPEECH_STARTED))
            startForeground()
        } ?: EventBus.getDefault().post(SpeechEvent(SpeechEventCode.SPEECH_FAILED))
    }

    @Synchronized private fun pauseSpeech() {
        speech = null
        // When nothing is speaking there is nothing to pause, so the finish event is posted
        // directly.
        speaker?.takeIf { it.isSpeaking }?.let {
            it.pauseSpeech()
        } ?: EventBus.getDefault().post(SpeechEvent(SpeechEventCode.SPEECH_FINISHED))
    }

    @Synchronized private fun stopSpeech() {
        speech = null
        // The finish event is posted here only when nothing was speaking; stopSpeech on the
        // speaker is called in either case.
        speaker?.takeIf { it.isSpeaking } ?: EventBus.getDefault().post(SpeechEvent(SpeechEventCode.SPEECH_FINISHED))
        speaker?.stopSpeech()
    }

    private fun startForeground() {
        // The notification's action sends a STOP command back to this service; FLAG_IMMUTABLE is
        // added only from Android M onwards.
        val stopIntent = PendingIntent.getService(this, 0,
                Intent(this, SpeechService::class.java).putExtra(SS_COMMAND, SpeechCommandCode.STOP),
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
        )
        // Tapping the notification opens MainActivity with its parent stack built for back
        // navigation.
        val openIntent = TaskStackBuilder.create(this).addNextIntentWithParentStack(Intent(this, MainActivity::class.java))
                .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0))
        // Channels exist only from Android O; before that an empty id is passed, which
        // NotificationCompat ignores on those versions.
        val notificationChannelId: String? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) createNotificationChannel() else ""
        val playDrawableId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) R.drawable.ic_play_blue else android.R.drawable.ic_media_play
        val stopDrawableId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) R.drawable.ic_stop_blue else android.R.drawable.ic_menu_close_clear_cancel
        val notificationBuilder: NotificationCompat.Builder = NotificationCompat.Builder(this, notificationChannelId!!)
                .setShowWhen(false)
                .setOngoing(true)
                .setSubText(str(R.string.txt_voice_action))
                .setContentTitle(String.format("%s - %s", str(R.string.app_name), str(R.string.menu_open)))
                .setSmallIcon(playDrawableId)
                .addAction(stopDrawableId, str(R.string.txt_speech_stop), stopIntent)
                .setContentIntent(openIntent)
                .setColor(resources.getColor(R.color.color_accent))
                .setPriority(Notification.PRIORITY_DEFAULT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setCategory(Notification.CATEGORY_SERVICE)
        }
        // 125 is the notification id; the notification stays until stopForeground in
        // onSpeechFinished removes it.
        startForeground(125, notificationBuilder.build())
    }

    /**
     * Releases the speaker; both onDestroy and RESTART_ENGINE pass through here before the speaker
     * is dropped or replaced.
     */
    private fun destroyCurrentSpeaker() {
        speaker?.onDestroy()
        speaker = null
        speech = null
    }

    private fun str(id: Int): String {
        return resources.getString(id)
    }

    companion object {

        private const val SS_COMMAND = "command"
        private const val SS_SPEECH = "speech"
        /**
         * Kept in the companion, so they outlive any one instance. clientCount is CONNECT commands
         * minus DISCONNECT commands and never goes below zero. connectionRequested is true from
         * connect until its CONNECT is handled.
         */
        private var clientCount = 0
        private var connectionRequested = false

        fun connect(ctx: Context) {
            // Set before the intent is sent, so a DISCONNECT handled in between does not stop the
            // service while this client's connect is under way.
            connectionRequested = true
            val serviceIntent = Intent(ctx, SpeechService::class.java)
            serviceIntent.putExtra(SS_COMMAND, SpeechCommandCode.CONNECT)
            startService(ctx, serviceIntent)
        }

        fun disconnect(ctx: Context) {
            val serviceIntent = Intent(ctx, SpeechService::class.java)
            serviceIntent.putExtra(SS_COMMAND, SpeechCommandCode.DISCONNECT)
            startService(ctx, serviceIntent)
        }

        fun refresh(ctx: Context) {
            val serviceIntent = Intent(ctx, SpeechService::class.java)
            serviceIntent.putExtra(SS_COMMAND, SpeechCommandCode.REFRESH)
            startService(ctx, serviceIntent)
        }

        fun play(ctx: Context, speech: String) {
            val serviceIntent = Intent(ctx, SpeechService::class.java)
            serviceIntent.putExtra(SS_COMMAND, SpeechCommandCode.PLAY)
            serviceIntent.putExtra(SS_SPEECH, speech)
            startService(ctx, serviceIntent)
        }

        fun pause(ctx: Context) {
            val serviceIntent = Intent(ctx, SpeechService::class.java)
            serviceIntent.putExtra(SS_COMMAND, SpeechCommandCode.PAUSE)
            startService(ctx, serviceIntent)
        }

        fun stop(ctx: Context) {
            val serviceIntent = Intent(ctx, SpeechService::class.java)
            serviceIntent.putExtra(SS_COMMAND, SpeechCommandCode.STOP)
            startService(ctx, serviceIntent)
        }

        fun update(ctx: Context) {
            val serviceIntent = Intent(ctx, SpeechService::class.java)
            serviceIntent.putExtra(SS_COMMAND, SpeechCommandCode.UPDATE_SETTINGS)
            startService(ctx, serviceIntent)
        }

        fun restart(ctx: Context) {
            val serviceIntent = Intent(ctx, SpeechService::class.java)
            serviceIntent.putExtra(SS_COMMAND, SpeechCommandCode.RESTART_ENGINE)
            startService(ctx, serviceIntent)
        }

        private fun startService(ctx: Context, serviceIntent: Intent) {
            // Exceptions from starting the service are printed and not rethrown, so the caller
            // carries on and that command is not delivered.
            try {
                ctx.startService(serviceIntent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(): String? {
        val CHANNEL_ID = "speech_service"
        // IMPORTANCE_NONE means the system does not show notifications posted on this channel.
        val channel = NotificationChannel(CHANNEL_ID,
                "Lectionary speech service",
                NotificationManager.IMPORTANCE_NONE)
        channel.lightColor = Color.BLUE
        channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        val service = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        service.createNotificationChannel(channel)
        return CHANNEL_ID
    }

    /**
     * Posts SETUP_FINISHED with 1 or 0, and on success also the engine and voice lists; REFRESH
     * calls it again to replay the result.
     */
    @Synchronized override fun onSetupFinished(success: Boolean) {
        EventBus.getDefault().post(SpeechEvent(SpeechEventCode.SETUP_FINISHED, if (success) 1 else 0))
        if (success && speaker != null) EventBus.getDefault().post(TtsData(speaker?.engines, speaker?.voices))
    }

    @Synchronized override fun onSpeechFinished() {
        // When speech ends the notification is removed; with no client connected the service stops
        // itself, otherwise clients are told speech finished.
        stopForeground(true)
        if (clientCount > 0) EventBus.getDefault().post(SpeechEvent(SpeechEventCode.SPEECH_FINISHED))
        else stopSelf()
    }
}
