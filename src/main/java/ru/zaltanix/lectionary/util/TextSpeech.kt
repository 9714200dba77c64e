/*
 * Reads text aloud in Russian with Android TextToSpeech, splitting it into sentence-like pieces
 * and queuing each piece as a separate utterance whose ID is its index. The engine is created with
 * the engine name from SpeechSettings. When the engine's init callback arrives, setupTTS runs on a
 * background thread: it sets the language, rate and voice, saves any engine or voice name it
 * resolved, and reports the result through delegate.onSetupFinished. Completion callbacks advance
 * speechIndex, so pauseSpeech can record a resume point, and startSpeech with the same text
 * resumes from there. stopSpeech, reloadSettings and onDestroy reset this state.
 */
package ru.zaltanix.lectionary.util

import android.content.Context
import android.os.Build
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import ru.zaltanix.lectionary.model.SpeechSettings
import java.util.Locale

class TextSpeech(private val context: Context, private val delegate: TextSpeechDelegate) {
    private var tts: TextToSpeech? = null
    private var ttsInitDone: Boolean = false
    private var settings: SpeechSettings = SpeechSettings.load(context)
    /**
     * Index of the next piece to be spoken; it is advanced by completion callbacks.
     */
    private var speechIndex: Int = 0
    /**
     * Resume point stored by pauseSpeech; it is used only when startSpeech gets the same text
     * again.
     */
    private var pausedIndex: Int = 0
    /**
     * Index of the final queued piece; its completion signals the end of the text.
     */
    private var lastIndex: Int = 0
    private var speechText: String? = null
    private var speechData: List<String>? = null
    var isSetupFinished: Boolean = false
        private set

    companion object {
        private val ruLocale = Locale("ru", "RU")
        private val ruLocaleAlt = Locale("rus", "RUS")
    }

    init {
        // Engine init callback: drop the engine if it failed to start
        tts = TextToSpeech(context, { status ->
            ttsInitDone = true
            // On failure the engine is dropped, so isInitialized stays false and every public
            // action returns early.
            if (status != TextToSpeech.ERROR) {
                // The deprecated listener reports the utterance ID string that startSpeech
                // assigned.
                tts?.setOnUtteranceCompletedListener { onSpeechCompleted(it) }
            } else {
                tts = null
            }
            // Runs in both cases; with tts null, the background thread only reports
            // onSetupFinished(false).
            setupTTS()
        }, settings.engineName)
    }

    val isInitialized get() = tts != null && ttsInitDone
    val isSpeaking get() = isInitialized && tts!!.isSpeaking
    /**
     * LANG_AVAILABLE is 0 and the country or variant matches are higher, while missing-data and
     * not-supported results are negative.
     */
    val isReadyToSpeak get() = isInitialized && tts!!.isLanguageAvailable(ruLocale) >= TextToSpeech.LANG_AVAILABLE
    @Suppress("unused")
    val voices
        get() = if (isInitialized && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getTtsVoicesSafe()
                ?.mapNotNull { voice ->
                    if (isRuVoice(voice)) voice.name else null
                }
        else null
    val engines get() = if (isInitialized) getTtsEnginesSafe() else null

    @Suppress("DEPRECATION")
    private fun getTtsVoicesSafe(): Set<Voice>? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return null
        return try {
            tts?.voices
        } catch (_: Exception) {
            null
        }
    }

    private fun getTtsEnginesSafe(): List<String>? {
        return try {
            // Any failure, including a null engine entry, yields null instead of a list.
            tts?.engines?.map { engine: TextToSpeech.EngineInfo? -> engine!!.name }
        } catch (e: Exception) {
            null
        }
    }

    @Suppress("DEPRECATION")
    fun onDestroy() {
        stopSpeech()
        tts?.shutdown()
        tts = null
    }

