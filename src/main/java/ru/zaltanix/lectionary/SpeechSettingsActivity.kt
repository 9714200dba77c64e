/*
 * Lets the user choose a text-to-speech voice and engine, set the speech rate and play a test
 * phrase. Each choice is saved through SpeechSettings, and SpeechService is told to apply it. The
 * service answers over EventBus, and this activity receives those events only between onResume and
 * onPause. When SETUP_FINISHED arrives, the activity reloads the settings and replays the test
 * phrase if it was playing when the change was made. Speech is stopped both when the screen is
 * created and when it pauses.
 */
package ru.zaltanix.lectionary

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import ru.zaltanix.lectionary.model.SpeechModel
import ru.zaltanix.lectionary.model.SpeechSettings
import ru.zaltanix.lectionary.util.AppUtil
import ru.zaltanix.lectionary.util.HomeCompatActivity
import ru.zaltanix.lectionary.util.IconUtil
import ru.zaltanix.lectionary.viewmodel.RootViewModel

class SpeechSettingsActivity : HomeCompatActivity(), SeekBar.OnSeekBarChangeListener {
    /**
     * Set by applySettings from isSpeaking and cleared once the test phrase has been restarted
     * after SETUP_FINISHED.
     */
    private var playOnSetupFinished = false
    /**
     * Follows SPEECH_STARTED and SPEECH_FINISHED events and decides whether the test button stops
     * or starts speech.
     */
    private var isSpeaking = false
    private lateinit var speech: SpeechModel
    private lateinit var settings: SpeechSettings

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_speech_settings)

        speech = RootViewModel.get(this).speech
        settings = SpeechSettings.load(this)

        findViewById<SeekBar>(R.id.speech_rate).setOnSeekBarChangeListener(this)

        // Stops speech that may still be playing, so the real state matches isSpeaking's initial
        // false.
        stopSpeech()
        updateUI()
    }

    override fun onResume() {
        super.onResume()
        // Registration is paired with unregister in onPause, so events posted while the screen is
        // paused are not delivered here.
        EventBus.getDefault().register(this)
    }

    override fun onPause() {
        EventBus.getDefault().unregister(this)
        stopSpeech()
        super.onPause()
    }

    /**
     * MAIN_ORDERED queues delivery on the main thread, so the handler can touch views and handles
     * posts one after another.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onSpeechEvent(event: SpeechService.SpeechEvent) {
        when (event.code) {
            SpeechService.SpeechEventCode.SPEECH_STARTED -> updateSpeechState(true)
            SpeechService.SpeechEventCode.SPEECH_FINISHED -> updateSpeechState(false)
            SpeechService.SpeechEventCode.SPEECH_FAILED -> AlertDialog.Builder(this).setTitle(R.string.txt_error)
                .setMessage(R.string.txt_speech_error)
                .setNegativeButton(R.string.txt_close, null)
                .setIcon(R.drawable.ic_error)
                .show()
            SpeechService.SpeechEventCode.SETUP_FINISHED -> {
                // Reloads from storage so the views show what was saved after setup, not the copy
                // held since onCreate.
                settings = SpeechSettings.load(this)
                updateUI()
                if (playOnSetupFinished) {
                    startSpeech()
                    playOnSetupFinished = false
                }
            }
            else -> {}
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onVoicesList(ttsData: SpeechService.TtsData) {
        // Only a non-null list replaces the cached one, so a message that carries just voices
        // leaves the engine list as it was.
        ttsData.voices?.let { speech.voices = it }
        ttsData.engines?.let { speech.engines = it }
    }

    private fun updateUI() {
        findViewById<TextView>(R.id.text_voice).text = settings.voiceName
        findViewById<TextView>(R.id.text_engine).text = settings.engineName
        // The rate is stored as a multiplier and shown as a percentage: a rate of 0.75 gives
        // progress 75, and rint rounds to the nearest whole value.
        findViewById<SeekBar>(R.id.speech_rate).progress = Math.rint((100.0f * settings.speechRate).toDouble()).toInt()
    }

    fun onVoiceSelect(view: View) {
        val builder = AlertDialog.Builder(this)
            .setTitle(resources.getString(R.string.txt_choose_voice))
        val items = speech.voices.toTypedArray()
        // The id is the index of the tapped row; any exception from dismissing or applying the
        // choice is swallowed, so the dialog does not crash the screen.
        builder.setItems(items) { dialog, id ->
            try {
                dialog.dismiss()
                selectVoice(id)
            } catch (_: Exception) {
            }
        }.setNegativeButton(resources.getString(R.string.txt_cancel), null).show()
    }

    fun onEngineSelect(view: View) {
        val builder = AlertDialog.Builder(this)
            .setTitle(R.string.txt_choose_engine)
        val items = speech.engines.toTypedArray()
        builder.setItems(items) { dialog, id ->
            try {
                dialog.dismiss()
                selectEngine(id)
            } catch (_: Exception) {
            }
        }.setNegativeButton(R.string.txt_cancel, null).show()
    }

    private fun selectVoice(voiceId: Int) {
        // An index past the end falls back to the first voice; if the list is empty, voices[0]
        // throws, and the dialog callback swallows that.
        val id = if (voiceId >= speech.voices.size) 0 else voiceId
        settings.voiceName = speech.voices[id]
        applySettings(false)
        updateUI()
    }

    private fun selectEngine(engineId: Int) {
        val id = if (engineId >= speech.engines.size) 0 else engineId
        settings.engineName = speech.engines[id]
        // An engine change restarts the service, while voice and rate changes only update it.
        applySettings(true)
        updateUI()
    }

    private fun applySettings(restart: Boolean) {
        settings.save(this)
        // Remembers whether a test was playing, so SETUP_FINISHED can start it again.
        playOnSetupFinished = isSpeaking
        if (restart) SpeechService.restart(this) else SpeechService.update(this)
    }

    fun onSpeechTest(view: View) {
        if (isSpeaking) {
            stopSpeech()
        } else {
            startSpeech()
        }
    }

    private fun startSpeech() {
        // Playback starts only when the permission check says to proceed.
        if (!AppUtil.shouldProceedAfterRequestPermissions(this))  {
            return
        }
        SpeechService.play(this, resources.getString(R.string.txt_feature_description_1))
    }

    private fun stopSpeech() {
        SpeechService.stop(this)
    }

    private fun updateSpeechState(isSpeaking: Boolean) {
        this.isSpeaking = isSpeaking
        val icon = if (isSpeaking) R.drawable.ic_stop_blue else R.drawable.ic_play_blue
        findViewById<Button>(R.id.button_test).setCompoundDrawablesWithIntrinsicBounds(
            null,
            IconUtil.vectorDrawable(this, icon),
            null,
            null
        )
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {}

    /**
     * The rate is applied only when the thumb is released, so one drag triggers one update.
     */
    override fun onStopTrackingTouch(seekBar: SeekBar) {
        val progress = seekBar.progress
        // Progress below 5 is raised to 5, so the rate never drops under 0.05: progress 0 gives
        // 0.05 and progress 150 gives 1.5.
        settings.speechRate = Math.max(5, progress) * 0.01f
        applySettings(false)
    }
}