    @Suppress("DEPRECATION")
    fun startSpeech(newText: String) {
        if (!isInitialized) return
        // Resumes only for identical text with a valid resume point. Example: five pieces, paused
        // after piece 2 completed, gives pausedIndex 3, so pieces 3 and 4 are queued again.
        if (speechData != null && pausedIndex < speechData!!.size && speechText == newText) {
            speechIndex = pausedIndex
        } else {
            speechIndex = 0
            pausedIndex = 0
            speechText = newText
            // Example: "Hi. Ok?\nNo" splits into "Hi", " Ok", "", "No", and the blank piece is
            // dropped, leaving three pieces.
            speechData = newText.split(".", "?", "!", "\n").filter { it.trim().isNotEmpty() }.toList()
            // Text with no speakable pieces queues nothing and calls no delegate method.
            if (speechData!!.isEmpty()) return
        }

        val params = HashMap<String, String>()
        var index = speechIndex
        while (index < speechData!!.size) {
            val item = speechData!![index].trim()
            // The piece's index becomes its utterance ID, so onSpeechCompleted can map a callback
            // back to a position.
            params[TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID] = index.toString()
            if (index > 0 && item.startsWith("\n\n"))
                tts?.playSilence(400, TextToSpeech.QUEUE_ADD, params)
            // QUEUE_ADD appends every remaining piece at once; the engine plays them in order.
            tts?.speak(item, TextToSpeech.QUEUE_ADD, params)
            lastIndex = index
            index++
        }
    }

    fun stopSpeech() {
        if (!isInitialized) return
        // Clearing the text makes the next startSpeech start again from piece 0.
        speechText = null
        speechData = null
        tts?.stop()
        pausedIndex = 0
        speechIndex = 0
    }

    fun pauseSpeech() {
        if (!isInitialized) return
        // speechIndex points just after the last completed piece, so the interrupted piece is
        // spoken again from its start on resume.
        pausedIndex = speechIndex
        tts?.stop()
    }

    fun reloadSettings() {
        val s = SpeechSettings.load(context)
        // Unchanged settings are ignored, so speech in progress is not interrupted.
        if (s == settings) return
        settings = s
        stopSpeech()
        setupTTS()
    }

    interface TextSpeechDelegate {
        fun onSetupFinished(success: Boolean)
        fun onSpeechFinished()
    }

    private fun onSpeechCompleted(strUtteranceId: String) {
        val utteranceIndex = try {
            // A non-numeric ID becomes -1 and is treated as an intermediate piece.
            strUtteranceId.toInt()
        } catch (_: Exception) { -1 }
        if (utteranceIndex != lastIndex) {
            speechIndex = utteranceIndex + 1
            // Before Lollipop, an intermediate completion while the engine is idle is also
            // reported as finished.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && tts?.isSpeaking != true) {
                delegate.onSpeechFinished()
            }
        } else {
            delegate.onSpeechFinished()
        }
    }

    private fun setupTTS() {
        // Calls before the engine's init callback do nothing; the callback runs setup itself.
        if (!ttsInitDone) return
        isSetupFinished = false
        // The setup calls run off the calling thread, and the delegate is called on this worker
        // thread.
        Thread {
            tts?.let {
                try { it.setLanguage(ruLocale) } catch (_: Exception) {}
                try { it.setSpeechRate(settings.speechRate) } catch (_: Exception) {}
                // A missing engine name is filled with the engine's default and saved.
                if (settings.engineName == null) {
                    try {
                        settings.engineName = it.defaultEngine
                        settings.save(context)
                    } catch (_: Exception) {}
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        val voice = getTTSVoice(settings.voiceName)
                        // Saves the resolved name, which may be a fallback and not the requested
                        // voice.
                        if (settings.voiceName != voice?.name) {
                            settings.voiceName = voice?.name
                            settings.save(context)
                        }
                        if (voice != null && voice.name != tts?.voice?.name) {
                            tts?.setVoice(voice)
                        }
                    } catch (_: Exception) {}
                }
            }
            isSetupFinished = true
            delegate.onSetupFinished(tts != null)
        }.start()
    }

    private fun getTTSVoice(name: String?): Voice? {
        if (tts == null)
            return null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (name.isNullOrEmpty())
                return tts?.defaultVoice
            val voices = getTtsVoicesSafe()
            // Fallback order: exact name match, then the first Russian voice, then any voice, then
            // the engine default.
            return if (voices == null) tts?.defaultVoice
                else
                    voices
                        .firstOrNull { voice -> voice.name == name }
                ?: voices
                    .firstOrNull { voice -> isRuVoice(voice) }
                ?: voices
                    .firstOrNull()
                ?: tts?.defaultVoice
        }
        return null
    }

    private fun isRuVoice(voice: Voice): Boolean {
        // The Voice class exists only from Lollipop, so on older versions every voice counts as
        // Russian.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return true
        return voice.locale.language == ruLocale.language ||
                voice.locale.language == ruLocaleAlt.language
    }
}
